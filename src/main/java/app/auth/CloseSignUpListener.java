/*
 * Click handler that finishes the sign-up screen it was built with; it reads no form fields and
 * saves nothing first.
 */
package app.auth;

import android.view.View;

import com.calvivex.app.InitialPages.SignUpPage;

public final class CloseSignUpListener implements View.OnClickListener {
    public final SignUpPage screen;

    public CloseSignUpListener(SignUpPage signUpPage) {
        this.screen = signUpPage;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.screen.finish();
    }
}
