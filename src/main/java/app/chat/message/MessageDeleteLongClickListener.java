package app.chat.message;

import android.view.View;

import androidx.appcompat.app.AlertController;

import app.service.SessionManager;

import b.b.c.f_2;

import com.calvivex.app.R;

/**
 * Long press on the right-side image. Only for the session user's own messages, it opens a prompt
 * whose Delete choice leads to the shared confirmation dialog.
 */
public final class MessageDeleteLongClickListener implements View.OnLongClickListener {
    public final MessageListAdapter adapter;
    public final ChatItem message;

    public MessageDeleteLongClickListener(MessageListAdapter messageListAdapter, ChatItem chatItem) {
        this.adapter = messageListAdapter;
        this.message = chatItem;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Plain equals against the session user name, so getAuthor() must be non-null.
        if (this.message.getAuthor().equals(SessionManager.getInstance(this.adapter.activity).getUserName())) {
            f_2.a_2 builder = new f_2.a_2(this.adapter.activity);
            String string = this.adapter.activity.getResources().getString(R.string.app_name);
            AlertController.b_2 params = builder.a;
            params.d = string;
            params.m = false;
            builder.e(this.adapter.activity.getResources().getString(R.string.delete), new DeleteDialogListener(this.adapter, this.message));
            builder.a.m = true;
            builder.c(this.adapter.activity.getResources().getString(R.string.cancel), new DismissCancelListener(this.adapter));
            builder.a().show();
        }
        // Returning false leaves the long press unconsumed, so the view may still deliver its
        // click.
        return false;
    }
}
