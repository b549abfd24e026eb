package com.calvivex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calvivex.app.InitialPages.SignInPage;
import com.calvivex.app.InitialPages.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The README's start command (not part of the test suite): launches SplashScreen as the launcher
 * does, against the server stand-in, and prints the screen the app lands on. With -Dstart.user=
 * EMAIL:PASSWORD:NAME the stand-in holds that user; with -Dstart.email and -Dstart.password the
 * sign-in screen is filled in and submitted, as a person would.
 */
public class AppStart extends AppRun {
    @Test
    public void start() {
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            String[] parts = user.split(":", 3);
            server.store.addUser(parts[0], parts[1], parts.length > 2 ? parts[2] : parts[0], false);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        print(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen = follow(screen);
        String email = System.getProperty("start.email", "");
        if (screen instanceof SignInPage && !email.isEmpty()) {
            SignInPage signIn = (SignInPage) screen;
            print(signIn);
            type(signIn.emailField, email);
            type(signIn.passwordField, System.getProperty("start.password", ""));
            type(signIn.communityField, server.host());
            AlertDialog shownBefore = ShadowAlertDialog.getLatestAlertDialog();
            signIn.findViewById(R.id.sign_in_btn).performClick();
            waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null
                    || ShadowAlertDialog.getLatestAlertDialog() != shownBefore);
            if (shadowOf(signIn).peekNextStartedActivity() == null) {
                System.out.println("Sign-in refused: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            } else {
                screen = follow(signIn);
            }
        }
        System.out.println("Landed on:");
        print(screen);
    }

    private static void type(EditText field, String text) {
        field.setText(text);
        System.out.println("  typed into " + field.getResources().getResourceEntryName(field.getId()) + ": " + text);
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getName() + " " + visibleTexts(screen));
    }
}
