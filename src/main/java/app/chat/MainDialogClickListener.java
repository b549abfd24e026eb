/*
 * Dialog button handler that dismisses the loading indicator on the main activity's UI thread.
 */
package app.chat;

import android.content.DialogInterface;

import com.calvivex.app.HomePage.MainActivity;

import app.media.util.MediaUtils;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public MainDialogClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // runOnUiThread runs the dismissal at once if this is already the UI thread, and posts it
        // otherwise.
        this.activity.runOnUiThread(MediaUtils::dismissLoading);
    }
}
