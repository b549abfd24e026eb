/*
 * Dismisses the loading indicator, but only while the main activity's alert dialog exists and is
 * on screen. If that dialog is null or hidden, running this does nothing.
 */
package app.chat;

import android.app.AlertDialog;

import com.calvivex.app.HomePage.MainActivity;

import app.media.util.MediaUtils;

public class AlertDialogCheckRunnable implements Runnable
{
    public final MainActivity.DialogCallback parent;
    
    public AlertDialogCheckRunnable(final MainActivity.DialogCallback parent) {
        this.parent = parent;
    }
    
    @Override
    public void run() {
        final AlertDialog alertDialog = this.parent.mainActivity.alertDialog;
        if (alertDialog != null && alertDialog.isShowing()) {
            MediaUtils.dismissLoading();
        }
    }
}
