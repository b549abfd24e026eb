/*
 * Robolectric tests of MainActivity: signing in and switching tabs, logging out, the back-button
 * prompt, the camera-permission gate on the Go Live tab, the outbox being sent when the network
 * returns, and broadcast notices. signedInHome seeds Ann in the store and the session, then waits
 * until the chat tab shows. tap clicks a child of the tab bar and idles the looper. setOnline and
 * networkReturns run the connectivity job and flip the network. outbox reads the queued items back
 * from SessionManager's JSON.
 */
package com.calvivex.app.HomePage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvivex.app.AppRun;
import com.calvivex.app.InitialPages.CalvivexApplication;
import com.calvivex.app.InitialPages.SignInPage;
import com.calvivex.app.InitialPages.SplashScreen;
import com.calvivex.app.NetworkState.NetworkSchedulerService;
import com.calvivex.app.R;
import com.calvivex.app.TwilioChat.MessageListPage;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.chat.ChatFragment;
import app.chat.SettingsFragment;
import app.chat.WebViewFragment;
import app.outbox.OutboxItem;
import app.service.SessionManager;
import stubserver.Store;

/** The home screen: its tabs, log out, the outbox sent when the network returns, notices. */
public class HomeTest extends AppRun {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity signedInHome() throws Exception {
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        SessionManager.getInstance(app).saveSignIn(ann.email, ann.password, server.host(),
                new JSONObject().put("authToken", ann.authToken));
        return opened(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** The home screen once its first tab, the chat list, has opened. */
    private static MainActivity opened(MainActivity home) {
        waitFor(() -> shownTab(home) instanceof ChatFragment);
        return home;
    }

    /**
     * tab is the child index within tab_bar. Idling the main looper lets the fragment switch
     * commit before the caller inspects it.
     */
    private static void tap(MainActivity home, int tab) {
        ((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object shownTab(MainActivity home) {
        // Returns whatever fragment occupies frame_container, or null before the first one has
        // been added.
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void homeOpensAfterSignInWithItsTabsAndSwitchesTab() {
        // The 45 here is what the settings tab later shows as "Maximum video length: 45 seconds".
        server.store.addUser("ann@example.com", "secret1", "Ann", false).maxVideoDuration = 45;
        SignInPage signIn = Robolectric.buildActivity(SignInPage.class).setup().get();
        signIn.emailField.setText("ann@example.com");
        signIn.passwordField.setText("secret1");
        // The community field takes the server's host, and the web tab later loads that same host
        // over https.
        signIn.communityField.setText(server.host());
        signIn.findViewById(R.id.sign_in_btn).performClick();
        // Sign-in finishes asynchronously, so the test waits until the next activity has been
        // started.
        waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        MainActivity home = opened((MainActivity) follow(signIn));
        assertTrue(visibleTexts(home).containsAll(Arrays.asList("Reports", "Go Live", "Scan", "My Status", "Web", "Settings")));

        tap(home, MainActivity.TAB_SETTINGS);
        assertTrue(shownTab(home) instanceof SettingsFragment);
        assertTrue(visibleTexts(home).containsAll(Arrays.asList("ann@example.com", "Maximum video length: 45 seconds")));

        tap(home, MainActivity.TAB_WEB);
        assertTrue(shownTab(home) instanceof WebViewFragment);
        WebView page = home.findViewById(R.id.webview);
        assertEquals("https://" + server.host(), shadowOf(page).getLastLoadedUrl());

        // a second tap of the tab shown leaves its page as it is
        Object web = shownTab(home);
        tap(home, MainActivity.TAB_WEB);
        assertSame(web, shownTab(home));
        // Tapping the shown tab again keeps the same fragment, and its WebView is not destroyed.
        assertFalse(shadowOf((WebView) home.findViewById(R.id.webview)).wasDestroyCalled());
    }

    @Test
    public void logOutReturnsToSignInAndTheSplashThenRoutesToSignIn() throws Exception {
        MainActivity home = signedInHome();
        tap(home, MainActivity.TAB_SETTINGS);
        home.findViewById(R.id.logout_action).performClick();
        assertEquals(SignInPage.class, follow(home).getClass());
        assertFalse(SessionManager.getInstance(app).isLoggedIn());
        // Logging out clears the logged-in flag and empties the stored password.
        assertEquals("", SessionManager.getInstance(app).getPassword());

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Idling two seconds of simulated time lets the splash's delayed routing run. With the
        // session signed out, it routes to SignInPage.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(SignInPage.class, follow(splash).getClass());
    }

    @Test
    public void backAsksBeforeLeavingTheApp() throws Exception {
        MainActivity home = signedInHome();
        home.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Back only shows the prompt; the activity finishes only after the positive button is
        // pressed.
        assertFalse(home.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void theGoLiveTabAsksForTheCameraPermissionsFirst() throws Exception {
        MainActivity home = signedInHome();
        tap(home, MainActivity.TAB_GO_LIVE);
        // A first dialog comes before the system request; its positive button leads to the
        // permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.CAMERA_PERMISSIONS_REQUEST, shadowOf(home).getLastRequestedPermission().requestCode);
        // The tab stays unselected until the permissions are granted.
        assertFalse(((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(MainActivity.TAB_GO_LIVE).isSelected());

        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        // In Android's grant results, -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED. A
        // single denial among the four is enough for the toast, and all four granted selects the
        // tab.
        home.onRequestPermissionsResult(MainActivity.CAMERA_PERMISSIONS_REQUEST, asked, new int[]{-1, 0, 0, 0});
        assertEquals(home.getString(R.string.permissions_denied), ShadowToast.getTextOfLatestToast());
        home.onRequestPermissionsResult(MainActivity.CAMERA_PERMISSIONS_REQUEST, asked, new int[]{0, 0, 0, 0});
        assertTrue(((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(MainActivity.TAB_GO_LIVE).isSelected());
    }

    @Test
    public void theGoLiveTabOpensWithTheCameraAndMicrophoneGrantedAlone() throws Exception {
        // Android 13 and later never grant the legacy storage permissions
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        MainActivity home = signedInHome();
        AlertDialog shownBefore = ShadowAlertDialog.getLatestAlertDialog();
        tap(home, MainActivity.TAB_GO_LIVE);
        // The latest dialog is unchanged, which shows that no permission dialog opened with only
        // these two permissions granted.
        assertSame(shownBefore, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(MainActivity.TAB_GO_LIVE).isSelected());
    }

    /**
     * Builds a form-style payload. An empty type leaves out the type field: report("", "X") gives
     * "description=X", and report("a", "X") gives "type=a&description=X".
     */
    private static String report(String type, String description) {
        return (type.isEmpty() ? "" : "type=" + type + "&") + "description=" + description;
    }

    private void setOnline(boolean online) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The shadow sets the active network to Wi-Fi, either connected or disconnected. The
        // CONNECTIVITY_ACTION broadcast and the idle that follow deliver the change to receivers.
        shadowOf(connectivity).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the job the application scheduled, as the system does, then drops and restores the network. */
    private void networkReturns() throws Exception {
        // The application scheduled this job under NETWORK_JOB_ID; the assert checks that it
        // targets NetworkSchedulerService.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(CalvivexApplication.NETWORK_JOB_ID);
        assertEquals(NetworkSchedulerService.class.getName(), job.getService().getClassName());
        // onStartJob is called directly with null, as the system would start the job.
        Robolectric.buildService(NetworkSchedulerService.class).create().get().onStartJob(null);
        // Going offline and then online gives the receivers an actual transition to react to.
        setOnline(false);
        setOnline(true);
    }

    private List<OutboxItem> outbox() {
        // fromJson gives null when no outbox has been stored, and that is treated as an empty
        // list.
        OutboxItem[] items = new Gson().fromJson(SessionManager.getInstance(app).getOutboxJson(), OutboxItem[].class);
        return items == null ? Arrays.asList() : Arrays.asList(items);
    }

    @Test
    public void aQueuedReportIsSentWhenTheNetworkReturnsAndLeavesTheOutbox() throws Exception {
        MainActivity home = signedInHome();
        SessionManager.getInstance(app).setOutboxJson(new Gson().toJson(Arrays.asList(
                new OutboxItem("Broken gate", report("cGhvdG8", "QnJva2VuIGdhdGU"), true))));
        tap(home, MainActivity.TAB_SETTINGS);
        TextView count = home.findViewById(R.id.outboxCount);
        // The settings tab shows the number of queued outbox items.
        assertEquals("1", count.getText().toString());

        networkReturns();
        waitFor(() -> outbox().isEmpty());
        assertEquals(1, server.store.reports.incidents.size());
        assertEquals("ann@example.com", server.store.reports.incidents.get(0).sentBy);
        // The description field reaches the server exactly as it was queued.
        assertEquals("QnJva2VuIGdhdGU", server.store.reports.incidents.get(0).fields.get("description"));
        // The displayed count changes to 0 only after the main looper runs its refresh.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", count.getText().toString());
    }

    @Test
    public void aReportTheServerRefusesStaysInTheOutboxAndTheSentOneLeaves() throws Exception {
        signedInHome();
        // This payload has no type field, and it is the item the server refuses.
        String refused = report("", "Tm8gdHlwZQ");
        SessionManager.getInstance(app).setOutboxJson(new Gson().toJson(Arrays.asList(
                new OutboxItem("Sent", report("cGhvdG8", "U2VudA"), true), new OutboxItem("Refused", refused, true))));

        networkReturns();
        // The uploads run one after another: once a task queued after them is done, so are they.
        AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                return null;
            }
        }.execute();
        waitFor(() -> after.getStatus() == AsyncTask.Status.FINISHED);
        // The refused item is now the first in the outbox, and the sent item has been removed.
        assertEquals(refused, outbox().get(0).payload);
        assertEquals(1, server.store.reports.incidents.size());
    }

    /**
     * Extras come in key, value pairs, so the array must have an even length; an odd length throws
     * on extras[i + 1]. setPackage keeps the broadcast inside the app.
     */
    private static Intent notice(String... extras) {
        Intent intent = new Intent(MainActivity.SHOW_DIALOG).setPackage("com.calvivex.app");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    @Test
    public void aReportNoticeShowsItsDialog() throws Exception {
        MainActivity home = signedInHome();
        home.sendBroadcast(notice("incident_uuid_from_user_assignment_notification", "inc-7",
                "DisplayName", "Bo", "msg", "Bo assigned you to a report"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bo assigned you to a report", shadowOf(dialog).getMessage().toString());
        // The incident uuid from the notice is kept in MainActivity's static selectedIncidentId.
        assertEquals("inc-7", MainActivity.selectedIncidentId);
    }

    @Test
    public void aChatNoticeShowsTheChatDialogAlone() throws Exception {
        MainActivity home = signedInHome();
        // Counting the dialogs shown before the notice lets the test check that exactly one new
        // dialog appears.
        int shownBefore = ShadowAlertDialog.getShownDialogs().size();
        home.sendBroadcast(notice("chat_room_channel_id", "CH9", "chat_room_channel_name", "Team",
                "chat_room_channel_msg", "New Message on Team"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shownBefore + 1, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("New Message on Team", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("CH9", MainActivity.selectedChannelSid);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the chat dialog opens MessageListPage for the selected channel.
        assertEquals(MessageListPage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
