/*
 * Runnable that leaves the splash screen. It goes to sign-in when no session is stored and to the
 * main activity otherwise, then finishes the splash screen, so Back cannot return to it.
 */
package app.auth;

import android.content.Intent;
import android.os.Bundle;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.InitialPages.SignInPage;
import com.calvivex.app.InitialPages.SplashScreen;

import app.service.SessionManager;

public final class SplashNavigationTask implements Runnable {
    public final SplashScreen screen;

    public SplashNavigationTask(SplashScreen splashScreen) {
        this.screen = splashScreen;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SplashScreen screen = this.screen;
        Intent intent;
        // Without stored credentials the user has to sign in first
        if (SessionManager.getInstance(screen).getAuthToken().equals("")
                && SessionManager.getInstance(screen).getUserEmail().equals("")) {
            // Both the token and the email must be empty to reach this branch; either value alone
            // is enough to go to the main activity.
            intent = new Intent(screen, SignInPage.class);
        } else {
            intent = new Intent(screen, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("incident_uuid_from_notification", "");
            // CLEAR_TOP together with SINGLE_TOP reuses an existing main activity at the top of
            // the task rather than stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtras(bundle);
        }
        screen.startActivity(intent);
        screen.finish();
    }
}
