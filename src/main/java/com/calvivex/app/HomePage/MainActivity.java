/*
 * Hosts the home screen. Each tab-bar child maps by index to a TAB_ number, and selectTab swaps
 * that tab's fragment into frame_container. Reports first fetches a chat token, and Go Live first
 * checks permissions. Launch intents (onCreate, onNewIntent) and SHOW_DIALOG broadcasts run
 * through the same receivers. These turn notice extras into dialogs, or open a report at once, and
 * leave the chosen incident, channel or stream in static fields. UPDATE_OUTBOX refreshes the
 * settings tab's outbox count. Receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.calvivex.app.HomePage;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calvivex.app.BackgroundBatchedUpdates.ForegroundService;
import com.calvivex.app.BackgroundBatchedUpdates.LocationUpdatesBroadcastReceiver;
import com.calvivex.app.Channels.NewDemoChannelPage;
import com.calvivex.app.LiveCameraMethods.CameraLiveScreen;
import com.calvivex.app.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import app.adapters.CameraAdapter;
import app.chat.ActivityToastRunnable;
import app.chat.AppConstants;
import app.chat.PermissionFragment;
import app.chat.ActivityToastRunnable2;
import app.chat.AlertDialogCheckRunnable;
import app.chat.ConnectivityCheckRunnable;
import app.chat.IncidentListAdapter;
import app.chat.OpenReportDetailsListener;
import app.chat.PendingReportOpenListener;
import app.chat.QrStatusFragment;
import app.chat.ItemListTypeToken;
import app.chat.MainDialogClickListener;
import app.chat.LocationMapFragment;
import app.chat.LogoutConfirmListener;
import app.chat.MainDialogClickListener2;
import app.chat.MapHostFragment;
import app.chat.ReportFragment;
import app.chat.MainExitDialogListener;
import app.chat.NavigateToFragmentRunnable;
import app.chat.NavigateToNotesRunnable;
import app.chat.OpenMessagesListener;
import app.chat.PermissionsClickListener;
import app.chat.RequestErrorToastRunnable;
import app.chat.SettingsFragment;
import app.chat.UiThreadClickListener;
import app.chat.UnableRequestToast;
import app.chat.WebViewFragment;
import app.fragments.GeofenceFragment;
import app.chat.handlers.SharedStringHolder;
import app.media.util.MediaUtils;
import app.outbox.OutboxItem;
import app.service.NetworkClient;
import app.service.SessionManager;

/**
 * The home screen: the tab fragments take turns in frame_container. It shows the notices the app
 * broadcasts while it is open (SHOW_DIALOG) and keeps the outbox count current (UPDATE_OUTBOX).
 */
public class MainActivity extends AppCompatActivity implements SettingsFragment.GeofenceNavigator, CameraAdapter.CameraActionListener {
    /** the incident whose details DemoReportDetails opens */
    public static String selectedIncidentId;
    /** the chat channel MessageListPage opens */
    public static String selectedChannelSid;

    // Home screen.
    public static final int TAB_REPORTS = 0;
    /**
     * Tab numbers double as child indexes in tab_bar: onCreate wires child i to selectTab(i), and
     * highlight marks child i.
     */
    public static final int TAB_GO_LIVE = 1;
    public static final int TAB_SCAN = 2;
    public static final int TAB_STATUS = 3;
    public static final int TAB_WEB = 4;
    public static final int TAB_SETTINGS = 5;
    /**
     * Only this app's broadcasts are meant here: from Android 13 the receivers are registered as
     * not exported.
     */
    public static final String SHOW_DIALOG = "com.calvivex.SHOW_DIALOG";
    public static final String UPDATE_OUTBOX = "com.calvivex.UPDATE_OUTBOX";
    /**
     * onRequestPermissionsResult ignores results under any other request code.
     */
    public static final int CAMERA_PERMISSIONS_REQUEST = 104;
    /**
     * On Android 13 and later the two storage entries are skipped, both when checking and when
     * reading results, through isUnneededStorage.
     */
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** the stream PlayerActivity plays */
    public static String STREAM_URL;
    /** the incident of a note notice, opened from its dialog */
    public static String pendingReportId;
    /** the channel of a chat notice while its dialog is open */
    public static String pendingChat;
    public static String pendingSelection;
    public static String pendingAction;
    public static String lastState;

    public Context context;
    public FragmentManager fragmentManager;
    public View mainLayout;
    /**
     * True from onStop until the next onStart.
     */
    public boolean isStopped;
    /** the notice dialog shown last */
    public AlertDialog alertDialog;
    public Dialog pickImageDialog;
    /** the image-source dialog whose choice handleDialogSelection gets */
    public Dialog dialog;
    /**
     * The dialog shown when a camera permission is missing; its OK button goes to
     * PermissionsClickListener.
     */
    public Dialog permissionDialog;
    private ViewGroup tabBar;
    /**
     * Kept as fields so onDestroy can unregister the same instances, and so openFrom can call them
     * directly with a launch intent.
     */
    private final ReportReceiver reportReceiver = new ReportReceiver();
    private final MessageReceiver messageReceiver = new MessageReceiver();
    private final OutboxLoader outboxLoader = new OutboxLoader();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        fragmentManager = getSupportFragmentManager();
        mainLayout = findViewById(R.id.main_layout);
        tabBar = findViewById(R.id.tab_bar);
        // The lambda captures the final copy tab, so each child selects its own index rather than
        // the loop's last value.
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            final int tab = i;
            tabBar.getChildAt(i).setOnClickListener(view -> selectTab(tab));
        }
        // Three receivers share SHOW_DIALOG. Each returns early when its own extras are absent, so
        // a broadcast reaches only the receiver it is meant for.
        register(reportReceiver, SHOW_DIALOG);
        register(messageReceiver, SHOW_DIALOG);
        register(goLiveReceiver, SHOW_DIALOG);
        register(outboxLoader, UPDATE_OUTBOX);
        // The first tab opens unless the intent asks for another screen (GoTo).
        if (savedInstanceState == null && getIntent().getStringExtra("GoTo") == null) {
            selectTab(TAB_REPORTS);
        }
        // Lets a notification or map intent that started the activity open its dialog or screen
        // right away.
        openFrom(getIntent());
        requestBackgroundLocation();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it rather than the one that created
        // the activity.
        setIntent(intent);
        openFrom(intent);
    }

    /** What the intent asks for: a tab (GoTo), or a notice tapped in the tray (its dialog). */
    private void openFrom(Intent intent) {
        // GoTo=PassPage opens the status tab and GoTo=Map opens the map (openMap). Any other GoTo
        // value skips the first tab in onCreate and leaves frame_container empty.
        if ("PassPage".equals(intent.getStringExtra("GoTo"))) {
            selectTab(TAB_STATUS);
        }
        // Each receiver ignores an intent without its extras, so a plain launch intent passes
        // through all four without effect.
        reportReceiver.onReceive(this, intent);
        messageReceiver.onReceive(this, intent);
        openMap(intent);
        goLiveReceiver.onReceive(this, intent);
    }

    private void register(BroadcastReceiver receiver, String action) {
        // Android 13 added the export flag for receivers registered at runtime; earlier versions
        // use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        isStopped = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Each receiver registered in onCreate is unregistered here, one for one.
        unregisterReceiver(reportReceiver);
        unregisterReceiver(messageReceiver);
        unregisterReceiver(goLiveReceiver);
        unregisterReceiver(outboxLoader);
        super.onDestroy();
    }

    /** Shows the tab's fragment in frame_container; a tab whose fragment isn't part of the app yet, or is shown already, stays as it is. */
    public void selectTab(int tab) {
        Fragment fragment;
        switch (tab) {
            case TAB_REPORTS:
                // The chat list opens once the chat access token is fetched (NavigateToFragmentRunnable).
                highlight(tab);
                new ReportsTask().execute();
                return;
            // Go Live checks permissions first, then openCamera highlights the tab and runs
            // GoLiveTask.
            case TAB_GO_LIVE:
                askCameraPermissions();
                return;
            case TAB_WEB:
                // The community's own site: WebViewFragment prefixes the host with https://.
                WebViewFragment.url = Uri.parse(MediaUtils.getApiBaseUrl(this)).getAuthority();
                fragment = new WebViewFragment();
                break;
            case TAB_SCAN: fragment = new IncidentListAdapter(); break;
            case TAB_STATUS: fragment = new QrStatusFragment(); break;
            case TAB_SETTINGS:
                fragment = new SettingsFragment();
                break;
            case TAB_MAP: fragment = new MapHostFragment(); break;
            case TAB_LOCATION: fragment = new LocationMapFragment(); break;
            case TAB_NEW_REPORT: fragment = new ReportFragment(); break;
            // A number with no case is ignored.
            default:
                return;
        }
        // Selecting the tab already shown does nothing, so its fragment is not rebuilt. Reports
        // and Go Live return above and always rerun.
        if (fragment.getClass().isInstance(fragmentManager.findFragmentById(R.id.frame_container))) {
            return;
        }
        highlight(tab);
        // Popping inclusively from null clears the whole back stack, including a geofence screen
        // from openGeofences, before the swap. Back on a tab then reaches the exit dialog.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    private void highlight(int tab) {
        // Exactly one child is marked. A tab number past the last child, such as one of the higher
        // TAB_ numbers on a shorter bar, leaves none marked.
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setSelected(i == tab);
        }
    }

    @Override
    public void openGeofences() {
        // Unlike tab switches, this goes on the back stack, so back returns to the previous
        // screen.
        fragmentManager.beginTransaction().replace(R.id.frame_container, new GeofenceFragment())
                .addToBackStack(null).commit();
    }

    /** A camera row's map button: the live view of the IP camera at its control URL. */
    @Override
    public void onCameraSelected(String cameraUUM, String cameraPass) {
        // The URI given to the live screen is the row's first argument, parsed as is.
        startActivity(new Intent(this, CameraLiveScreen.class).setData(Uri.parse(cameraUUM)));
    }

    /** The image-source choice (IMAGE_SOURCES): the photo and video report opens, its channels first. */
    public void handleDialogSelection(int option) {
        // option indexes IMAGE_SOURCES: 0 photo, 1 video, 2 library. Any other value throws
        // ArrayIndexOutOfBoundsException.
        AppConstants.captureSource = IMAGE_SOURCES[option];
        startActivity(new Intent(this, NewDemoChannelPage.class));
    }

    /** The camera needs the camera, microphone and storage permissions: asks for them first when one is missing. */
    private void askCameraPermissions() {
        // Stops at the first missing permission and shows one dialog. The camera opens only when
        // every needed permission is already granted.
        for (String permission : CAMERA_PERMISSIONS) {
            if (!isUnneededStorage(permission)
                    && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionDialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.home_camera_permissions)
                        .setPositiveButton(R.string.okTxt, new PermissionsClickListener(this))
                        .create();
                permissionDialog.show();
                return;
            }
        }
        openCamera();
    }

    /** Legacy storage permissions are never granted on Android 13 and later, and the camera does without them there. */
    private static boolean isUnneededStorage(String permission) {
        // For example, READ_EXTERNAL_STORAGE on Android 13 gives true. CAMERA and RECORD_AUDIO
        // always give false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permission.endsWith("_EXTERNAL_STORAGE");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSIONS_REQUEST) {
            return;
        }
        // On Android 13, results denied, denied for READ and WRITE_EXTERNAL_STORAGE are passed
        // over; a denied CAMERA or RECORD_AUDIO shows the toast and stops. A denial with no
        // matching permission entry counts as a real denial.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !(i < permissions.length && isUnneededStorage(permissions[i]))) {
                Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();
                return;
            }
        }
        openCamera();
    }

    /** Opens the camera: the Go Live tab. */
    public void openCamera() {
        highlight(TAB_GO_LIVE);
        new GoLiveTask().execute();
    }

    @Override
    public void onBackPressed() {
        // Back first undoes added screens such as geofences; only with an empty back stack does it
        // ask whether to exit.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.home_exit)
                .setPositiveButton(R.string.home_yes, new MainExitDialogListener(this))
                .setNegativeButton(R.string.home_no, null)
                .show();
    }

    private void showNotice(AlertDialog.Builder builder) {
        // Each notice replaces the field, so it holds the most recent dialog.
        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogCallback());
        alertDialog.show();
    }

    /** A value the home screen's dialogs read. */
    public static class DialogState {
        public static int value;
    }

    /** Report notices: an assignment to an incident, or a note on one. */
    public class ReportReceiver extends BroadcastReceiver {
        public final MainActivity mainActivity = MainActivity.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            String assigned = intent.getStringExtra("incident_uuid_from_user_assignment_notification");
            String noted = intent.getStringExtra("incident_uuid_from_dialog");
            // An intent without either extra is not a report notice.
            if (assigned == null && noted == null) {
                return;
            }
            // If both extras are present, the assignment wins. An assignment sets
            // selectedIncidentId, a note sets pendingReportId, and the matching open listener is
            // chosen to read it.
            if (assigned != null) {
                selectedIncidentId = assigned;
            } else {
                pendingReportId = noted;
            }
            DialogInterface.OnClickListener open = assigned != null ? new OpenReportDetailsListener(this)
                    : new PendingReportOpenListener(this);
            // A tapped notification carries the id only: it opens the report's details at once.
            if (!intent.hasExtra("msg")) {
                open.onClick(null, DialogInterface.BUTTON_POSITIVE);
                return;
            }
            showNotice(new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.app_name)
                    .setMessage(intent.getStringExtra("msg"))
                    .setPositiveButton(R.string.home_open, open)
                    .setNegativeButton(R.string.home_close, new MainDialogClickListener(mainActivity)));
        }
    }

    /** Chat notices: a new message, or an invitation to a channel. */
    public class MessageReceiver extends BroadcastReceiver {
        public final MainActivity activity = MainActivity.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A message channel id is preferred over an invitation id. Either way the id goes to
            // both selectedChannelSid and pendingChat before the dialog shows.
            String channel = intent.getStringExtra("chat_room_channel_id");
            if (channel == null) {
                channel = intent.getStringExtra("chat_room_channel_id_invite");
            }
            if (channel == null) {
                return;
            }
            selectedChannelSid = channel;
            pendingChat = channel;
            showNotice(new AlertDialog.Builder(activity)
                    .setTitle(intent.getStringExtra("chat_room_channel_name"))
                    .setMessage(intent.getStringExtra("chat_room_channel_msg"))
                    .setPositiveButton(R.string.home_open, new OpenMessagesListener(this))
                    .setNegativeButton(R.string.home_close, new UiThreadClickListener(this)));
        }
    }

    /** Clears the loading indicator once a notice dialog shows. */
    public class DialogCallback implements DialogInterface.OnShowListener {
        public final MainActivity mainActivity = MainActivity.this;

        @Override
        public void onShow(DialogInterface shown) {
            runOnUiThread(new AlertDialogCheckRunnable(this));
        }
    }

    /** Reloads the outbox when it changed and shows its count on the settings tab. */
    public class OutboxLoader extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Gson returns null for null or empty JSON, which is shown as a count of 0.
            List<OutboxItem> items = new Gson().fromJson(SessionManager.getInstance(context).getOutboxJson(),
                    new ItemListTypeToken(this).getType());
            Fragment shown = fragmentManager.findFragmentById(R.id.frame_container);
            // Updates only a visible settings tab that has its view; otherwise the broadcast
            // changes nothing on screen.
            if (shown instanceof SettingsFragment && shown.getView() != null) {
                ((SettingsFragment) shown).outboxCountView.setText(String.valueOf(items == null ? 0 : items.size()));
            }
        }
    }

    /** Opens the reports tab once the chat access token is known. */
    public class ReportsTask extends ApiRequestTask {
        @Override
        protected String doInBackground(String... unused) {
            // The path is fixed, so arguments passed to execute are ignored.
            return super.doInBackground("/chataccess?type=android");
        }

        @Override
        protected void onPostExecute(String reply) {
            // The superclass has already dismissed the loading indicator and shown a toast for a
            // null reply.
            super.onPostExecute(reply);
            if (reply == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(reply);
                // Expects a shape like {"httpCode":200,"detail":{"accesstoken":"..."}}. Any other
                // code shows the request error, and a missing key throws into the catch below.
                if (json.getInt("httpCode") != 200) {
                    runOnUiThread(new RequestErrorToastRunnable(this));
                    return;
                }
                // The token is stored before the navigation runnable is posted.
                SharedStringHolder.value = json.getJSONObject("detail").getString("accesstoken");
                runOnUiThread(new NavigateToFragmentRunnable(this));
            } catch (JSONException e) {
                runOnUiThread(new ActivityToastRunnable2(this));
            }
        }
    }

    /** Opens the Go Live tab behind the loading indicator. */
    public class GoLiveTask extends AsyncTask<Void, Void, Void> {
        public final MainActivity mainActivity = MainActivity.this;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the no-op background step, so this runnable always
            // comes before dismissLoading and navigation.
            runOnUiThread(new ConnectivityCheckRunnable(this));
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // No background work: the task exists only to order the steps around a pass through
            // the executor.
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            MediaUtils.dismissLoading();
            runOnUiThread(new NavigateToNotesRunnable(this));
        }
    }

    /** A GET of the app's server (params[0]: the path below the API base) behind the loading indicator. */
    public class ApiRequestTask extends AsyncTask<String, Void, String> {
        public final MainActivity mainActivity = MainActivity.this;

        @Override
        protected void onPreExecute() {
            runOnUiThread(new ActivityToastRunnable(this));
        }

        @Override
        protected String doInBackground(String... path) {
            SessionManager session = SessionManager.getInstance(mainActivity);
            // The credentials come from the session for every request. A null result is how
            // failure reaches onPostExecute.
            return new NetworkClient().getRequest(MediaUtils.getApiBaseUrl(mainActivity) + path[0],
                    session.getUsername(), session.getPassword());
        }

        @Override
        protected void onPostExecute(String reply) {
            // Dismissed for every reply, before any subclass looks at the result.
            MediaUtils.dismissLoading();
            if (reply == null) {
                runOnUiThread(new UnableRequestToast(this));
            }
        }
    }

    // Location: the device's position in batches while the app runs.

    /** GoTo=Map (a feed item's map button): the incident map, centred on feed_latitude, feed_longitude. */
    private void openMap(Intent intent) {
        // The map fragment gets all the intent's extras as arguments. It is not added to the back
        // stack and no tab is highlighted.
        if ("Map".equals(intent.getStringExtra("GoTo"))) {
            PermissionFragment map = new PermissionFragment();
            map.setArguments(intent.getExtras());
            fragmentManager.beginTransaction().replace(R.id.frame_container, map).commit();
        }
    }

    /**
     * Marks the location broadcast sent by the PendingIntent below, for
     * LocationUpdatesBroadcastReceiver.
     */
    public static final String PROCESS_UPDATES = "com.calvivex.app.BackgroundBatchedUpdates.action.PROCESS_UPDATES";

    /**
     * With location allowed: keeps the app in the foreground (ForegroundService) and asks Play
     * services for batched updates, which LocationUpdatesBroadcastReceiver stores as they arrive.
     */
    public void requestBackgroundLocation() {
        // Without fine location permission nothing starts, and the permission is not requested
        // here.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // ContextCompat calls startForegroundService on Android 8 and later, and startService
        // before.
        ContextCompat.startForegroundService(this, new Intent(this, ForegroundService.class)
                .putExtra("inputExtra", getString(R.string.location_updates_running)));
        // The client is built once and kept in AppConstants; later calls, such as from a new
        // MainActivity, only connect it again.
        if (AppConstants.apiClient == null) {
            AppConstants.apiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addConnectionCallbacks(new LocationUpdatesRequester()).addApi(LocationServices.API).build();
        }
        AppConstants.apiClient.connect();
    }

    /** Once Play services is connected: updates every minute, delivered at most every five. */
    public class LocationUpdatesRequester implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle bundle) {
            // 60000 ms asks for a fix each minute, and 300000 ms lets up to five minutes of fixes
            // arrive in one batch.
            LocationRequest request = new LocationRequest().setInterval(60000).setMaxWaitTime(300000);
            Intent updates = new Intent(getApplicationContext(), LocationUpdatesBroadcastReceiver.class).setAction(PROCESS_UPDATES);
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(AppConstants.apiClient, request,
                        PendingIntent.getBroadcast(getApplicationContext(), 0, updates,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
                // Recorded only after the request went through. A SecurityException, for example
                // from a permission revoked since the check, is logged and leaves the flag unset.
                MediaUtils.setLocationUpdatesRequested(getApplicationContext(), true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }
    }

    // push
    private final GoLiveReceiver goLiveReceiver = new GoLiveReceiver();

    /**
     * Go-live notices: a request to go live (to the admin alone, or to user groups), whose dialog
     * opens the Go Live tab; an answer to one or a broadcast that began, whose stream goes to STREAM_URL.
     */
    public class GoLiveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every go-live notice shares this title and Close button; the branches below add the
            // message and the positive button.
            AlertDialog.Builder notice = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.golive_request)
                    .setNegativeButton(R.string.home_close, new MainDialogClickListener(MainActivity.this));
            // Checked in this order: admin-only request, group request, then accept or decline. An
            // intent matching none is not a go-live notice.
            if (intent.hasExtra("request_live_broadcasting_notification_to_only_admin")) {
                notice.setMessage(intent.getStringExtra("message"));
            } else if (intent.hasExtra("request_live_broadcasting_notification")) {
                notice.setMessage(getString(R.string.push_golive_request_from, intent.getStringExtra("DisplayName")));
            } else if (intent.getBooleanExtra("live_broadcast_accept_or_decline_for_admin", false)) {
                // Open plays the broadcast (PlayerActivity on STREAM_URL).
                STREAM_URL = intent.getStringExtra("streamingURL");
                showNotice(notice.setMessage(intent.getStringExtra("msg"))
                        .setPositiveButton(R.string.home_open, new app.chat.PlayerLaunchClickListener(MainActivity.this)));
                return;
            } else {
                return;
            }
            // Both request kinds end with a Go Live button that goes through selectTab, and so
            // through the permission check.
            showNotice(notice.setPositiveButton(R.string.tab_go_live, (dialog, which) -> selectTab(TAB_GO_LIVE)));
        }
    }

    // Entries: the map feed, the location map and the new-report tab (ReportFragment, whose photo and
    // video button opens the image-source dialog below).
    public static final int TAB_MAP = 6;
    public static final int TAB_LOCATION = 7;
    public static final int TAB_NEW_REPORT = 8;
    /** The photo and video report's sources (AppConstants.captureSource), in the image-source dialog's order. */
    private static final String[] IMAGE_SOURCES = {"Take Photo", "Take Video", "Choose from Library"};

    /** The image-source dialog (dialog): a source goes to handleDialogSelection; Cancel clears what was pending. */
    public void showImageSourceDialog() {
        View sources = getLayoutInflater().inflate(R.layout.image_source_dialog, null);
        // The field is assigned before the click listeners are set; the lambdas read it when
        // clicked, to dismiss this dialog.
        dialog = new AlertDialog.Builder(this).setView(sources)
                .setNegativeButton(R.string.cancel, LogoutConfirmListener.INSTANCE).create();
        sources.findViewById(R.id.image_source_photo).setOnClickListener(view -> {
            dialog.dismiss();
            handleDialogSelection(0);
        });
        sources.findViewById(R.id.image_source_video).setOnClickListener(view -> {
            dialog.dismiss();
            handleDialogSelection(1);
        });
        sources.findViewById(R.id.image_source_library).setOnClickListener(new MainDialogClickListener2(this));
        dialog.show();
    }
}
