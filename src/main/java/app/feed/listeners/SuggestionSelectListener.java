/*
 * Adds the suggestion picked in a dialog as a tag and appends its name to the notes text.
 */
package app.feed.listeners;

import android.content.DialogInterface;

import com.calvivex.app.Feeds.DemoReportDetails;

public class SuggestionSelectListener implements DialogInterface.OnClickListener {
	public final DemoReportDetails details;
	public SuggestionSelectListener(DemoReportDetails details) {
		this.details = details;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		String name = details.suggestionNames.get(i);
		String nameId = details.suggestionNameIds.get(i);
		String id = details.suggestionIds.get(i);
		// This reads the same entry as nameId above.
		String nameIdTxt = details.suggestionNameIds.get(i);
		// The three tagged lists get one entry each, keeping their indices aligned.
		details.taggedIds.add(id);
		details.taggedNameIds.add(nameIdTxt);
		details.taggedNames.add(name);
		details.notesBuilder.setLength(0);
		details.notesBuilder.append(details.notesEditText.getText().toString());
		// The notes become the current text plus the name and a space, so picking "Ann" with text
		// "hi " gives "hi Ann ".
		details.notesBuilder.append(name);
		details.notesBuilder.append(" ");
		// The watcher is removed while the text is replaced so this programmatic change does not
		// trigger it, then the cursor goes to the end and the watcher is put back.
		details.notesEditText.removeTextChangedListener(details.notesTextWatcher);
		details.notesEditText.setText(details.notesBuilder.toString());
		details.notesEditText.setSelection(details.notesEditText.getText().length());
		details.notesEditText.addTextChangedListener(details.notesTextWatcher);
	}
}
