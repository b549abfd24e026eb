package app.feed.listeners;

import android.view.View;
import android.widget.Toast;

import com.calvivex.app.Feeds.DemoReportDetails;

/**
 * Shows a short toast with the name of one tag item, chosen by the position fixed when this
 * listener is built.
 */
public class ReportItemToastListener implements View.OnClickListener {
	public final DemoReportDetails details;
	public final int position;

	public ReportItemToastListener(DemoReportDetails details, int position) {
		this.details = details;
		this.position = position;
	}

	@Override
	public void onClick(View view) {
		// The position is read from tagItems at click time, so it must still be a valid index into
		// that list then.
		Toast.makeText(details.context, details.tagItems.get(position).name, Toast.LENGTH_SHORT).show();
	}
}
