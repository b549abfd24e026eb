/*
 * Builds a share link from the session host and the report's feed UUID, then opens the system
 * chooser to send it as plain text.
 */
package app.feed.listeners;

import android.content.Intent;
import android.view.View;

import app.service.SessionManager;
import com.calvivex.app.Feeds.DemoReportDetails;

public final class ShareFeedClickListener implements View.OnClickListener {

	public final DemoReportDetails target;

	public ShareFeedClickListener(DemoReportDetails target) {
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		try {
			target.shareUrl = "https://" + SessionManager.getInstance(target.context).getHost() + "/map?incidentUUID=";
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");

			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "CityWatch:");
			target.shareUrl = target.shareUrl + target.feedUuid;
			sharingIntent.putExtra(Intent.EXTRA_TEXT, target.shareUrl);

			// Any exception in this block is swallowed, so a failure leaves the click with no
			// visible effect.
			target.startActivity(Intent.createChooser(sharingIntent, "Share via"));
		} catch (Exception ignored) {
		}

	}
}
