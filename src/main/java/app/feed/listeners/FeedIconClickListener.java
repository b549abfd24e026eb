/*
 * Opens the feed icon screen for the current report, passing the report's feed type and its feed
 * UUID.
 */
package app.feed.listeners;

import android.content.Intent;
import android.view.View;

import com.calvivex.app.Feeds.DemoReportDetails;
import com.calvivex.app.Feeds.FeedIconScreen;

public final class FeedIconClickListener implements View.OnClickListener {
	
	public final DemoReportDetails target;
	public FeedIconClickListener(DemoReportDetails target) {
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		DemoReportDetails outer = target;
		Intent intent = new Intent(outer.context, FeedIconScreen.class);
		intent.putExtra("feed_type", outer.feedType);
		// The UUID travels under the key "feed_icon", and the receiving screen must read it under
		// that exact key.
		intent.putExtra("feed_icon", outer.feedUuid);
		outer.startActivity(intent);
	}
}
