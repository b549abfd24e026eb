/*
 * Cancel listener for a splash-screen dialog. It holds the screen but does not use it when the
 * dialog is cancelled.
 */
package app.auth;

import android.content.DialogInterface;

import com.calvivex.app.InitialPages.SplashScreen;

public final class SplashCancelListener implements DialogInterface.OnCancelListener {
    public final SplashScreen screen;

    public SplashCancelListener(SplashScreen splashScreen) {
        this.screen = splashScreen;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        // Cancelling the dialog needs no further action
    }
}
