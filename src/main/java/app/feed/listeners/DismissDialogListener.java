/*
 * Dismisses the dialog whichever button was pressed; the constructor argument is not kept.
 */
package app.feed.listeners;

import android.content.DialogInterface;

import com.calvivex.app.Feeds.DemoReportDetails;

public class DismissDialogListener implements DialogInterface.OnClickListener {
	public DismissDialogListener(DemoReportDetails details) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
