/*
 * Receives Firebase Cloud Messaging data messages and turns each one into either an in-app
 * broadcast or a system notification. onMessageReceived checks the data map for known keys in a
 * fixed order and handles only the first match. Each branch needs a logged-in session with
 * notifications enabled, reads its fields from JSON or straight from the map, and then checks
 * whether this app's process is in the foreground. In the foreground it sends a
 * com.calvivex.SHOW_DIALOG broadcast limited to this package, with the fields as extras. Otherwise
 * it posts a notification whose tap opens MainActivity with similar extras. Below Android O the
 * posted texts collect in the static notificationMessages set, which feeds an inbox-style list
 * and, through updateBadgeCount, the launcher badge count.
 */
package com.calvivex.app.FCM;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import app.service.SessionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One service instance handles each incoming message. The two static fields outlive it and are
 * shared by every branch of onMessageReceived and by showLiveBroadcastNotification, so their state
 * spans all message kinds for as long as the process lives.
 */
public class MyFireBaseMessage extends FirebaseMessagingService {
    /**
     * Every notification path looks this up again from the system service just before posting, so
     * a value left from an earlier message is never what gets used.
     */
    public NotificationManager notificationManager;
    /**
     * Texts of notifications posted below Android O, from every message kind together. Because it
     * is a set, a repeated text is stored once: two tasks that both read "New Task: X" leave one
     * entry and a badge count of 1. Nothing in this class removes entries, so the list and the
     * count keep growing across messages until the process ends.
     */
    public static HashSet<String> notificationMessages = new HashSet<>();
    /** the request code of the next notification's PendingIntent */
    private static int requestCode;

    /**
     * Dispatches on which key the data map holds. Because of the else-if chain, a payload carrying
     * both message_note and incidentUUID is handled only as message_note. If that branch's session
     * checks fail, the later branches are not tried either, and the message is dropped.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // getData returns the payload as a map of string keys to string values. Several branches
        // then parse one of those values as a JSON object.
        Map<String, String> notification = remoteMessage.getData();

        if (notification != null) {
            // Task-assignment message: its value is a JSON string whose description, incidentid
            // and displayname fields may each be absent.
            if (notification.get("message_note") != null) {
                String messageNote = notification.get("message_note");
                // All three conditions are required. If the user is logged out or has turned
                // notifications off, nothing is shown or broadcast for this message.
                if (messageNote != null && SessionManager.getInstance(getApplicationContext()).isLoggedIn() && SessionManager.getInstance(getApplicationContext()).isNotificationsEnabled()) {

                    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                    activityManager.getRunningTasks(Integer.MAX_VALUE);

                    String msg = null, incidentId = null, displayName = null;
                    // A malformed JSON string is only logged. msg, incidentId and displayName then
                    // keep whatever was read before the failure (null if nothing was), and the
                    // code still goes on to broadcast or notify with them.
                    try {
                        JSONObject object = new JSONObject(messageNote);

                        if (object.has("description")) {
                            msg = object.getString("description");
                        }
                        if (object.has("incidentid")) {
                            incidentId = object.getString("incidentid");
                        }

                        if (object.has("displayname")) {
                            displayName = object.getString("displayname");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The app counts as open when its own process is in the foreground
                    boolean isActivityFound = false;

                    // The loop does not stop at the first match. Any entry that is this package's
                    // process with IMPORTANCE_FOREGROUND makes the flag true, and if none matches
                    // a notification is posted instead of a broadcast.
                    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                    String packageName = getApplicationContext().getPackageName();
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                && appProcess.processName.equals(packageName)) {
                            isActivityFound = true;
                        }
                    }

                    // In the foreground no system notification appears. The parsed fields travel
                    // as extras of a SHOW_DIALOG broadcast, and the key
                    // incident_uuid_from_user_assignment_notification marks it as a task
                    // assignment.
                    if (isActivityFound) {
                        Intent i = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("incident_uuid_from_user_assignment_notification", incidentId);
                        bundle.putString("DisplayName", displayName);
                        bundle.putString("msg", msg);
                        i.putExtras(bundle);
                        i.setAction("com.calvivex.SHOW_DIALOG");
                        // setPackage limits delivery to receivers inside this app, so the incident
                        // id and text never go to other packages.
                        i.setPackage(getPackageName());
                        sendBroadcast(i);

                    } else {

                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


                        // From Android O a notification must name a channel that exists, so the
                        // channel is created before posting. Creating a channel id that already
                        // exists again does not reset the settings the user has changed.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {


                            NotificationChannel notificationChannel = new NotificationChannel
                                    ("Calvivex_Channel_02", "Calvivex_Channel_02", NotificationManager.IMPORTANCE_HIGH);

                            notificationManager.createNotificationChannel(notificationChannel);

                            // The tap target starts MainActivity the way the launcher does, with
                            // only the incident id as an extra; description and display name are
                            // not passed. CLEAR_TOP together with SINGLE_TOP lets an existing
                            // MainActivity at the top receive the intent instead of a new instance
                            // being stacked on it.
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("incident_uuid_from_user_assignment_notification", incidentId);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Each notification gets its own request code, so its PendingIntent
                            // keeps its own extras (extras alone do not tell PendingIntents apart).
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            // The builder is bound to the channel created just above. The channel
                            // id here and in the constructor must match, or the notification has
                            // no valid channel to post to.
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "Calvivex_Channel_02");

                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            builder.setContentTitle(getResources().getString(R.string.app_name));
                            // String concatenation turns a missing description into the text
                            // "null". For example, description "Pump 4" gives "New Task Pump 4".
                            builder.setContentText("New Task " + msg);
                            builder.setContentIntent(resultPendingIntent);

                            // Id 2 is the task notification's slot. A new task replaces the
                            // previous one in the shade instead of adding a second entry.
                            notificationManager.notify(2, builder.build());

                        } else {
                            // Below Android O there are no channels, so sound, auto-cancel and the
                            // expanded layout are set on the builder itself.
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("incident_uuid_from_user_assignment_notification", incidentId);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                            // The device's default notification sound is played with this
                            // notification, since no channel exists to carry a sound setting on
                            // these versions.
                            Uri soundUri1 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            builder.setContentTitle(getString(R.string.app_name));
                            // setStyle keeps only the last style given. The inbox style set
                            // further down is what the built notification shows when expanded.
                            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                            style.bigText("New Task: " + msg);
                            builder.setStyle(style);
                            builder.setContentText("New Task: " + msg);
                            builder.setAutoCancel(true);
                            builder.setSound(soundUri1);
                            // The text is added before the size is read, so the count below
                            // already includes this message, unless the same text was stored
                            // before.
                            notificationMessages.add("New Task: " + msg);

                            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                            inboxStyle.setBigContentTitle(getString(R.string.app_name));
                            int messageSize = notificationMessages.size();
                            // Both arms of the conditional yield messageSize, so the badge shows
                            // the number of distinct stored texts. For example, three different
                            // task texts give a badge of 3.
                            updateBadgeCount(MyFireBaseMessage.this, messageSize == 0 ? 0 : messageSize);

                            // Every stored text, including those from other message kinds, becomes
                            // one line of the expanded view. The lines follow HashSet iteration
                            // order, which is not the order of arrival.
                            for (CharSequence messages : notificationMessages) {
                                inboxStyle.addLine(messages);
                            }

                            builder.setContentIntent(resultPendingIntent);
                            builder.setStyle(inboxStyle);
                            Notification notification1 = builder.build();

                            notification1.flags |= Notification.FLAG_AUTO_CANCEL;

                            // Posting under id 2 again replaces the earlier task summary with this
                            // one, which lists all stored texts.
                            notificationManager.notify(2, notification1);

                        }
                    }

                }
            }else if (notification.get("incidentUUID") != null) {
                // Incident message: the text and the incident id come straight from the map's
                // message and incidentUUID keys, with no JSON parsing. A missing message key does
                // not stop this branch.
                String msg = notification.get("message");
                String incidentUUID = notification.get("incidentUUID");
                // The same login and preference check as in the other branches gates both the
                // broadcast and the notification.
                if (SessionManager.getInstance(getApplicationContext()).isLoggedIn() && SessionManager.getInstance(getApplicationContext()).isNotificationsEnabled()) {
                    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                    activityManager.getRunningTasks(Integer.MAX_VALUE);

                    boolean isActivityFound = false;

                    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                    String packageName = getApplicationContext().getPackageName();
                    // getRunningAppProcesses may return null. In that case the flag stays false
                    // and the message is shown as a notification.
                    if (appProcesses != null) {
                        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                    && appProcess.processName.equals(packageName)) {
                                isActivityFound = true;
                            }
                        }
                    }

                    // The extra key incident_uuid_from_dialog sets this broadcast apart from the
                    // task-assignment one, which carries the same action.
                    if (isActivityFound) {
                        Intent i = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("incident_uuid_from_dialog", incidentUUID);
                        bundle.putString("msg", msg);
                        i.putExtras(bundle);
                        i.setAction("com.calvivex.SHOW_DIALOG");
                        i.setPackage(getPackageName());
                        sendBroadcast(i);

                    } else {

                        // The system notification service is fetched again here, the same way as
                        // in every other branch.
                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


                        // Channel 01 belongs to incident messages. Its importance is set to high
                        // only when the channel is first created.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {


                            NotificationChannel notificationChannel = new NotificationChannel
                                    ("Calvivex_Channel_01", "Calvivex_Channel_01", NotificationManager.IMPORTANCE_HIGH);

                            notificationManager.createNotificationChannel(notificationChannel);

                            // Tapping opens MainActivity with only the incident id. The text
                            // itself is not passed on.
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("incident_uuid_from_dialog", incidentUUID);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Taking a fresh request code keeps this PendingIntent apart from
                            // those of earlier notifications, whose incident ids differ.
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "Calvivex_Channel_01");

                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            builder.setContentTitle(getResources().getString(R.string.app_name));
                            // The notification shows the raw message text, with no prefix.
                            builder.setContentText(msg);
                            builder.setContentIntent(resultPendingIntent);

                            // Id 1 is the incident notification's slot, so each new incident
                            // replaces the last one shown.
                            notificationManager.notify(1, builder.build());

                        } else {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("incident_uuid_from_dialog", incidentUUID);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                            // The default notification sound is used here, as in the other
                            // branches below Android O.
                            Uri soundUri1 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            builder.setContentTitle(getString(R.string.app_name));
                            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                            style.bigText(msg);
                            builder.setStyle(style);
                            builder.setContentText(msg);
                            builder.setAutoCancel(true);
                            builder.setSound(soundUri1);
                            // The raw message text goes into the shared set, next to texts from
                            // task and go-live messages.
                            notificationMessages.add(msg);

                            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                            inboxStyle.setBigContentTitle(getString(R.string.app_name));
                            int messageSize = notificationMessages.size();
                            // The set now holds at least this message, so the badge count is at
                            // least 1.
                            updateBadgeCount(MyFireBaseMessage.this, messageSize == 0 ? 0 : messageSize);

                            for (CharSequence messages : notificationMessages) {
                                inboxStyle.addLine(messages);
                            }

                            builder.setContentIntent(resultPendingIntent);
                            builder.setStyle(inboxStyle);
                            Notification notification1 = builder.build();

                            notification1.flags |= Notification.FLAG_AUTO_CANCEL;

                            // Reposting under id 1 shows the updated inbox list in place of the
                            // earlier incident notification.
                            notificationManager.notify(1, notification1);

                        }
                    }

                }
            } else if (notification.get("request_live_broadcast_to_only_admin") != null) {
                // Go-live request sent only to admins: its value is a JSON string with
                // orgadmin_displayname, orgadmin_uuid, message, message1 and uniqueid, any of
                // which may be missing.
                String msg = notification.get("request_live_broadcast_to_only_admin");
                if (msg != null && SessionManager.getInstance(getApplicationContext()).isLoggedIn() && SessionManager.getInstance(getApplicationContext()).isNotificationsEnabled()) {
                    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                    activityManager.getRunningTasks(Integer.MAX_VALUE);
                    // Each field stays null unless its key is present and parsing reaches it.
                    String admin_display_name = null, admin_uuid = null, message1 = null, msgs = null, UniqueIdGoLive = null;
                    try {
                        JSONObject object = new JSONObject(msg);
                        if (object.has("orgadmin_displayname")) {
                            admin_display_name = object.getString("orgadmin_displayname");
                        }
                        if (object.has("orgadmin_uuid")) {
                            admin_uuid = object.getString("orgadmin_uuid");
                        }
                        if (object.has("message1")) {
                            message1 = object.getString("message1");
                        }
                        if (object.has("message")) {
                            msgs = object.getString("message");
                        }

                        // The go-live message saved in the session prefers message1 and uses
                        // message only when message1 is absent. For example, {"message":"A"} saves
                        // "A", while {"message":"A","message1":"B"} saves "B". A JSON error before
                        // this point skips the save entirely.
                        if (message1 == null) {
                            SessionManager.getInstance(getApplicationContext()).setGoLiveMessage(msgs);
                        } else {
                            SessionManager.getInstance(getApplicationContext()).setGoLiveMessage(message1);
                        }

                        // uniqueid is read after the session save. An error here leaves the saved
                        // message in place but UniqueIdGoLive null.
                        if (object.has("uniqueid")) {
                            UniqueIdGoLive = object.getString("uniqueid");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    boolean isActivityFound = false;

                    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                    String packageName = getApplicationContext().getPackageName();
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                && appProcess.processName.equals(packageName)) {
                            isActivityFound = true;
                        }
                    }

                    // The foreground broadcast carries both message and message1. The notification
                    // intents below carry only message.
                    if (isActivityFound) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        // The admin's uuid goes under
                        // request_live_broadcasting_notification_to_only_admin, and that key marks
                        // this kind of broadcast.
                        bundle.putString("request_live_broadcasting_notification_to_only_admin", admin_uuid);
                        bundle.putString("DisplayName", admin_display_name);
                        bundle.putString("message", msgs);
                        bundle.putString("message1", message1);
                        bundle.putString("UniqueIdGoLive", UniqueIdGoLive);
                        intent.putExtras(bundle);
                        intent.setAction("com.calvivex.SHOW_DIALOG");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    } else {

                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


                        // Channel 05 is created for this message kind, and the chat branch posts
                        // to a channel with the same naming scheme.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {


                            NotificationChannel notificationChannel = new NotificationChannel
                                    ("Calvivex_Channel_05", "Calvivex_Channel_05", NotificationManager.IMPORTANCE_HIGH);

                            notificationManager.createNotificationChannel(notificationChannel);

                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            Bundle bundle = new Bundle();
                            // The tap intent repeats the broadcast's fields except message1, so
                            // MainActivity gets the admin uuid, display name, message text and
                            // unique id.
                            bundle.putString("request_live_broadcasting_notification_to_only_admin", admin_uuid);
                            bundle.putString("DisplayName", admin_display_name);
                            bundle.putString("message", msgs);
                            bundle.putString("UniqueIdGoLive", UniqueIdGoLive);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "Calvivex_Channel_05");

                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            // The collapsed title is the golive_request string resource rather
                            // than the app name.
                            builder.setContentTitle(getApplicationContext().getResources().getString(R.string.golive_request));
                            builder.setContentText(msgs);
                            builder.setContentIntent(resultPendingIntent);

                            // Id 5 is also the id the chat-message branch posts under. A go-live
                            // request and a chat notification therefore replace each other in the
                            // shade.
                            notificationManager.notify(5, builder.build());

                        } else {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("request_live_broadcasting_notification_to_only_admin", admin_uuid);
                            bundle.putString("DisplayName", admin_display_name);
                            bundle.putString("message", msgs);
                            bundle.putString("UniqueIdGoLive", UniqueIdGoLive);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                            Uri soundUri1 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            // The collapsed title is golive_request, while the expanded inbox
                            // title set below is the app name.
                            builder.setContentTitle(getApplicationContext().getResources().getString(R.string.golive_request));
                            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                            style.bigText(msgs);
                            builder.setStyle(style);
                            builder.setContentText(msgs);
                            builder.setAutoCancel(true);
                            builder.setSound(soundUri1);
                            // msgs is stored as-is in the shared set. It comes from the message
                            // key, not from message1.
                            notificationMessages.add(msgs);

                            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                            inboxStyle.setBigContentTitle(getString(R.string.app_name));
                            int messageSize = notificationMessages.size();
                            // The set holds this entry after the add, so the count passed is at
                            // least 1.
                            updateBadgeCount(MyFireBaseMessage.this, messageSize == 0 ? 0 : messageSize);

                            for (CharSequence messages : notificationMessages) {
                                inboxStyle.addLine(messages);
                            }

                            builder.setContentIntent(resultPendingIntent);
                            builder.setStyle(inboxStyle);
                            Notification notification1 = builder.build();

                            notification1.flags |= Notification.FLAG_AUTO_CANCEL;

                            // Posted under id 5, the same slot as the Android O path above.
                            notificationManager.notify(5, notification1);
                        }
                    }

                }
            } else if (notification.get("request_live_broadcast") != null) {
                // Go-live request sent to users: its value is a JSON string with the admin's
                // display name and uuid and a usergroup_id array.
                String msg = notification.get("request_live_broadcast");
                if (msg != null && SessionManager.getInstance(getApplicationContext()).isLoggedIn() && SessionManager.getInstance(getApplicationContext()).isNotificationsEnabled()) {
                    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                    activityManager.getRunningTasks(Integer.MAX_VALUE);
                    String admin_display_name = null, admin_uuid = null;
                    ArrayList<String> arrayList = null;
                    try {
                        JSONObject object = new JSONObject(msg);
                        if (object.has("orgadmin_displayname")) {
                            admin_display_name = object.getString("orgadmin_displayname");
                        }
                        if (object.has("orgadmin_uuid")) {
                            admin_uuid = object.getString("orgadmin_uuid");
                        }
                        // usergroup_id must be a JSON array, and each element becomes a string
                        // through String.valueOf. For example, [12, "7"] gives ["12", "7"].
                        // Without the key the list stays null and is put into the extras as null.
                        if (object.has("usergroup_id")) {
                            arrayList = new ArrayList<>();
                            JSONArray jsonArray = object.getJSONArray("usergroup_id");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                arrayList.add(String.valueOf(jsonArray.get(i)));
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    boolean isActivityFound = false;

                    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                    String packageName = getApplicationContext().getPackageName();
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                && appProcess.processName.equals(packageName)) {
                            isActivityFound = true;
                        }
                    }

                    // The foreground broadcast passes the group id list with putStringArrayList
                    // alongside the admin uuid and name.
                    if (isActivityFound) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("request_live_broadcasting_notification", admin_uuid);
                        bundle.putString("DisplayName", admin_display_name);
                        bundle.putStringArrayList("UsergroupIdList", arrayList);
                        intent.putExtras(bundle);
                        intent.setAction("com.calvivex.SHOW_DIALOG");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    } else {

                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {


                            NotificationChannel notificationChannel = new NotificationChannel
                                    ("Calvivex_Channel_03", "Calvivex_Channel_03", NotificationManager.IMPORTANCE_HIGH);

                            notificationManager.createNotificationChannel(notificationChannel);

                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            Bundle bundle = new Bundle();
                            // The tap intent carries the same three values as the broadcast, so
                            // MainActivity can act on them whether the app was open or not.
                            bundle.putString("request_live_broadcasting_notification", admin_uuid);
                            bundle.putString("DisplayName", admin_display_name);
                            bundle.putStringArrayList("UsergroupIdList", arrayList);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "Calvivex_Channel_03");

                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            builder.setContentTitle(getApplicationContext().getResources().getString(R.string.golive_request));
                            // The text is built from the display name. For example, displayname
                            // "Ops" gives "@Ops has sent you a GoLive request", and a missing name
                            // gives "@null has sent you a GoLive request".
                            builder.setContentText("@" + admin_display_name + " has sent you a GoLive request");
                            builder.setContentIntent(resultPendingIntent);

                            // Id 3 is this message kind's slot, so each newer request replaces the
                            // one shown.
                            notificationManager.notify(3, builder.build());

                        } else {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("request_live_broadcasting_notification", admin_uuid);
                            bundle.putString("DisplayName", admin_display_name);
                            bundle.putStringArrayList("UsergroupIdList", arrayList);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                            Uri soundUri1 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            builder.setContentTitle(getApplicationContext().getResources().getString(R.string.golive_request));
                            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                            style.bigText("@" + admin_display_name + " has sent you a GoLive request");
                            builder.setStyle(style);
                            builder.setContentText("@" + admin_display_name + " has sent you a Go Live request");
                            builder.setAutoCancel(true);
                            builder.setSound(soundUri1);
                            // The stored inbox line uses the same "GoLive" wording as the big
                            // text.
                            notificationMessages.add("@" + admin_display_name + " has sent you a GoLive request");

                            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                            inboxStyle.setBigContentTitle(getString(R.string.app_name));
                            int messageSize = notificationMessages.size();
                            updateBadgeCount(MyFireBaseMessage.this, messageSize == 0 ? 0 : messageSize);

                            for (CharSequence messages : notificationMessages) {
                                inboxStyle.addLine(messages);
                            }

                            builder.setContentIntent(resultPendingIntent);
                            builder.setStyle(inboxStyle);
                            Notification notification1 = builder.build();

                            notification1.flags |= Notification.FLAG_AUTO_CANCEL;

                            // Posting under id 3 again shows the inbox with every stored text.
                            notificationManager.notify(3, notification1);

                        }
                    }

                }
            } else if (notification.get("live_broadcast_accept_or_decline_for_admin") != null || notification.get("live_broadcast_begin_for_user") != null) {
                // Live-broadcast results are passed on to showLiveBroadcastNotification. When both
                // keys are present the admin key wins and the flag is false; only
                // live_broadcast_begin_for_user on its own passes true.
                final String msg;
                boolean acceptOrDecline;
                if (notification.get("live_broadcast_accept_or_decline_for_admin") != null) {
                    acceptOrDecline = false;
                    msg = notification.get("live_broadcast_accept_or_decline_for_admin");
                } else {
                    acceptOrDecline = true;
                    msg = notification.get("live_broadcast_begin_for_user");
                }
                // The session and foreground checks happen inside the called method, not here.
                showLiveBroadcastNotification(msg, acceptOrDecline);
            } else if (remoteMessage.getData().toString().contains("channel_sid")) {
                // msg is the map's printed form, used only for the substring tests below. The
                // fields themselves are read with get.
                String msg = remoteMessage.getData().toString();
                if (msg != null && SessionManager.getInstance(getApplicationContext()).isLoggedIn() && SessionManager.getInstance(getApplicationContext()).isNotificationsEnabled()) {
                    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                    activityManager.getRunningTasks(Integer.MAX_VALUE);

                    // Values are read from the map by key
                    String channel_sid = null, channel_title = null, adding_user = null, msgs = null;
                    try {
                        // These contains checks also search the whole printed map. A name found
                        // only inside a value makes get return null for that field.
                        if (msg.contains("channel_sid")) {
                            try {
                                channel_sid = notification.get("channel_sid");
                            } catch (ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }

                        if (msg.contains("channel_title")) {
                            try {
                                channel_title = notification.get("channel_title");
                            } catch (ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }

                        if (msg.contains("adding_user")) {
                            try {
                                adding_user = notification.get("adding_user");
                            } catch (ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }

                        // The text depends on whether an inviter is named. With adding_user "U"
                        // and channel_title "Team" it reads "U added you to Team Chat Group";
                        // without adding_user it reads "New Message on Team". A missing title
                        // prints as "null".
                        if (adding_user != null) {
                            msgs = adding_user + " added you to " + channel_title + " " + "Chat Group";
                        } else {
                            msgs = "New Message on " + channel_title;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    boolean isActivityFound = false;

                    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                    String packageName = getApplicationContext().getPackageName();
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                && appProcess.processName.equals(packageName)) {
                            isActivityFound = true;
                        }
                    }

                    if (isActivityFound) {

                        // An invite and a plain chat message differ in their extras: the invite
                        // carries the inviter name and puts the channel id under
                        // chat_room_channel_id_invite, while a plain message uses
                        // chat_room_channel_id.
                        if (adding_user != null) {
                            Intent i = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("chat_room_channel_inviter_name", adding_user);
                            bundle.putString("chat_room_channel_name", channel_title);
                            bundle.putString("chat_room_channel_msg", msgs);
                            bundle.putString("chat_room_channel_id_invite", channel_sid);
                            i.putExtras(bundle);
                            i.setAction("com.calvivex.SHOW_DIALOG");
                            i.setPackage(getPackageName());
                            sendBroadcast(i);
                        } else {
                            Intent i = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("chat_room_channel_id", channel_sid);
                            bundle.putString("chat_room_channel_name", channel_title);
                            bundle.putString("chat_room_channel_msg", msgs);
                            i.putExtras(bundle);
                            i.setAction("com.calvivex.SHOW_DIALOG");
                            i.setPackage(getPackageName());
                            sendBroadcast(i);
                        }

                    } else {

                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {


                            NotificationChannel notificationChannel = new NotificationChannel
                                    ("Calvivex_Channel_06", "Calvivex_Channel_06", NotificationManager.IMPORTANCE_HIGH);

                            notificationManager.createNotificationChannel(notificationChannel);
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            Bundle bundle = new Bundle();
                            // The bundle uses the same invite-or-message split as the foreground
                            // broadcast, so MainActivity sees the same keys either way.
                            if (adding_user != null) {
                                bundle.putString("chat_room_channel_inviter_name", adding_user);
                                bundle.putString("chat_room_channel_name", channel_title);
                                bundle.putString("chat_room_channel_msg", msgs);
                                bundle.putString("chat_room_channel_id_invite", channel_sid);
                            } else {
                                bundle.putString("chat_room_channel_id", channel_sid);
                                bundle.putString("chat_room_channel_name", channel_title);
                                bundle.putString("chat_room_channel_msg", msgs);
                            }
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            // The builder uses channel 06, which was created just above.
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "Calvivex_Channel_06");

                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            builder.setContentTitle(getResources().getString(R.string.app_name));
                            builder.setContentText(msgs);
                            builder.setContentIntent(resultPendingIntent);

                            // Posted under id 5, the same id the admin-only go-live branch uses.
                            notificationManager.notify(5, builder.build());

                        } else {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            Bundle bundle = new Bundle();
                            if (adding_user != null) {
                                bundle.putString("chat_room_channel_inviter_name", adding_user);
                                bundle.putString("chat_room_channel_name", channel_title);
                                bundle.putString("chat_room_channel_msg", msgs);
                                bundle.putString("chat_room_channel_id_invite", channel_sid);
                            } else {
                                bundle.putString("chat_room_channel_id", channel_sid);
                                bundle.putString("chat_room_channel_name", channel_title);
                                bundle.putString("chat_room_channel_msg", msgs);
                            }
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            // Below Android O this builder gets no big-text style. The inbox style
                            // set below is its only expanded layout.
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                            Uri soundUri1 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            builder.setContentTitle(getResources().getString(R.string.app_name));
                            builder.setContentText(msgs);
                            builder.setAutoCancel(true);
                            builder.setSound(soundUri1);
                            // The chat text joins the shared set, so chat lines appear in the same
                            // inbox list as task and go-live texts.
                            notificationMessages.add(msgs);

                            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                            inboxStyle.setBigContentTitle(getString(R.string.app_name));
                            int messageSize = notificationMessages.size();
                            updateBadgeCount(MyFireBaseMessage.this, messageSize == 0 ? 0 : messageSize);

                            for (CharSequence messages : notificationMessages) {
                                inboxStyle.addLine(messages);
                            }

                            builder.setContentIntent(resultPendingIntent);
                            builder.setStyle(inboxStyle);
                            Notification notification1 = builder.build();

                            notification1.flags |= Notification.FLAG_AUTO_CANCEL;

                            // Reposting under id 5 shows the inbox with all stored texts.
                            notificationManager.notify(5, notification1);

                        }
                    }

                }
            }
        }

    }

    /**
     * Handles live-broadcast accept/decline and begin messages. msg is a JSON string with
     * displayname, message, streamingURL and, for the admin case, AcceptOrDecline. When
     * isLiveBroadcastBeginForUser is true, acceptOrDecline is forced to true; otherwise the JSON
     * decides, and it is false when the key is missing. Like the other branches, it needs a
     * non-null msg and a logged-in session with notifications enabled, then either broadcasts in
     * the foreground or posts notification id 4 on channel 04.
     */
    public final void showLiveBroadcastNotification(String msg, boolean isLiveBroadcastBeginForUser) {
        if (msg != null && SessionManager.getInstance(getApplicationContext()).isLoggedIn() && SessionManager.getInstance(getApplicationContext()).isNotificationsEnabled()) {
            ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            activityManager.getRunningTasks(Integer.MAX_VALUE);
            String msgs = null, DisplayName = null, streamingURL = null;
            boolean acceptOrDecline = false;
            try {
                JSONObject object1 = new JSONObject(msg);
                if (object1.has("displayname")) {
                    DisplayName = object1.getString("displayname");
                }
                if (isLiveBroadcastBeginForUser) {
                    acceptOrDecline = true;
                } else {
                    if (object1.has("AcceptOrDecline")) {
                        // Fields are read in order inside one try block. If AcceptOrDecline is not
                        // a valid boolean, the exception also leaves message and streamingURL
                        // null, while displayname, already read, is kept.
                        acceptOrDecline = object1.getBoolean("AcceptOrDecline");
                    }
                }
                if (object1.has("message")) {
                    msgs = object1.getString("message");
                }
                if (object1.has("streamingURL")) {
                    streamingURL = object1.getString("streamingURL");
                    // Carriage returns and line feeds are removed anywhere in the value, while
                    // other whitespace is kept. For example, "abc\r\ndef" becomes "abcdef".
                    streamingURL = streamingURL.replaceAll("(\\r|\\n)", "");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            boolean isActivityFound = false;

            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            String packageName = getApplicationContext().getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    isActivityFound = true;
                }
            }

            if (isActivityFound) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // This extra is true whichever key started the message. Whether it is
                // accept/decline or begin is carried only by the AcceptOrDecline extra.
                bundle.putBoolean("live_broadcast_accept_or_decline_for_admin", true);
                bundle.putString("msg", msgs);
                bundle.putBoolean("AcceptOrDecline", acceptOrDecline);
                bundle.putString("DisplayName", DisplayName);
                bundle.putString("streamingURL", streamingURL);
                intent.putExtras(bundle);
                intent.setAction("com.calvivex.SHOW_DIALOG");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            } else {

                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


                // Channel 04 belongs to live-broadcast results, and they post under id 4.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {


                    NotificationChannel notificationChannel = new NotificationChannel
                            ("Calvivex_Channel_04", "Calvivex_Channel_04", NotificationManager.IMPORTANCE_HIGH);

                    notificationManager.createNotificationChannel(notificationChannel);


                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    Bundle bundle = new Bundle();
                    // The tap intent carries the same five extras as the foreground broadcast, so
                    // MainActivity gets the same data whether the app was open or not.
                    bundle.putBoolean("live_broadcast_accept_or_decline_for_admin", true);
                    bundle.putString("msg", msgs);
                    bundle.putBoolean("AcceptOrDecline", acceptOrDecline);
                    bundle.putString("DisplayName", DisplayName);
                    bundle.putString("streamingURL", streamingURL);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "Calvivex_Channel_04");

                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    // The title is the golive_request string resource and the text is the message
                    // field, which may be null if the JSON lacked it.
                    builder.setContentTitle(getApplicationContext().getResources().getString(R.string.golive_request));
                    builder.setContentText(msgs);
                    builder.setContentIntent(resultPendingIntent);

                    // A newer live-broadcast result replaces the older one because both use id 4.
                    notificationManager.notify(4, builder.build());

                } else {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("live_broadcast_accept_or_decline_for_admin", true);
                    bundle.putString("msg", msgs);
                    bundle.putBoolean("AcceptOrDecline", acceptOrDecline);
                    bundle.putString("DisplayName", DisplayName);
                    bundle.putString("streamingURL", streamingURL);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                    Uri soundUri1 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    builder.setContentTitle(getApplicationContext().getResources().getString(R.string.golive_request));
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.bigText(msgs);
                    builder.setStyle(style);
                    builder.setContentText(msgs);
                    builder.setAutoCancel(true);
                    builder.setSound(soundUri1);
                    // The message text is stored in the shared set used by all branches below
                    // Android O.
                    notificationMessages.add(msgs);

                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    inboxStyle.setBigContentTitle(getString(R.string.app_name));
                    int messageSize = notificationMessages.size();
                    // After the add above the set holds at least one entry, so messageSize is at
                    // least 1 here and the badge receives that size.
                    if (messageSize == 0) {
                        updateBadgeCount(MyFireBaseMessage.this, 0);
                    } else {
                        updateBadgeCount(MyFireBaseMessage.this, messageSize);
                    }


                    // Every stored text, from any message kind, is listed in the expanded view.
                    for (CharSequence messages : notificationMessages) {
                        inboxStyle.addLine(messages);
                    }

                    builder.setContentIntent(resultPendingIntent);
                    builder.setStyle(inboxStyle);
                    Notification notification = builder.build();

                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    // Posting under id 4 again replaces the previous live-broadcast notification
                    // with the updated inbox.
                    notificationManager.notify(4, notification);
                }
            }

        }
    }

    /**
     * Sends the badge count as an android.intent.action.BADGE_COUNT_UPDATE broadcast naming this
     * app's package and launcher activity class. No target package is set, so any receiver
     * registered for that action gets it. Every branch below Android O calls it with the current
     * size of notificationMessages.
     */
    public static void updateBadgeCount(Context context, int count) {
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        String launcherClassName = null;

        // Lists the launcher entry points on the device and keeps the first whose package equals
        // this app's, compared without regard to case. That activity's class name tells which icon
        // the count belongs to.
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(launchIntent, 0)) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                launcherClassName = resolveInfo.activityInfo.name;
                break;
            }
        }

        // An app with no launcher activity sends no broadcast at all.
        if (launcherClassName == null) {
            return;
        }

        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // The three extras hold the count and the package and class found above. The count is
        // passed as given, with no check for range.
        badgeIntent.putExtra("badge_count", count);
        badgeIntent.putExtra("badge_count_package_name", context.getPackageName());
        badgeIntent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(badgeIntent);

    }
}
