/*
 * On a long press of an image in the right-side (own message) layout, offers Delete and Cancel,
 * but only when the author equals the signed-in username. Delete passes through
 * DeleteDialogListener to the showDeleteDialog confirmation before anything is removed. Cancel
 * closes the dialog through DismissCancelListener.
 */
package app.chat.message;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.service.SessionManager;

import com.calvivex.app.R;

public final class MessageDeleteLongClickListener implements View.OnLongClickListener {
    public final MessageListAdapter adapter;
    public final ChatItem message;

    public MessageDeleteLongClickListener(MessageListAdapter messageListAdapter, ChatItem chatItem) {
        this.adapter = messageListAdapter;
        this.message = chatItem;
    }

    @Override
    public final boolean onLongClick(View view) {
        // No dialog opens for other authors, so their messages cannot be deleted from here.
        if (this.message.getAuthor().equals(SessionManager.getInstance(this.adapter.activity).getUsername())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);
            String string = this.adapter.activity.getResources().getString(R.string.app_name);
            builder.setTitle(string);
            builder.setPositiveButton(this.adapter.activity.getResources().getString(R.string.delete), new DeleteDialogListener(this.adapter, this.message));
            builder.setCancelable(true);
            builder.setNegativeButton(this.adapter.activity.getResources().getString(R.string.cancel), new DismissCancelListener(this.adapter));
            builder.create().show();
        }
        // Returning false reports the long press as not consumed.
        return false;
    }
}
