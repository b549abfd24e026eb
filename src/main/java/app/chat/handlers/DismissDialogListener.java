/*
 * Click handler that only dismisses its dialog. ChatMenuItemClickListener attaches it to the no
 * button of the leave prompt.
 */
package app.chat.handlers;

import android.app.Dialog;
import android.view.View;

import com.calvivex.app.TwilioChat.MessageListPage;

public class DismissDialogListener implements View.OnClickListener {
    public final Dialog dialog;

    public DismissDialogListener(MessageListPage page, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
