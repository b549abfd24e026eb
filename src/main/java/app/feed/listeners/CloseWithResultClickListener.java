/*
 * Closes the report details screen on click and sets a success result only when the shared static
 * reportUpdated flag is true.
 */
package app.feed.listeners;

import android.app.Activity;
import android.view.View;

import app.media.util.MediaUtils;
import com.calvivex.app.Feeds.DemoReportDetails;

public final class CloseWithResultClickListener implements View.OnClickListener {
	
	public final DemoReportDetails target;
	public CloseWithResultClickListener(DemoReportDetails target) {
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		DemoReportDetails outer = target;
		// When the flag is false no result is set here, so the caller receives whatever result the
		// activity already held.
		if (DemoReportDetails.reportUpdated) {
			outer.setResult(100);
			outer.setResult(Activity.RESULT_OK);
		}
		// The loading indicator is hidden on the UI thread before the activity finishes.
		outer.runOnUiThread(MediaUtils::dismissLoading);
		outer.finish();
	}
}
