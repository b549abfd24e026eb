/*
 * Closes the menu dialog when its cancel button is pressed; the adapter argument is ignored.
 */
package app.chat.message;

import android.content.DialogInterface;

public class DismissCancelListener implements DialogInterface.OnClickListener {

    public DismissCancelListener(MessageListAdapter adapter) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
