/*
 * Closes the dialog given at construction whenever the bound view is clicked.
 */
package app.chat.handlers;

import android.app.Dialog;
import android.view.View;

import com.calvivex.app.TwilioChat.MessageListPage;

public class CancelDialogClickListener implements View.OnClickListener {
    public final Dialog dialog;

    /**
     * The page argument is accepted but not stored, so only the dialog is kept for onClick.
     */
    public CancelDialogClickListener(MessageListPage page, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
