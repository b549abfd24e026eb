/*
 * Click handler on the sign-in page that starts the forgot-password screen. The sign-in page is
 * not finished, so it stays below it on the back stack.
 */
package app.auth;

import android.content.Intent;
import android.view.View;

import com.calvivex.app.InitialPages.ForgotPasswordScreen;
import com.calvivex.app.InitialPages.SignInPage;

public final class OpenForgotPasswordListener implements View.OnClickListener {
    public final SignInPage screen;

    public OpenForgotPasswordListener(SignInPage signInPage) {
        this.screen = signInPage;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.screen.startActivity(new Intent(this.screen, ForgotPasswordScreen.class));
    }
}
