/*
 * Positive-button handler of the Delete/Cancel dialog opened by MessageDeleteLongClickListener: it
 * closes that dialog and hands off to showDeleteDialog for a second confirmation before removal.
 */
package app.chat.message;

import android.content.DialogInterface;

public class DeleteDialogListener implements DialogInterface.OnClickListener {
    public final MessageListAdapter adapter;
    public final ChatItem message;


    public DeleteDialogListener(MessageListAdapter messageListAdapter, ChatItem chatItem) {
        this.adapter = messageListAdapter;
        this.message = chatItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        MessageListAdapter.showDeleteDialog(adapter, message);

    }
}
