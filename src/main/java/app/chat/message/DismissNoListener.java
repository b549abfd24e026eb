/*
 * Closes the media delete dialog when its cancel button is pressed; the adapter argument is
 * ignored.
 */
package app.chat.message;

import android.content.DialogInterface;

public class DismissNoListener implements DialogInterface.OnClickListener {
    public DismissNoListener(MessageListAdapter adapter) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
