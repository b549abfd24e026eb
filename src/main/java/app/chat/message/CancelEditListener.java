/*
 * Click handler for the edit dialog's cancel button: it closes the dialog without changing the
 * message, and the adapter argument is not stored.
 */
package app.chat.message;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class CancelEditListener implements View.OnClickListener {
    public final AlertDialog dialog;


    public CancelEditListener(MessageListAdapter messageListAdapter, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
