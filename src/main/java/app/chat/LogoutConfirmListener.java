/*
 * Dialog button handler shared through one stateless INSTANCE. Whichever button is pressed, it
 * clears MainActivity's pending selection and pending action and dismisses the loading indicator.
 */
package app.chat;

import android.content.DialogInterface;

import com.calvivex.app.HomePage.MainActivity;

import app.media.util.MediaUtils;

public final class LogoutConfirmListener implements DialogInterface.OnClickListener {
    public static final LogoutConfirmListener INSTANCE = new LogoutConfirmListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int dialogState = MainActivity.DialogState.value;
        MainActivity.pendingSelection = null;
        MainActivity.pendingAction = null;
        MediaUtils.dismissLoading();
    }
}
