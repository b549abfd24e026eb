/*
 * Click handler that closes the forgot-password screen by finishing it; the typed email and zone
 * are not read or kept.
 */
package app.auth;

import android.view.View;

import com.calvivex.app.InitialPages.ForgotPasswordScreen;

public final class ForgotPasswordCloseListener implements View.OnClickListener {
    public final ForgotPasswordScreen screen;

    public ForgotPasswordCloseListener(ForgotPasswordScreen forgotPasswordScreen) {
        this.screen = forgotPasswordScreen;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.screen.finish();
    }
}
