/*
 * Validates the sign-up form on a tap and either flags the first failing field or launches the
 * sign-up task. Every input is first trimmed and copied onto the screen. The checks then run in a
 * fixed order: name, email, password length and strength, confirmation, phone, country and access
 * code. After they pass, the community is stored, the keyboard is hidden and connectivity is
 * checked.
 */
package app.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvivex.app.InitialPages.SignUpPage;
import com.calvivex.app.R;

import app.gesture.PasswordStrength;
import app.media.util.MediaUtils;
import app.service.ApiConstants;
import app.util.UrlBuilder;

public final class SignUpSubmitListener implements View.OnClickListener {
    public final SignUpPage screen;

    public SignUpSubmitListener(SignUpPage signUpPage) {
        this.screen = signUpPage;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SignUpPage screen = this.screen;
        // Strength is worked out once, from the trimmed password, and used later in the label
        // check.
        PasswordStrength strength = PasswordStrength.evaluate(screen.passwordField.getText().toString().trim());
        screen.displayName = UrlBuilder.getTrimmedText(screen.displayNameField);
        screen.email = UrlBuilder.getTrimmedText(screen.emailField);
        screen.password = UrlBuilder.getTrimmedText(screen.passwordField);
        screen.confirmPassword = UrlBuilder.getTrimmedText(screen.confirmPasswordField);
        screen.phone = UrlBuilder.getTrimmedText(screen.phoneField);
        screen.accessCode = UrlBuilder.getTrimmedText(screen.accessCodeField);
        EditText field;
        String error;
        if (screen.displayName.isEmpty()) {
            field = screen.displayNameField;
            error = screen.getString(R.string.error_enter_display_name);
        } else if (screen.displayName.length() < 2) {
            field = screen.displayNameField;
            error = screen.getString(R.string.error_display_name_length);
        } else if (screen.email.isEmpty() || !screen.email.matches(ApiConstants.EMAIL_PATTERN)) {
            field = screen.emailField;
            error = screen.getString(R.string.error_enter_email);
        } else if (screen.password.isEmpty()) {
            field = screen.passwordField;
            error = screen.getString(R.string.error_enter_password);
        } else if (screen.password.length() < 11) {
            field = screen.passwordField;
            error = screen.getString(R.string.error_password_length);
        } else if (!(strength.getLabel(screen.getApplicationContext()).equals("Strong")
                || strength.getLabel(screen.getApplicationContext()).equals("Very Strong"))) {
            // Reached when the strength label is anything other than exactly "Strong" or "Very
            // Strong".
            field = screen.passwordField;
            error = screen.getString(R.string.passwordConditionTxt);
        } else if (screen.confirmPassword.isEmpty()) {
            field = screen.confirmPasswordField;
            error = screen.getString(R.string.error_enter_confirm_password);
        } else if (!screen.password.equals(screen.confirmPassword)) {
            field = screen.confirmPasswordField;
            error = screen.getString(R.string.error_enter_new_password_again);
        } else if (screen.phone.length() != 10) {
            field = screen.phoneField;
            error = screen.getString(R.string.error_enter_phone_number);
        } else if (screen.country.isEmpty()) {
            ((TextView) screen.countrySpinner.getSelectedView()).setError(screen.getString(R.string.error_enter_country));
            // The error goes on the spinner's selected TextView rather than an EditText, so the
            // method returns here and skips the shared setError at the end.
            return;
        } else if (screen.accessCode.isEmpty() || screen.accessCode.length() < 5) {
            // Access codes shorter than five characters land here, empty ones included.
            field = screen.accessCodeField;
            error = screen.getString(R.string.error_enter_access_code);
        } else {
            screen.community = !screen.communityField.getText().toString().trim().isEmpty()
                    ? screen.communityField.getText().toString().trim().toLowerCase() : "";
            MediaUtils.hideKeyboard(screen);
            if (!MediaUtils.isNetworkConnected((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE))) {
                MediaUtils.showNoInternetDialog(screen);
                return;
            }
            // The task only starts after every check and the connectivity test have passed.
            screen.new SignUpTask(null).execute(new String[0]);
            return;
        }
        field.setError(error);
    }
}
