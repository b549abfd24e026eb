/*
 * Loads the current user's channels from the server's membershipTips endpoint, shows them in a
 * grid, and sends the ids the user picked to DemoPostIncident as one comma-separated list. When
 * online, onCreate shows the loading dialog and starts ChannelsLoadTask. That task fetches with
 * the session credentials off the main thread and builds ChannelItem objects in onPostExecute. The
 * channels, channelItems and selectedChannels lists are fields shared by the task, the adapter and
 * the Next button, so the adapter must get the same selectedChannels instance the button reads.
 */
package com.calvivex.app.Channels;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.R;

import app.adapters.DemoChannelAdapter;
import app.model.ChannelItem;
import app.model.Validator;
import app.service.NetworkClient;
import app.service.SessionManager;
import app.media.util.MediaUtils;
import app.util.UrlBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewDemoChannelPage extends AppCompatActivity {

    public ImageView backButton;
    public TextView nextButton, titleView;
    public GridView channelGrid;
    public DemoChannelAdapter channelAdapter;
    /**
     * selectedChannelList is rebuilt on every Next tap; pictureBaseUrl is the API base plus
     * "/picture/", and every channel picture name is appended to it.
     */
    public String selectedChannelList = "", pictureBaseUrl;
    public JSONObject responseJson;
    public NewDemoChannelPage activity;
    /**
     * Holds the same ChannelItem objects as channels, typed as Validator; both lists are cleared
     * and refilled on each successful load.
     */
    public ArrayList<Validator> channelItems = new ArrayList<>();
    public ArrayList<ChannelItem> channels = new ArrayList<>(),
            selectedChannels = new ArrayList<>();
    public String userName, password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_demo_channel_screen);
        activity = this;
        pictureBaseUrl = UrlBuilder.concat(MediaUtils.getApiBaseUrl(this), "/picture/");
        backButton = findViewById(R.id.action_bar_back);
        nextButton = findViewById(R.id.action_bar_next);
        nextButton.setVisibility(View.VISIBLE);
        titleView = findViewById(R.id.action_bar_title);
        titleView.setText("Incident Channels");
        userName = SessionManager.getInstance(activity).getUsername();
        password = SessionManager.getInstance(activity).getPassword();
        String usernamePassword = userName + ":" + password;
        String auth = Base64.encodeToString(usernamePassword.getBytes(), Base64.NO_WRAP);
        channelGrid = findViewById(R.id.demo_channel_gridview);
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        // Offline, only a toast is shown and no load starts, so the grid stays empty and Next
        // reports that nothing is selected.
        if (!MediaUtils.isNetworkConnected(connectivityManager)) {
            Toast.makeText(activity, getResources().getString(R.string.no_internet_access), Toast.LENGTH_SHORT).show();
        } else {
            // onPostExecute closes this dialog with MediaUtils.dismissLoading, so the two calls
            // must stay paired.
            MediaUtils.showLoadingDialog(this);
            new NewDemoChannelPage.ChannelsLoadTask().execute();
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedChannels.isEmpty()) {
                    selectedChannelList = "";
                    // Each pass appends one channel id and the "," separator to the list built so
                    // far.
                    for (int i = 0; i < selectedChannels.size(); i++) {
                        selectedChannelList = UrlBuilder.appendTwo(new StringBuilder().append(selectedChannelList), selectedChannels.get(i).channelId, ",");
                    }
                    // Drops the final character, the separator after the last id, so ids a1 and b2
                    // give "a1,b2".
                    selectedChannelList = selectedChannelList.substring(0, selectedChannelList.trim().length() - 1);
                    Intent intent = new Intent(activity, DemoPostIncident.class);
                    // The ids travel under the "channel_list" extra key, which the receiving
                    // screen must read by the same name.
                    intent.putExtra("channel_list", selectedChannelList);
                    startActivity(intent);
                } else {
                    Toast.makeText(activity, getString(R.string.please_select_atleast_one_channel), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, where parsing
     * and view updates happen; as an inner class it writes straight into the activity's fields.
     */
    public class ChannelsLoadTask extends AsyncTask {
        public String response = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] objects) {
            // Credentials are read again from SessionManager; the user uuid is sent as the user
            // query parameter to choose whose channels come back.
            String user = SessionManager.getInstance(NewDemoChannelPage.this.getApplicationContext()).getUsername();
            String pass = SessionManager.getInstance(NewDemoChannelPage.this.getApplicationContext()).getPassword();
            String principal = SessionManager.getInstance(getApplicationContext()).getUserUuid();
            NetworkClient client = new NetworkClient();
            String url = UrlBuilder.concat(MediaUtils.getApiBaseUrl(getApplicationContext()), "/membershipTips?user=", principal);
            getApplicationContext();
            // onPostExecute reads this field, not its argument. If it is null nothing is parsed
            // and the loading indicator is dismissed.
            response = client.getRequest(url, user, pass);
            return response;
        }

        @Override
        public void onPostExecute(Object O) {
            // A null response is handled as a network failure: dismiss the dialog and show the
            // no-internet toast.
            if (response != null) {
                try {
                    // An unparseable body dismisses the dialog and returns before the lists are
                    // cleared, so the previous grid stays as it was.
                    responseJson = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    MediaUtils.dismissLoading();
                    return;
                }
                if (!channelItems.isEmpty()) {
                    channelItems.clear();
                }
                if (!channels.isEmpty()) {
                    channels.clear();
                }
                try {
                    // Expected shape is {"detail": {"total": n, "channels": [...]}}; a missing
                    // detail or total throws into the outer catch.
                    JSONObject responseObj = responseJson.getJSONObject("detail");
                    int total = responseObj.getInt("total");
                    // A total of 0 sets up no adapter; the toast asks the user to subscribe to a
                    // channel.
                    if (total != 0) {
                        JSONArray channelsArray = responseObj.getJSONArray("channels");
                        // org.json's getJSONArray throws rather than returning null, so a missing
                        // channels key also lands in the outer catch.
                        if (channelsArray != null) {
                            for (int i = 0; i < channelsArray.length(); i++) {
                                JSONObject channelObj = channelsArray.getJSONObject(i);
                                // These four keys are required: getString throws on a missing one,
                                // which ends the loop through the outer catch, so no adapter is
                                // set for this load.
                                String subject = channelObj.getString("name");
                                String description = channelObj.getString("description");
                                String channelId = channelObj.getString("uuid");
                                String picture = channelObj.getString("channelPicture");
                                // Defaults when a flag is absent: not calvivex, not secret, not
                                // private, notifications on.
                                boolean calvivex = false;
                                boolean secret = false;
                                boolean isPrivate = false;
                                boolean notify = true;
                                // has() only guards absence; a value getBoolean cannot read as a
                                // boolean still throws and ends the loop.
                                if (channelObj.has("calvivex")) {
                                    calvivex = channelObj.getBoolean("calvivex");
                                }
                                if (channelObj.has("secret")) {
                                    secret = channelObj.getBoolean("secret");
                                }
                                if (channelObj.has("private")) {
                                    isPrivate = channelObj.getBoolean("private");
                                }
                                // A "tips" flag takes the place of the "calvivex" flag
                                if (channelObj.has("tips")) {
                                    calvivex = channelObj.getBoolean("tips");
                                }
                                // Only the notifications flag has its own catch, so a bad value
                                // there falls back to true instead of ending the loop.
                                try {
                                    if (channelObj.has("notifications")) {
                                        notify = channelObj.getBoolean("notifications");
                                    }
                                } catch (JSONException e) {
                                    notify = true;
                                    e.printStackTrace();
                                }
                                // The picture URL is the base plus the raw channelPicture value,
                                // e.g. base + "p1.jpg"; the fifth argument is always "" and the
                                // ninth always true.
                                ChannelItem item = new ChannelItem(subject, description, pictureBaseUrl + picture, channelId, "", calvivex, isPrivate, secret, true, notify);
                                channels.add(item);
                            }
                        }

                        if (channels != null && !channels.isEmpty()) {
                            channelItems.addAll(channels);
                        }

                        // A new adapter is built on each load and shares the three list instances
                        // with this activity, including the selectedChannels that Next reads.
                        channelAdapter = new DemoChannelAdapter(activity, channelItems, channels, selectedChannels);
                        channelGrid.setAdapter(channelAdapter);
                        runOnUiThread(MediaUtils::dismissLoading);
                    } else {
                        runOnUiThread(MediaUtils::dismissLoading);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.subscribe_channel_atleast_one), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            } else {
                MediaUtils.dismissLoading();
                Toast.makeText(activity, getResources().getString(R.string.no_internet_access), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        finish();
    }
}
