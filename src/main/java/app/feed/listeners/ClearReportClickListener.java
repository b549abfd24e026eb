/*
 * Clears the report's notes text, all tag lists and any pending tag on its holder's outer screen,
 * then closes the notes input and dismisses the notes dialog.
 */
package app.feed.listeners;

import android.view.View;

import com.calvivex.app.Feeds.DemoReportDetails;

public final class ClearReportClickListener implements View.OnClickListener {
	
	public final DemoReportDetails.DetailsHolder holder;
	public ClearReportClickListener(DemoReportDetails.DetailsHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void onClick(View v) {
		DemoReportDetails.DetailsHolder dh = holder;
		dh.outer.notesBuilder.setLength(0);
		dh.outer.taggedIds.clear();
		dh.outer.taggedNames.clear();
		dh.outer.taggedNameIds.clear();
		dh.outer.taggedItems.clear();
		dh.outer.pendingTag = null;
		dh.outer.pendingTagData = null;
		DemoReportDetails.closeNotesInput(dh.outer);
		dh.outer.notesDialog.dismiss();
	}
}
