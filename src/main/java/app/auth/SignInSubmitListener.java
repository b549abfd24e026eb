/*
 * Validates the sign-in form on a tap and either marks one field with an error or starts the
 * sign-in task. The checks run in a fixed order: email present, password present, then password
 * length, so only the first failure is shown. Once they pass, the keyboard is hidden, the
 * community value is stored, and connectivity is checked before the task is launched.
 */
package app.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.calvivex.app.InitialPages.SignInPage;
import com.calvivex.app.R;

import app.media.util.MediaUtils;

public final class SignInSubmitListener implements View.OnClickListener {
    public final SignInPage screen;

    public SignInSubmitListener(SignInPage signInPage) {
        this.screen = signInPage;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SignInPage screen = this.screen;
        EditText field;
        int message;
        if (screen.emailField.getText().toString().trim().isEmpty()) {
            field = screen.emailField;
            message = R.string.error_enter_email;
        } else if (screen.passwordField.getText().toString().trim().isEmpty()) {
            field = screen.passwordField;
            message = R.string.error_enter_password;
        } else if (screen.passwordField.getText().toString().trim().length() >= 4) {
            MediaUtils.hideKeyboard(screen);
            screen.community = !screen.communityField.getText().toString().trim().isEmpty()
                    ? screen.communityField.getText().toString().trim().toLowerCase() : "";
            // When offline, a message dialog is shown and the method returns without starting the
            // task.
            if (!MediaUtils.isNetworkConnected((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE))) {
                MediaUtils.createMessageDialog(screen.getString(R.string.no_internet_access), screen.context).show();
                return;
            }
            screen.new SignInTask(null).execute(new String[0]);
            return;
        } else {
            field = screen.passwordField;
            message = R.string.error_password_length;
        }
        field.setError(screen.getString(message));
    }
}
