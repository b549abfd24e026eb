/*
 * Clears the error mark on the forgot-password screen's email field on any focus change of the
 * view it listens to.
 */
package app.auth;

import android.view.View;

import com.calvivex.app.InitialPages.ForgotPasswordScreen;

public final class ClearErrorOnFocusListener implements View.OnFocusChangeListener {
    public final ForgotPasswordScreen screen;

    public ClearErrorOnFocusListener(ForgotPasswordScreen forgotPasswordScreen) {
        this.screen = forgotPasswordScreen;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        // The hasFocus flag is ignored, so losing focus also clears the error, and passing null
        // removes both the icon and the message.
        this.screen.emailField.setError(null);
    }
}
