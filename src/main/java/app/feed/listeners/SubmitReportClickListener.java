/*
 * Validates and sends the notes typed in the report's notes dialog. Empty or whitespace-only notes
 * produce a toast and the dialog stays open. Otherwise the dialog closes, a missing network gives
 * a message dialog, and with a network any tag whose name no longer appears in the notes is
 * dropped before the submit task starts.
 */
package app.feed.listeners;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Toast;

import app.media.util.MediaUtils;
import com.calvivex.app.Feeds.DemoReportDetails;
import com.calvivex.app.R;

public final class SubmitReportClickListener implements View.OnClickListener {

	public final DemoReportDetails.DetailsHolder holder;
	public SubmitReportClickListener(DemoReportDetails.DetailsHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void onClick(View v) {
		DemoReportDetails.DetailsHolder dh = holder;
		DemoReportDetails outerd = dh.outer;
		// The input is closed before the text is read, whichever branch follows.
		DemoReportDetails.closeNotesInput(outerd);
		outerd.notesText = dh.outer.notesEditText.getText().toString();
		if (dh.outer.notesText.trim().isEmpty()) {
			Toast.makeText(dh.outer.context, dh.outer.getResources().getString(R.string.enter_notes), Toast.LENGTH_LONG).show();
		} else {
			dh.outer.notesDialog.dismiss();
			ConnectivityManager connectivityManager = (ConnectivityManager) dh.outer.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (!MediaUtils.isNetworkConnected(connectivityManager)) {
				MediaUtils.createMessageDialog(dh.outer.getString(R.string.no_internet_access), dh.outer.context).show();
			} else {
				// Walk backwards so removals do not skip the following entry.
				for (int i = dh.outer.taggedNames.size() - 1; i >= 0; i--) {
					String tagName = dh.outer.taggedNames.get(i);
					String tagNameId = dh.outer.taggedNameIds.get(i);
					String tagId = dh.outer.taggedIds.get(i);
					if (!dh.outer.notesText.contains(tagName)) {
						// Removal is by value, so each call drops the first equal entry from its
						// list.
						dh.outer.taggedNameIds.remove(tagNameId);
						dh.outer.taggedNames.remove(tagName);
						dh.outer.taggedIds.remove(tagId);
					}
				}
				// The submit task runs only after the tag lists have been trimmed to the names
				// still in the notes.
				dh.outer.new SubmitReportTask(null).execute(new String[] {});
			}
		}
	}
}
