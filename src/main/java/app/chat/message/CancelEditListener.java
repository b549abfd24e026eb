package app.chat.message;

import android.view.View;

import b.b.c.f_2;

/**
 * Closes the edit dialog without changing the message.
 */
public class CancelEditListener implements View.OnClickListener {
    public final f_2 dialog;


    public CancelEditListener(MessageListAdapter messageListAdapter, f_2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
