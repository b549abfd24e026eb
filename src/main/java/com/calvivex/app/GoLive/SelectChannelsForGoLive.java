/*
 * Shows the signed-in user's channels in a one-group expandable list and starts a live broadcast
 * to the channels the user has picked. onCreate checks the network and runs ChannelsFetchTask,
 * which parses the server reply into the header list and child map that feed ChannelListAdapter3.
 * The adapter is also given listAll, which startGoLive reads as the selection. When the permission
 * request with code 104 succeeds, startGoLive joins the picked channel ids and runs
 * GoLiveRequestTask. On an httpCode of 200, that task chains into StartStreamTask, which fetches a
 * stream URL and opens MainActivityGLES. Each task shows the shared loading dialog before it runs
 * and dismisses it when it finishes.
 */
package com.calvivex.app.GoLive;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.LarixBroadCast.MainActivityGLES;
import com.calvivex.app.R;

import app.adapters.ChannelListAdapter3;
import app.util.UrlBuilder;
import app.golive.ChannelClickListener;
import app.golive.CloseClickListener;
import app.golive.PermissionClickListener;
import app.media.util.MediaUtils;
import app.model.AlwaysValidValidator;
import app.model.ChannelItem;
import app.model.Validator;
import app.service.NetworkClient;
import app.service.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectChannelsForGoLive extends AppCompatActivity {
    public ExpandableListView lv;
    public ChannelListAdapter3 adapter;
    /**
     * Holds an AlwaysValidValidator header labelled with the channels string, followed by every
     * parsed channel. It is cleared and refilled on each successful fetch.
     */
    public final ArrayList<Validator> grouped_items = new ArrayList<>();
    /**
     * Handed to the adapter, and read by startGoLive as the chosen channels. An empty list makes
     * startGoLive show the select-a-channel dialog instead of going live.
     */
    public final ArrayList<ChannelItem> listAll = new ArrayList<>();
    /**
     * Replaced by each fetch that reports a nonzero total. It holds one header, and listDataChild
     * maps that header to the list of parsed channels.
     */
    public List<String> listDataHeader;
    public HashMap<String, List<ChannelItem>> listDataChild;
    /**
     * note comes from the "Note" intent extra and is sent as the broadcast message.
     * selected_channel_id is the comma-joined id string built by startGoLive.
     */
    public String note, selected_channel_id;
    public SelectChannelsForGoLive activity;
    /**
     * Base API URL plus "/picture/". It is set in onCreate before the fetch task starts and is
     * prefixed to each channel's picture name.
     */
    public String channelListPictureUrl1;


    public class ChannelsFetchTask extends AsyncTask<String, Void, String> {

        public String responseServer = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MediaUtils.showLoadingDialog(SelectChannelsForGoLive.this);
        }

        @Override
        protected String doInBackground(String... uri) {

            // The username and password values from SessionManager are passed as the two
            // credential arguments of getRequest. The user uuid becomes the value of the "user"
            // query parameter.
            String authToken = SessionManager.getInstance(SelectChannelsForGoLive.this.getApplicationContext()).getUsername();
            String key = SessionManager.getInstance(SelectChannelsForGoLive.this.getApplicationContext()).getPassword();
            String useruuid = SessionManager.getInstance(SelectChannelsForGoLive.this.getApplicationContext()).getUserUuid();
            NetworkClient networkClient = new NetworkClient();
            responseServer = networkClient.getRequest(UrlBuilder.concat(MediaUtils.getApiBaseUrl(SelectChannelsForGoLive.this.getApplicationContext()), "/membershipTips?user=", useruuid), authToken, key);

            return responseServer;
        }

        public JSONObject response;

        @Override
        protected void onPostExecute(String result) {
            // A null reply shows the unable-to-get-channels toast. A reply that is not valid JSON
            // shows the same toast and leaves the lists untouched.
            if (responseServer != null) {
                try {
                    response = new JSONObject(responseServer);
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(MediaUtils::dismissLoading);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_get_channels), Toast.LENGTH_LONG).show();
                    return;
                }
                // The old entries are cleared only after the reply has parsed as JSON, so a bad
                // reply keeps the previous selection and grouped items.
                if (!grouped_items.isEmpty()) {
                    grouped_items.clear();
                }
                if (!listAll.isEmpty()) {
                    listAll.clear();
                }
                try {
                    JSONObject detail = response.getJSONObject("detail");
                    int total = detail.getInt("total");
                    // With a total of 0, no adapter is built and the subscribe-to-a-channel toast
                    // is shown. A missing "detail" or "total" key falls to the catch below, which
                    // only dismisses the loading dialog.
                    if (total != 0) {
                        JSONArray channels = detail.getJSONArray("channels");
                        listDataHeader = new ArrayList<String>();
                        final ArrayList<ChannelItem> channellists = new ArrayList<ChannelItem>();
                        listDataChild = new HashMap<String, List<ChannelItem>>();
                        listDataHeader.add(getString(R.string.channels));
                        for (int i = 0; i < channels.length(); i++) {
                            JSONObject jsobject = channels.getJSONObject(i);
                            String name = jsobject.getString("name");
                            String description = jsobject.getString("description");
                            String uuid = jsobject.getString("uuid");
                            String channelPicture = jsobject.getString("channelPicture");
                            boolean isCalvivex, isPrivate, isSecret, isTips, isNotification;
                            // Missing "calvivex", "secret" and "private" keys each default to
                            // false.
                            isCalvivex = jsobject.has("calvivex") ? jsobject.getBoolean("calvivex") : false;
                            isSecret = jsobject.has("secret") ? jsobject.getBoolean("secret") : false;
                            isPrivate = jsobject.has("private") ? jsobject.getBoolean("private") : false;
                            // when present, "tips" replaces the "calvivex" flag passed to the item
                            isTips = jsobject.has("tips") ? jsobject.getBoolean("tips") : isCalvivex;

                            // A missing "notifications" key gives true. A present value that
                            // getBoolean cannot read as a boolean is caught here and also gives
                            // true, so one odd value does not abort the whole list.
                            try {

                                isNotification = jsobject.has("notifications") ? jsobject.getBoolean("notifications") : true;

                            } catch (JSONException e) {
                                isNotification = true;
                                e.printStackTrace();
                            }
                            // The picture URL is the prefix joined directly to the channel's
                            // picture name. For example, "p1.jpg" becomes base +
                            // "/picture/p1.jpg". The empty string and true fill the fifth and
                            // ninth constructor slots.
                            channellists.add(new ChannelItem(name, description, channelListPictureUrl1 + channelPicture, uuid, "", isTips, isPrivate, isSecret, true, isNotification));
                            // Every pass puts the same list under the same header key, so the map
                            // ends with at most one entry. The entry is only present when the
                            // array had at least one channel.
                            listDataChild.put(getString(R.string.channels), channellists);
                        }

                        if (!channellists.isEmpty()) {
                            grouped_items.add(new AlwaysValidValidator(getString(R.string.channels)));
                            grouped_items.addAll(channellists);
                        }

                        runOnUiThread(MediaUtils::dismissLoading);
                        // The adapter gets a fresh header list and child map, but the same listAll
                        // instance, which is cleared above. Any selection from an earlier fetch is
                        // therefore gone.
                        adapter = new ChannelListAdapter3(activity, listDataHeader, listDataChild, listAll);
                        lv.setAdapter(adapter);

                        // A nonzero total paired with an empty channels array leaves the map
                        // empty. Then no group is expanded, and the toast below asks the user to
                        // subscribe.
                        if (listDataHeader.size() > 0 && listDataChild.size() > 0) {
                            lv.expandGroup(0);
                        }

                        if (listDataChild.size() == 0) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.subscribe_channel_atleast_one), Toast.LENGTH_LONG).show();

                        }
                    } else {
                        runOnUiThread(MediaUtils::dismissLoading);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.subscribe_channel_atleast_one), Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException e) {
                    runOnUiThread(MediaUtils::dismissLoading);
                    e.printStackTrace();
                }
            } else {
                runOnUiThread(MediaUtils::dismissLoading);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_get_channels), Toast.LENGTH_LONG).show();

            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_channel_to_post);
        activity = this;
        channelListPictureUrl1 = MediaUtils.getApiBaseUrl(activity) + "/picture/";
        // Null when the launching intent has no "Note" extra. The value is forwarded unchanged as
        // the "message" form field.
        note = getIntent().getStringExtra("Note");
        lv = (ExpandableListView) findViewById(R.id.lvExp);
        ImageView back = (ImageView) findViewById(R.id.action_bar_back);
        TextView next = (TextView) findViewById(R.id.action_bar_next);
        next.setVisibility(View.VISIBLE);
        String title = getResources().getString(R.string.GoLive);
        next.setText(title);

        // Without a network connection only the no-internet dialog is shown. The click listeners
        // below are still attached, but the list has no adapter.
        ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (MediaUtils.isNetworkConnected(conn)) {
            new ChannelsFetchTask().execute();
        } else {
            MediaUtils.createMessageDialog(getString(R.string.no_internet_access), this).show();
        }

        back.setOnClickListener(new CloseClickListener(SelectChannelsForGoLive.this));
        next.setOnClickListener(new PermissionClickListener(SelectChannelsForGoLive.this));

        lv.setOnChildClickListener(new ChannelClickListener(SelectChannelsForGoLive.this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            // Only request code 104 is handled. Any other code just reaches the superclass.
            case 104:

                if (grantResults.length > 0) {
                    boolean CameraPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // The results are read by position: camera first, audio recording second,
                    // external-storage read third.
                    boolean RecordPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean ReadExternalPermission = grantResults[2] == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

                    // Streaming starts only when all three are granted; read-external is never
                    // granted on Android 13 and later, where it is not needed. A result array with
                    // no entries does nothing at all.
                    if (CameraPermission && RecordPermission && ReadExternalPermission) {
                        startGoLive();
                    } else {
                        Toast.makeText(getApplicationContext(), "Permission Denied", Toast.LENGTH_LONG).show();

                    }
                }
                break;
        }
    }

   public final  void startGoLive()
    {

        // The network is checked again at tap time, because the connection can drop after the list
        // was loaded in onCreate.
        if (!listAll.isEmpty()) {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (MediaUtils.isNetworkConnected(cm)) {

                StringBuilder sb = new StringBuilder();
                ChannelItem items;
                // Joins the ids with commas and adds no trailing comma. For example, ids a, b, c
                // give "a,b,c", while a single id a gives just "a".
                for (int i = 0; i < listAll.size(); i++) {
                    items = listAll.get(i);
                    sb.append(items.channelId);
                    if (listAll.size() > 1 && i != listAll.size() - 1) sb.append(",");
                }
                selected_channel_id = sb.toString();

                // The time is in whole seconds. For example, 12345678 ms gives "12345", so the id
                // reads "android_" + user uuid + "_12345". Two requests in the same second by the
                // same user get the same id.
                long time = System.currentTimeMillis() / (long) 1000;
                String timeStamp = String.valueOf(time);
                String streamingId = "android_" + SessionManager.getInstance(activity).getUserUuid() + "_" + timeStamp;
                new GoLiveRequestTask(streamingId).execute();

            } else {
                MediaUtils.showNoInternetDialog(activity);
            }
        } else {
            MediaUtils.createMessageDialog(getString(R.string.please_select_atleast_one_channel), activity).show();
        }
    }

    public class StartStreamTask extends AsyncTask<String, Void, String> {

        /**
         * The session token and API key are read from SessionManager when the task object is
         * constructed, not when it runs.
         */
        public String streamUrl;
        public String sessionToken = SessionManager.getInstance(activity).getAuthToken();
        public String apiKey = SessionManager.getInstance(activity).getPassword();
        public String streamingId;
        public String uniqueId;
        public String token;

        @Override
        protected String doInBackground(String... params) {

            // params must hold streamingId, uniqueId and the JWT in that order. Any exception,
            // including too few params, leaves streamUrl null, and onPostExecute then shows the
            // unable-to-process dialog.
            try {
                streamingId = params[0];
                uniqueId = params[1];
                token = params[2];
                streamUrl = NetworkClient.fetchIncomingStream(activity, streamingId, token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return streamUrl;
        }

        @Override
        protected void onPostExecute(String result) {
            runOnUiThread(MediaUtils::dismissLoading);
            if (result != null) {
                try {
                    // Only a non-empty URL is stored in the session and used to start the
                    // broadcast. An empty string gets the same dialog as null.
                    if (!result.isEmpty()) {
                        SessionManager.getInstance(getApplicationContext()).setStreamingUrl(result);

                        Intent intent = new Intent(activity, MainActivityGLES.class);
                        intent.putExtra("UniqueIdGoLive", uniqueId);
                        intent.putExtra("streamingurl", result);
                        intent.putExtra("streamingid", streamingId);
                        // NO_HISTORY keeps the broadcast screen out of the back stack once the
                        // user leaves it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                    } else {
                        MediaUtils.createMessageDialog(getString(R.string.unable_to_process_your_request), activity).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            } else {
                MediaUtils.createMessageDialog(getString(R.string.unable_to_process_your_request), activity).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MediaUtils.showLoadingDialog(SelectChannelsForGoLive.this);
        }
    }

    public class GoLiveRequestTask extends AsyncTask<String, Void, String> {
        /**
         * result is set only when postFormRequest returns without throwing. onPostExecute reads
         * this field rather than its parameter, and both hold the same value.
         */
        public String streamingId, result = null;

        public GoLiveRequestTask(String streamingId) {
            this.streamingId = streamingId;
        }

        @Override
        protected String doInBackground(String... params) {
            String responseServer = null;

            String authToken = SessionManager.getInstance(SelectChannelsForGoLive.this.getApplicationContext()).getUsername();
            String key = SessionManager.getInstance(SelectChannelsForGoLive.this.getApplicationContext()).getPassword();
            String displayName = SessionManager.getInstance(SelectChannelsForGoLive.this.getApplicationContext()).getDisplayName();
            String useruuid = SessionManager.getInstance(SelectChannelsForGoLive.this.getApplicationContext()).getUserUuid();
            try {

                // The form sends five fields. channeluuid is the comma-joined list built by
                // startGoLive, so startGoLive must run first to fill selected_channel_id.
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("useruuid", useruuid));
                nameValuePairs.add(new BasicNameValuePair("channeluuid", selected_channel_id));
                nameValuePairs.add(new BasicNameValuePair("displayname", displayName));
                nameValuePairs.add(new BasicNameValuePair("message", note));
                nameValuePairs.add(new BasicNameValuePair("streamingid", streamingId));

                String serverURI = MediaUtils.getApiBaseUrl(SelectChannelsForGoLive.this.getApplicationContext()) + "/goLiveByUserWithChannelsResponse";
                NetworkClient networkClient = new NetworkClient();
                responseServer = networkClient.postFormRequest(serverURI, authToken, key, nameValuePairs);
                result = responseServer;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            runOnUiThread(MediaUtils::dismissLoading);
            if (result != null) {

                try {
                    JSONObject jsonResult = new JSONObject(result);
                    int status = jsonResult.getInt("httpCode");
                    // Any httpCode other than 200 ends the flow silently, with no message to the
                    // user. A missing jwtToken, detail, live_broadcast_begin_for_user or uniqueid
                    // key throws and is caught below.
                    if (status == 200) {
                        String jwtToken = jsonResult.getString("jwtToken");
                        String uniqueId = jsonResult.getJSONObject("detail").getJSONObject("live_broadcast_begin_for_user").getString("uniqueid");
                        Toast.makeText(activity, getResources().getString(R.string.request_sent), Toast.LENGTH_LONG).show();
                        // The streaming id built in startGoLive is passed on with the server's
                        // unique id and JWT. The same value later reaches MainActivityGLES as the
                        // "streamingid" extra.
                        new StartStreamTask().execute(streamingId, uniqueId, jwtToken);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(MediaUtils::dismissLoading);
                }
            }
        }

        @Override

        protected void onPreExecute() {
            super.onPreExecute();
            MediaUtils.showLoadingDialog(SelectChannelsForGoLive.this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Any return to this activity after it was stopped closes it. For example, coming back
        // from the broadcast screen goes past this selection screen instead of showing it again.
        finish();
    }

    public void onResume() {
        super.onResume();
    }
}
