package com.calvivex.app.InitialPages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvivex.app.AppRun;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.service.SessionManager;
import stubserver.Store;

/** Register, reset a forgotten password, change the password. */
public class AccountTest extends AppRun {
    private static final String STRONG = "Abcdefgh1&xyz";

    private SignUpPage fillSignUp(String email, String password, String confirm) {
        SignInPage signIn = Robolectric.buildActivity(SignInPage.class).setup().get();
        signIn.findViewById(R.id.sign_up_link).performClick();
        SignUpPage page = (SignUpPage) follow(signIn);
        page.displayNameField.setText("Bea Cruz");
        page.emailField.setText(email);
        page.passwordField.setText(password);
        page.confirmPasswordField.setText(confirm);
        page.phoneField.setText("5551234567");
        page.countrySpinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        page.accessCodeField.setText("12345");
        page.communityField.setText(server.host());
        return page;
    }

    @Test
    public void registeredUserCanSignIn() {
        SignUpPage page = fillSignUp("bea@example.com", STRONG, STRONG);
        assertEquals("Strong", page.passwordStrengthView.getText().toString());
        page.findViewById(R.id.sign_up_btn).performClick();
        waitFor(page::isFinishing);
        Store.User bea = server.store.user("bea@example.com");
        assertEquals("Bea Cruz", bea.displayName);
        assertEquals("Canada", bea.country);

        SignInPage signIn = Robolectric.buildActivity(SignInPage.class).setup().get();
        signIn.emailField.setText("bea@example.com");
        signIn.passwordField.setText(STRONG);
        signIn.communityField.setText(server.host());
        signIn.findViewById(R.id.sign_in_btn).performClick();
        waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class, follow(signIn).getClass());
    }

    @Test
    public void aTakenEmailIsToldAndNothingIsStored() {
        Store.User existing = server.store.addUser("bea@example.com", "old-one", "Someone", false);
        SignUpPage page = fillSignUp("bea@example.com", STRONG, STRONG);
        page.findViewById(R.id.sign_up_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("This email is already registered",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("old-one", existing.password);
        assertFalse(page.isFinishing());
    }

    @Test
    public void signUpMistakesStopAtTheFirstFieldTheCodeChecks() {
        SignUpPage page = fillSignUp("bea@example.com", STRONG, STRONG + "x");
        page.findViewById(R.id.sign_up_btn).performClick();
        assertEquals(page.getString(R.string.error_enter_new_password_again), page.confirmPasswordField.getError().toString());

        page.passwordField.setText("abcdefghijkl");
        page.findViewById(R.id.sign_up_btn).performClick();
        assertEquals(page.getString(R.string.passwordConditionTxt), page.passwordField.getError().toString());
        assertNull(server.store.user("bea@example.com"));
    }

    private ForgotPasswordScreen requestReset(String email) {
        SignInPage signIn = Robolectric.buildActivity(SignInPage.class).setup().get();
        signIn.findViewById(R.id.forgot_password_link).performClick();
        ForgotPasswordScreen screen = (ForgotPasswordScreen) follow(signIn);
        screen.emailField.setText(email);
        screen.zoneField.setText(server.host());
        screen.findViewById(R.id.send_btn).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return screen;
    }

    @Test
    public void resetForAKnownEmailIsSent() {
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        ForgotPasswordScreen screen = requestReset("ann@example.com");
        assertEquals(screen.getString(R.string.password_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ann.resetsSent);
    }

    @Test
    public void resetForAnUnknownEmailShowsTheServersMessage() {
        requestReset("nobody@example.com");
        assertEquals("No account uses this email", ShadowToast.getTextOfLatestToast());
    }

    private ChangePasswordScreen changePassword(Store.User user, String current, String next) throws Exception {
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).saveSignIn(user.email, user.password,
                server.host(), new JSONObject().put("authToken", user.authToken));
        ChangePasswordScreen screen = Robolectric.buildActivity(ChangePasswordScreen.class).setup().get();
        screen.currentPasswordField.setText(current);
        screen.newPasswordField.setText(next);
        screen.confirmPasswordField.setText(next);
        screen.findViewById(R.id.action_bar_next).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return screen;
    }

    @Test
    public void aChangedPasswordReplacesTheOldOne() throws Exception {
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        ChangePasswordScreen screen = changePassword(ann, "secret1", STRONG);
        assertEquals(screen.getString(R.string.password_updated_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(STRONG, SessionManager.getInstance(screen).getPassword());
        assertEquals(STRONG, ann.password);
    }

    @Test
    public void aWrongCurrentPasswordChangesNothing() throws Exception {
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        ChangePasswordScreen screen = changePassword(ann, "not-mine", STRONG);
        assertEquals(screen.getString(R.string.unable_to_process_your_request), ShadowToast.getTextOfLatestToast());
        assertEquals("secret1", ann.password);
        assertEquals("secret1", SessionManager.getInstance(screen).getPassword());
    }
}
