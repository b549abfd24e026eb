/*
 * Dialog button handler that dismisses the dialog and then finishes the main activity, removing
 * its whole task from the recents list.
 */
package app.chat;

import android.content.DialogInterface;

import com.calvivex.app.HomePage.MainActivity;

public final class MainExitDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public MainExitDialogListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        this.activity.finishAndRemoveTask();
    }
}
