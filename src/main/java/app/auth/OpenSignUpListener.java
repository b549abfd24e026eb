/*
 * Click handler on the sign-in page that opens the sign-up screen with an explicit intent. The
 * sign-in page keeps running underneath.
 */
package app.auth;

import android.content.Intent;
import android.view.View;

import com.calvivex.app.InitialPages.SignInPage;
import com.calvivex.app.InitialPages.SignUpPage;

public final class OpenSignUpListener implements View.OnClickListener {
    public final SignInPage screen;

    public OpenSignUpListener(SignInPage signInPage) {
        this.screen = signInPage;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.screen.startActivity(new Intent(this.screen, SignUpPage.class));
    }
}
