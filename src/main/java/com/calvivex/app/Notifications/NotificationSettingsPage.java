/*
 * Activity for the master notification switch and the per-channel notification list. onCreate
 * reads the saved enabled flag from SessionManager, sets the toggle, and registers or unregisters
 * the stored device token with the chat client held in ChatFragment.chatClientHolder. When the
 * network is reachable it runs FetchChannelsTask, which refills the shared channels list and
 * rebinds the RecyclerView. Flipping the toggle saves the flag, shows the loading dialog and
 * starts EnableNotificationsTask or DisableNotificationsTask together with the matching FCM call.
 * Each task reads its credentials from SessionManager and dismisses the loading dialog in
 * onPostExecute on the main thread.
 */
package com.calvivex.app.Notifications;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;
import com.calvivex.app.R;

import app.adapters.ChannelNotificationAdapter;
import app.chat.ChatFragment;
import app.chat.handlers.client.ChatClientHolder;
import app.model.ChannelItem;
import app.service.NetworkClient;
import app.service.SessionManager;
import app.media.util.MediaUtils;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsPage extends AppCompatActivity {
    /**
     * Static, so every instance shares one reference, which each onCreate replaces with the
     * current layout's back view.
     */
    public static ImageView backButton;
    public ChannelNotificationAdapter channelAdapter;
    public Context context;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ToggleButton notificationToggle;
    public RecyclerView channelList;
    /**
     * The adapter gets this same list object, and FetchChannelsTask clears and refills it on the
     * main thread in onPostExecute.
     */
    public ArrayList<ChannelItem> channels = new ArrayList<>();
    /**
     * Set once in onCreate and put in front of each channel's picture name when channel items are
     * built.
     */
    public String pictureBaseUrl;
    /**
     * deviceToken is filled from getAuthToken in onCreate, while the FCM calls and the disable
     * task read getDeviceToken from SessionManager instead.
     */
    public String userUuid, deviceToken;

    /**
     * Only chatClient is null-checked; if the static holder itself is null, the field access
     * throws and the catch below swallows it, so the call quietly does nothing.
     */
    public final void registerFcmToken() {
        try {
            ChatClient chatClient = ChatFragment.chatClientHolder.chatClient;
            if (chatClient != null) {
                // The listener does nothing on success, and onError passes straight to the
                // StatusListener default, so failures do not reach the UI.
                chatClient.registerFCMToken(SessionManager.getInstance(context).getDeviceToken(), new StatusListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        super.onError(errorInfo);

                    }
                });
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    public final void unregisterFcmToken() {
        try {
            // Here the holder is checked but not its chatClient; a null client throws
            // NullPointerException, which the catch absorbs.
            if (ChatFragment.chatClientHolder == null) return;
            ChatFragment.chatClientHolder.chatClient.unregisterFCMToken(SessionManager.getInstance(context).getDeviceToken(), new StatusListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_settings_page);
        // Must be set before any SessionManager.getInstance(context) or MediaUtils call below,
        // since they all take this field.
        context = this;
        // With an API base of B, the prefix becomes B/picture/.
        pictureBaseUrl = MediaUtils.getApiBaseUrl(context) + "/picture/";
        backButton =  findViewById(R.id.action_bar_back);
        notificationToggle = findViewById(R.id.notification_toggle);
        // The toggle's listener is attached only at the end of onCreate, so setting the checked
        // state here and in the branch below does not start any network task.
        notificationToggle.setChecked(SessionManager.getInstance(context).isNotificationsEnabled());

        channelList =  findViewById(R.id.channel_list);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark,
                R.color.blue, android.R.color.holo_blue_dark);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        channelList.setLayoutManager(linearLayoutManager);
        channelList.setItemAnimator(new DefaultItemAnimator());
        // Bound to the still-empty list; the first fetch later replaces this adapter with a new
        // one.
        channelAdapter = new ChannelNotificationAdapter(context, channels);
        channelList.setAdapter(channelAdapter);

        userUuid=SessionManager.getInstance(context).getUserUuid();
        deviceToken=SessionManager.getInstance(context).getAuthToken();
        String apiAccessTokenString = userUuid + ":" + deviceToken;
        String apiAccessToken = Base64.encodeToString(apiAccessTokenString.getBytes(), android.util.Base64.NO_WRAP);
        // Each time the page opens, the chat client's FCM registration is brought into line with
        // the saved preference, whatever it was before.
        if(!SessionManager.getInstance(context).isNotificationsEnabled()){
            notificationToggle.setChecked(false);
            unregisterFcmToken();
        } else {
            notificationToggle.setChecked(true);
            registerFcmToken();
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Offline, only the dialog is shown and no fetch starts, so the list stays empty until a
        // pull-to-refresh succeeds.
        if (!MediaUtils.isNetworkConnected(cm)) {
            MediaUtils.createMessageDialog(
                    getResources().getString(R.string.no_internet_access),
                    context).show();
        } else {
            // The swipe spinner is turned off at once because progress is shown by the MediaUtils
            // loading dialog instead.
            swipeRefreshLayout.setRefreshing(false);
            MediaUtils.showLoadingDialog(this);
            new FetchChannelsTask().execute();
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Connectivity is checked again at refresh time rather than reusing the result
                // from onCreate.
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (!MediaUtils.isNetworkConnected(cm)) {
                    MediaUtils.createMessageDialog(
                            getString(R.string.no_internet_access),
                            context).show();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    MediaUtils.showLoadingDialog(NotificationSettingsPage.this);
                    new FetchChannelsTask().execute();
                }
            }
        });

        notificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // When offline, only the dialog appears; the saved flag, the server registration
                // and the chat client registration all stay unchanged.
                if (!MediaUtils.isNetworkConnected(cm)) {
                    MediaUtils.createMessageDialog(
                            getString(R.string.no_internet_access),
                            context).show();
                } else {
                    if (isChecked) {
                        // The preference is saved before the request starts, so it holds the new
                        // value even if the server call then fails.
                        SessionManager.getInstance(context).setNotificationsEnabled(true);
                        MediaUtils.showLoadingDialog(NotificationSettingsPage.this);
                        // The server request and the chat client registration run independently,
                        // with no ordering between them and no shared result.
                        new EnableNotificationsTask().execute();
                        registerFcmToken();
                    } else {

                        SessionManager.getInstance(context).setNotificationsEnabled(false);
                        String token = SessionManager.getInstance(context).getDeviceToken();
                        MediaUtils.showLoadingDialog(NotificationSettingsPage.this);
                        new DisableNotificationsTask().execute();
                        unregisterFcmToken();
                    }
                }
            }
        });

    }

    /**
     * Loads the user's channels for the list, with the network call on the background thread and
     * all JSON parsing and UI updates in onPostExecute.
     */
    public class FetchChannelsTask extends AsyncTask<String, String, String> {
        public String result = null;
        public JSONObject response;

        public FetchChannelsTask() {

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... strings) {
            String username = SessionManager.getInstance(getApplicationContext()).getUsername();
            String password = SessionManager.getInstance(getApplicationContext()).getPassword();
            String userNode = SessionManager.getInstance(getApplicationContext()).getUserUuid();
            NetworkClient networkClient = new NetworkClient();
            // For a user id u1 this requests B/membershipTips?user=u1, where B is the API base.
            String url = MediaUtils.getApiBaseUrl(getApplicationContext()) + "/membershipTips?user=" + userNode;
            // A null result is handled in onPostExecute with the unable-to-get-channels toast.
            result = networkClient.getRequest(url, username, password);

            return result;
        }

        @Override
        public void onPostExecute(String result) {
            // Dismiss Progress Bar here
            MediaUtils.dismissLoading();
            if (!(result == null)) {
                try {
                    // Unparseable text shows the error toast and returns before the list is
                    // cleared, so the channels already shown stay in place.
                    response = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_get_channels), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!channels.isEmpty()) {
                    channels.clear();
                }
                try {
                    // Expects {"detail":{"total":n,"channels":[...]}}; a missing key throws into
                    // the outer catch, which only logs, because the loading dialog is already
                    // dismissed.
                    JSONObject channelResponse = response.getJSONObject("detail");
                    int total = channelResponse.getInt("total");
                    // A total of 0 skips the array completely and shows the
                    // subscribe-to-at-least-one-channel toast.
                    if (!(total == 0)) {
                        JSONArray chanllelField = channelResponse.getJSONArray("channels");
                        if (chanllelField != null) {
                            for (int i = 0; i < chanllelField.length(); i++) {
                                JSONObject channel = chanllelField.getJSONObject(i);
                                // name, description, uuid and channelPicture are required; if any
                                // is missing, getString throws and stops the whole loop, not just
                                // this entry.
                                String name = channel.getString("name");
                                String description = channel.getString("description");
                                String uuid = channel.getString("uuid");
                                String channelPicture = channel.getString("channelPicture");
                                // The calvivex, secret and private flags are optional and default
                                // to false when the key is absent.
                                boolean isVizsafChannel = false;
                                if (channel.has("calvivex")) {
                                    isVizsafChannel = channel.getBoolean("calvivex");
                                }
                                boolean isSecret = false;
                                if (channel.has("secret")) {
                                    isSecret = channel.getBoolean("secret");
                                }
                                boolean isPrivate = false;
                                if (channel.has("private")) {
                                    isPrivate = channel.getBoolean("private");
                                }
                                // "tips", when present, replaces the "calvivex" flag
                                boolean tips = isVizsafChannel;
                                if (channel.has("tips")){
                                    tips = channel.getBoolean("tips");

                                }

                                // Every listed channel counts as subscribed; notifications default
                                // to on, and a value that cannot be read as a boolean is logged
                                // and also leaves them on.
                                boolean isSubscribed = true;
                                boolean isNotificationActive = true;
                                try {
                                    if (channel.has("notifications")){
                                        isNotificationActive = channel.getBoolean("notifications");
                                    }
                                } catch (JSONException e){
                                    e.printStackTrace();
                                }

                                // A picture name p.png becomes B/picture/p.png; the fifth argument
                                // is always an empty string here.
                                ChannelItem channelItem = new ChannelItem(name, description, pictureBaseUrl+channelPicture, uuid, "", tips, isPrivate, isSecret, isSubscribed, isNotificationActive);
                                channels.add(channelItem);
                            }
                        }
                        // A new adapter is built on each successful fetch instead of notifying the
                        // old one of the changed data.
                        channelAdapter = new ChannelNotificationAdapter(context, channels);
                        channelList.setAdapter(channelAdapter);
                        MediaUtils.dismissLoading();
                    } else {
                        MediaUtils.dismissLoading();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.subscribe_channel_atleast_one), Toast.LENGTH_LONG).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else {
                MediaUtils.dismissLoading();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_get_channels), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Registers this device for push notifications with the server, sending the user id and the
     * stored FCM token as form fields.
     */
    public class EnableNotificationsTask extends AsyncTask<String, String, String> {
        public String result = null;

        public EnableNotificationsTask() {

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... strings) {
            String username = SessionManager.getInstance(getApplicationContext()).getUsername();
            String password = SessionManager.getInstance(getApplicationContext()).getPassword();
            String useruuid = SessionManager.getInstance(getApplicationContext()).getUserUuid();
            String devicetoken = SessionManager.getInstance(getApplicationContext()).getDeviceToken();
            // If SessionManager has no token yet, one is taken from FirebaseInstanceId, stored,
            // and then read back so the form gets the value that was saved.
            if (devicetoken == null) {
                devicetoken = FirebaseInstanceId.getInstance().getToken();
                SessionManager.getInstance(getApplicationContext()).setDeviceToken(devicetoken);
                SessionManager.getInstance(getApplicationContext()).setDeviceToken(devicetoken);
                devicetoken = SessionManager.getInstance(getApplicationContext()).getDeviceToken();
            }

            try {
                // Form fields: useruuid carries the value of getUserUuid(), devicetoken the token,
                // and devicetype is always "android".
                ArrayList params = new ArrayList();
                params.add(new BasicNameValuePair("useruuid", useruuid));
                params.add(new BasicNameValuePair("devicetoken", devicetoken));
                params.add(new BasicNameValuePair("devicetype", "android"));
                NetworkClient networkClient = new NetworkClient();
                String url = MediaUtils.getApiBaseUrl(getApplicationContext()) + "/notification/register";
                result = networkClient.postFormRequest(url, username, password, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {

            MediaUtils.dismissLoading();
            try {
                if (!(result == null)) {
                    JSONObject response = new JSONObject(result);
                    // httpCode is read but not used to choose anything; if httpCode or message is
                    // missing, the exception skips the toast.
                    int httpcode = response.getInt("httpCode");
                    String message = response.getString("message");
                    // Shows the server's message whatever the code is, so the user sees failure
                    // text as well as success text.
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the server-side registration by sending the stored FCM token as a query parameter on
     * the same register path.
     */
    public class DisableNotificationsTask extends AsyncTask<String, String, String> {
        public String result = null;

        public DisableNotificationsTask() {

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... strings) {
            // Credentials come through the activity context, while the other tasks use
            // getApplicationContext; both reach the same SessionManager.getInstance.
            String username = SessionManager.getInstance(context).getUsername();
            String password = SessionManager.getInstance(context).getPassword();
            String devicetoken = SessionManager.getInstance(context).getDeviceToken();
            NetworkClient networkClient = new NetworkClient();
            // With a stored token t this calls B/notification/register?devicetoken=t, where B is
            // the API base.
            String url = MediaUtils.getApiBaseUrl(context) + "/notification/register?devicetoken=" + devicetoken;
            result = networkClient.getRequest(url, username, password);
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // The dialog is dismissed first, so it closes even when the parsing below throws.
                MediaUtils.dismissLoading();
                if (!(result == null)) {
                    JSONObject response = new JSONObject(result);
                    int httpCode = response.getInt("httpCode");
                    String message = response.getString("message");
                    // Both branches show the same toast with the server's message, so the result
                    // on screen does not depend on httpCode.
                    if (httpCode == 200) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
