package com.calvivex.app.InitialPages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.calvivex.app.AppRun;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import app.service.SessionManager;
import stubserver.Store;

public class SignInTest extends AppRun {
    private SignInPage signIn(String email, String password) {
        SignInPage page = Robolectric.buildActivity(SignInPage.class).setup().get();
        page.emailField.setText(email);
        page.passwordField.setText(password);
        page.communityField.setText(server.host());
        page.findViewById(R.id.sign_in_btn).performClick();
        return page;
    }

    @Test
    public void seededUserSignsInAndLandsOnHome() {
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann Lee", true);
        SignInPage page = signIn("Ann@Example.com ", "secret1");
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class, follow(page).getClass());
        SessionManager session = SessionManager.getInstance(page);
        assertEquals("ann@example.com", session.getUserEmail());
        assertEquals(ann.authToken, session.getAuthToken());
        assertEquals(ann.uuid, session.getUserUuid());
        assertEquals("Ann Lee", session.getDisplayName());
        assertEquals(server.host(), session.getHost());
        assertEquals("secret1", session.getPassword());
        assertEquals(true, session.isAdmin());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        server.store.addUser("ann@example.com", "secret1", "Ann", false);
        SignInPage page = signIn("ann@example.com", "wrong-one");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid email or password", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals("", SessionManager.getInstance(page).getAuthToken());
    }

    @Test
    public void emptyEmailIsRefusedBeforeAnyRequest() {
        SignInPage page = signIn("  ", "secret1");
        assertEquals(page.getString(R.string.error_enter_email), page.emailField.getError().toString());
        assertNull(page.passwordField.getError());
    }
}
