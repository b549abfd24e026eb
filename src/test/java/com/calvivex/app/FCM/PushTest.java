/*
 * Hands push payloads to MyFireBaseMessage as Firebase would and checks what the user gets. When
 * the app is not in the foreground, a notification is posted on its own channel per kind of
 * message. When it is in front, the home screen shows a dialog instead; when notifications are off
 * or no one is signed in, nothing appears. Each test signs in, sets the reported process
 * importance with appInFront() and delivers data pairs with deliver(). It then taps the
 * notification with tap() or presses the dialog's button, and checks the activity started and the
 * selection left in MainActivity's static fields.
 */
package com.calvivex.app.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.calvivex.app.AppRun;
import com.calvivex.app.Feeds.DemoReportDetails;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;
import com.calvivex.app.TwilioChat.MessageListPage;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.chat.ChatFragment;
import app.service.SessionManager;
import stubserver.Store;

/** Push messages handed to MyFireBaseMessage as the push host would: a dialog in front, else a notification. */
public class PushTest extends AppRun {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private void signIn() throws Exception {
        // The credentials, server host and token are saved, so the handler sees a signed-in
        // device.
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        SessionManager.getInstance(app).saveSignIn(ann.email, ann.password, server.host(),
                new JSONObject().put("authToken", ann.authToken));
    }

    /** The home screen as the launcher or a notification's tap opens it, once its chat list is in. */
    private static MainActivity home(Intent intent) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Returns only once the chat fragment is in the container, so dialogs and started
        // activities are checked against a settled screen.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ChatFragment);
        return home;
    }

    /** What the system reports of the app's own process: in front (foreground) or not. */
    private void appInFront(boolean front) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // Only two states are used: foreground when in front, cached otherwise.
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Replaces every process Robolectric's ActivityManager reports with this one process,
        // named after the app's package.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** Hands the service a message with these data pairs, as the push host does. */
    private static void deliver(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException,
        // and a repeated key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        // Each message goes to a freshly created service, as the system would start it.
        Robolectric.buildService(MyFireBaseMessage.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Idles the main looper so any dialog or notification the handler posts is in place before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the notification: the home screen opens with the intent it carries. */
    private MainActivity tap(Notification notification) throws Exception {
        // Sending the content PendingIntent records the started activity on the application's
        // shadow.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The home screen is built from the notification's intent, so its extras reach
        // MainActivity.
        return home(opened);
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the latest dialog is still on screen.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void incidentAndTaskNotificationsEachOpenTheirOwnReportWhenTapped() throws Exception {
        signIn();
        appInFront(false);
        deliver("incidentUUID", "inc-7", "message", "A fire was reported near you");
        // Notification ids follow the kind of message: 1 incident, 2 task, 3 GoLive request, 4
        // live broadcast notice, each on the channel of the same number.
        Notification incident = shadowOf(notifications).getNotification(1);
        assertEquals("Calvivex_Channel_01", incident.getChannelId());
        assertEquals("A fire was reported near you", shadowOf(incident).getContentText().toString());
        deliver("message_note", new JSONObject().put("description", "Check the gate").put("incidentid", "inc-8")
                .put("displayname", "Bo").toString());
        Notification task = shadowOf(notifications).getNotification(2);
        assertEquals("Calvivex_Channel_02", task.getChannelId());
        // A task's text is "New Task " followed by the description from the JSON in message_note.
        assertEquals("New Task Check the gate", shadowOf(task).getContentText().toString());

        MainActivity home = tap(incident);
        // Tapping leaves the incident id in the static selectedIncidentId and opens the report,
        // with no dialog.
        assertEquals("inc-7", MainActivity.selectedIncidentId);
        assertEquals(DemoReportDetails.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The second tap builds a new home screen and must replace the id left by the first.
        home = tap(task);
        assertEquals("inc-8", MainActivity.selectedIncidentId);
        assertEquals(DemoReportDetails.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chatMessagesWithTheAppInFrontShowTheDialogThatOpensTheChannel() throws Exception {
        signIn();
        appInFront(true);
        MainActivity home = home(new Intent());
        // With the app in front, a chat message gives a dialog instead of a notification.
        deliver("channel_sid", "CH9", "channel_title", "Team");
        AlertDialog dialog = shownDialog();
        assertEquals("New Message on Team", shadowOf(dialog).getMessage().toString());
        assertEquals("Team", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so the activity started by the positive button is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MessageListPage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("CH9", MainActivity.selectedChannelSid);

        deliver("channel_sid", "CH10", "channel_title", "Patrol", "adding_user", "bo@example.com");
        // With adding_user, the dialog announces being added to the group, and the new channel is
        // still selected.
        assertEquals("bo@example.com added you to Patrol Chat Group", shadowOf(shownDialog()).getMessage().toString());
        assertEquals("CH10", MainActivity.selectedChannelSid);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void withNotificationsOffOrSignedOutNothingIsPosted() throws Exception {
        signIn();
        appInFront(false);
        // With notifications turned off, the signed-in user gets nothing.
        SessionManager.getInstance(app).setNotificationsEnabled(false);
        deliver("incidentUUID", "inc-7", "message", "A fire was reported near you");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Signed out, nothing is posted either.
        SessionManager.getInstance(app).clearSession();
        deliver("incidentUUID", "inc-7", "message", "A fire was reported near you");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void goLiveRequestsInFrontShowADialogThatOpensTheGoLiveTab() throws Exception {
        signIn();
        appInFront(true);
        home(new Intent());
        deliver("request_live_broadcast_to_only_admin", new JSONObject().put("orgadmin_displayname", "Admin")
                .put("orgadmin_uuid", "u-1").put("message", "Please go live at the gate").put("message1", "Gate")
                .put("uniqueid", "g-1").toString());
        AlertDialog dialog = shownDialog();
        assertEquals("Please go live at the gate", shadowOf(dialog).getMessage().toString());
        // message1 is stored in preferences under "Message" as soon as the request arrives, before
        // any button is pressed.
        assertEquals("Gate", SessionManager.preferences.getString("Message", ""));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing go live leads on to the camera permission dialog in this run.
        assertEquals(app.getString(R.string.home_camera_permissions), shadowOf(shownDialog()).getMessage().toString());

        deliver("request_live_broadcast", new JSONObject().put("orgadmin_displayname", "Admin")
                .put("orgadmin_uuid", "u-1").put("usergroup_id", new JSONArray().put(12)).toString());
        assertEquals("@Admin has sent you a GoLive request", shadowOf(shownDialog()).getMessage().toString());
    }

    @Test
    public void goLiveNoticesInTheTrayCarryTheirStreamAndGroups() throws Exception {
        signIn();
        appInFront(false);
        // The URL arrives with a trailing CRLF; after the tap, STREAM_URL holds it trimmed.
        deliver("live_broadcast_begin_for_user", new JSONObject().put("displayname", "Bo").put("message", "Bo is live")
                .put("streamingURL", "rtmp://localhost/live/bo\r\n").toString());
        Notification live = shadowOf(notifications).getNotification(4);
        assertEquals("Calvivex_Channel_04", live.getChannelId());
        assertEquals(app.getString(R.string.golive_request), shadowOf(live).getContentTitle().toString());
        MainActivity home = tap(live);
        assertEquals("rtmp://localhost/live/bo", MainActivity.STREAM_URL);
        assertEquals("Bo is live", shadowOf(shownDialog()).getMessage().toString());
        // The home screen is opened with AcceptOrDecline set to true.
        assertTrue(home.getIntent().getBooleanExtra("AcceptOrDecline", false));

        deliver("request_live_broadcast", new JSONObject().put("orgadmin_displayname", "Admin")
                .put("orgadmin_uuid", "u-1").put("usergroup_id", new JSONArray().put(12).put("7")).toString());
        Notification request = shadowOf(notifications).getNotification(3);
        assertEquals("Calvivex_Channel_03", request.getChannelId());
        assertEquals("@Admin has sent you a GoLive request", shadowOf(request).getContentText().toString());
        // usergroup_id mixes a number and a string; both reach the intent's list extra as strings.
        assertEquals(Arrays.asList("12", "7"), shadowOf(request.contentIntent).getSavedIntent()
                .getStringArrayListExtra("UsergroupIdList"));
    }
}
