/*
 * Works with any Dialog, because onClick touches nothing but the dialog stored at construction.
 */
package app.chat.handlers;

import android.app.Dialog;
import android.view.View;

import com.calvivex.app.TwilioChat.MessageListPage;

/**
 * A generic listener that simply dismisses the associated dialog.
 *
 */
public class DialogDismissClickListener implements View.OnClickListener {
    public final Dialog dialog;

    /**
     * The page argument is ignored, so one class serves every dialog shown over the message list.
     */
    public DialogDismissClickListener(MessageListPage page, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
