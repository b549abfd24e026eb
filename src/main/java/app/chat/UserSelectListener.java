/*
 * Adds the user picked in the mention dialog. The uuid, email and display name go to the end of
 * the three mention lists at the same index. The EditText then gets its current text plus the name
 * and a space, with the cursor at the end. Finally isRequestInProgress is set.
 */
package app.chat;

import android.content.DialogInterface;

public class UserSelectListener implements DialogInterface.OnClickListener {

    public final GoLiveFragment fragment;

    public UserSelectListener(GoLiveFragment fragment){
        this.fragment = fragment;
    }

    /**
     * which indexes displayNames and uuids, which must share the dialog's row order and length;
     * emails may be shorter (no email for the row).
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String displayName = fragment.displayNames.get(which);
        String email = which < fragment.emails.size() ? fragment.emails.get(which) : null;
        String uuid = fragment.uuids.get(which);
        // With no email for the row this is null, so mentionEmails can hold null entries while
        // staying aligned with the other two lists.
        String label = email;
        fragment.mentionUuids.add(uuid);
        fragment.mentionEmails.add(label);
        fragment.mentionNames.add(displayName);

        fragment.mentionQuery.setLength(0);
        fragment.mentionQuery.append(fragment.messageInput.getText().toString());
        fragment.mentionQuery.append(displayName);
        fragment.mentionQuery.append(" ");

        // The watcher is detached so this programmatic setText does not fire it. Example: "Hi "
        // with Ann picked becomes "Hi Ann ".
        fragment.messageInput.removeTextChangedListener(fragment.mentionWatcher);
        fragment.messageInput.setText(fragment.mentionQuery.toString());

        // Moves the cursor past the added space, so typing continues after the name.
        fragment.messageInput.setSelection(fragment.messageInput.getText().length());
        fragment.messageInput.addTextChangedListener(fragment.mentionWatcher);
        // The fragment flags the request as in progress; AddNoteClickListener,
        // ClearNotesClickListener and SubmitUsersClickListener clear it.
        fragment.isRequestInProgress = true;
    }
}
