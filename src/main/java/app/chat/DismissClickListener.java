/*
 * Dialog button listener that dismisses the dialog whose button was pressed.
 */
package app.chat;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(GoLiveFragment fragment){
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
