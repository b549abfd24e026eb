/*
 * Runs the app once from its launcher entry and prints each screen it reaches, steered by system
 * properties instead of assertions. The splash screen is built, and two seconds of virtual time
 * pass so its delayed hand-off fires. follow then opens whatever screen it started. If that screen
 * is sign-in and an email was given, the fields are filled, the button is clicked, and the run
 * waits for either a started activity or a new dialog. The home screen is given time to show its
 * first fragment before the landing screen is printed, and a push message, if one is given, is
 * delivered last.
 */
package com.calvivex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.InitialPages.SignInPage;
import com.calvivex.app.FCM.MyFireBaseMessage;
import com.calvivex.app.InitialPages.SplashScreen;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The README's start command (not part of the test suite): launches SplashScreen as the launcher
 * does, against the server stand-in, and prints the screen the app lands on. With -Dstart.user=
 * EMAIL:PASSWORD:NAME the stand-in holds that user; with -Dstart.email and -Dstart.password the
 * sign-in screen is filled in and submitted, as a person would. With -Dstart.push=JSON (an object
 * of strings) the push service is then handed that message's data, as the push host would.
 */
public class AppStart extends AppRun {
    @Test
    public void start() throws JSONException {
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            // A limit of 3 keeps any later colons inside the name. With only EMAIL:PASSWORD, the
            // email doubles as the name, so the value needs at least one colon.
            String[] parts = user.split(":", 3);
            server.store.addUser(parts[0], parts[1], parts.length > 2 ? parts[2] : parts[0], false);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        print(screen);
        // idleFor advances the looper's virtual clock, so posts due within two seconds run without
        // any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen = follow(screen);
        String email = System.getProperty("start.email", "");
        if (screen instanceof SignInPage && !email.isEmpty()) {
            SignInPage signIn = (SignInPage) screen;
            print(signIn);
            type(signIn.emailField, email);
            type(signIn.passwordField, System.getProperty("start.password", ""));
            // The community field gets this run's server host, which is how the app's requests
            // reach the StubServer.
            type(signIn.communityField, server.host());
            // The dialog already showing is remembered, so a refusal is recognised by a different
            // dialog instance rather than by any dialog at all.
            AlertDialog shownBefore = ShadowAlertDialog.getLatestAlertDialog();
            signIn.findViewById(R.id.sign_in_btn).performClick();
            waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null
                    || ShadowAlertDialog.getLatestAlertDialog() != shownBefore);
            // Peeking does not consume the intent, so follow can still take it below.
            if (shadowOf(signIn).peekNextStartedActivity() == null) {
                System.out.println("Sign-in refused: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            } else {
                screen = follow(signIn);
            }
        }
        if (screen instanceof MainActivity) {
            // the home screen's first tab (the chat list) opens once its token is fetched
            MainActivity home = (MainActivity) screen;
            // A null fragment means the first tab has not been placed yet.
            waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) != null);
        }
        System.out.println("Landed on:");
        print(screen);
        String push = System.getProperty("start.push", "");
        if (!push.isEmpty()) {
            // The push is delivered only after the landing screen is printed, so any dialog it
            // raises appears after that output.
            deliverPush(new JSONObject(push));
        }
    }

    /** Hands the push service a message, as the push host does, and prints the dialog or notifications it led to. */
    private static void deliverPush(JSONObject pairs) throws JSONException {
        Map<String, String> data = new HashMap<>();
        // Each JSON pair becomes one entry of the string map that RemoteMessage is built from.
        for (Iterator<String> keys = pairs.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, pairs.getString(key));
        }
        AlertDialog shownBefore = ShadowAlertDialog.getLatestAlertDialog();
        // The service is only created, not started; that is enough to call onMessageReceived
        // directly.
        MyFireBaseMessage service = Robolectric.buildService(MyFireBaseMessage.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        // Idling lets any dialog or other UI work the service posted to the main thread run before
        // the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog is reported only if it differs from the one showing before delivery.
        if (dialog != null && dialog != shownBefore) {
            System.out.println("Push shown as a dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        // Every notification recorded by the service's NotificationManager is printed with its
        // channel, title and text, including any posted earlier in the run.
        for (Notification posted : shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Push posted on " + posted.getChannelId() + ": " + shadowOf(posted).getContentTitle()
                    + " / " + shadowOf(posted).getContentText());
        }
    }

    private static void type(EditText field, String text) {
        field.setText(text);
        // The field is named by its resource entry name, so the output shows which field received
        // the text.
        System.out.println("  typed into " + field.getResources().getResourceEntryName(field.getId()) + ": " + text);
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getName() + " " + visibleTexts(screen));
    }
}
