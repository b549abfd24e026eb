/*
 * Dismisses one dialog when its bound view is clicked and does nothing else to the page.
 */
package app.chat.handlers;

import android.app.Dialog;
import android.view.View;

import com.calvivex.app.TwilioChat.MessageListPage;

public class CloseDialogClickListener implements View.OnClickListener {
    public final Dialog dialog;

    /**
     * Only the dialog is retained. The page parameter plays no part in the click handling.
     */
    public CloseDialogClickListener(MessageListPage page, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
