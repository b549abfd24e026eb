/*
 * Handles the forgot-password submit tap. It copies the trimmed email and zone onto the screen,
 * then either starts the reset request or puts an error on the email field.
 */
package app.auth;

import android.view.View;

import com.calvivex.app.InitialPages.ForgotPasswordScreen;
import com.calvivex.app.R;

import app.service.ApiConstants;
import app.util.UrlBuilder;

public final class ForgotPasswordSubmitListener implements View.OnClickListener {
    public final ForgotPasswordScreen screen;

    public ForgotPasswordSubmitListener(ForgotPasswordScreen forgotPasswordScreen) {
        this.screen = forgotPasswordScreen;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ForgotPasswordScreen screen = this.screen;
        // Both values are written to the screen before validation, so they are stored even when
        // the check then fails.
        screen.email = UrlBuilder.getTrimmedText(screen.emailField);
        screen.zone = UrlBuilder.getTrimmedText(screen.zoneField);
        // Only the email is checked; the zone is passed on as entered, after trimming.
        if (!screen.email.isEmpty() && screen.email.matches(ApiConstants.EMAIL_PATTERN)) {
            screen.requestPasswordReset();
        } else {
            // An empty or malformed email sends no request; the user only sees the error on the
            // field.
            screen.emailField.setError(screen.getString(R.string.error_enter_email));
        }
    }
}
