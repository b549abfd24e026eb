/*
 * Dialog button listener that cancels the dialog whose button was pressed. It has no fields of its
 * own, and a shared instance is kept in a static field.
 */
package app.chat;

import android.content.DialogInterface;

import com.calvivex.app.HomePage.MainActivity;

public final class CancelDialogClickListener implements DialogInterface.OnClickListener{
    public static final CancelDialogClickListener instance = new CancelDialogClickListener();

    public CancelDialogClickListener(){
    }



    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int i = MainActivity.DialogState.value;
        dialog.cancel();
    }
}
