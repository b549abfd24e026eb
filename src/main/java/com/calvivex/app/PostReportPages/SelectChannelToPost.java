/*
 * Lists the user's channels in a single expanded group headed by the channels string. onCreate
 * connects the back button and child clicks to their listeners and starts ChannelsTask. When the
 * reply arrives, ChannelsTask reads detail.channels and builds the adapter; until then the list
 * stays empty.
 */
package com.calvivex.app.PostReportPages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.media.util.MediaUtils;
import app.report.listeners.ChannelChildClickListener;
import app.report.listeners.CloseChannelListener;
import app.service.NetworkClient;
import app.service.SessionManager;

/**
 * The channels a report can be posted to (the user's channels), in one expandable group.
 */
public class SelectChannelToPost extends AppCompatActivity {
    public ExpandableListView channelList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_channel_to_post);
        ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.channels);
        findViewById(R.id.action_bar_back).setOnClickListener(new CloseChannelListener(this));
        channelList = findViewById(R.id.lvExp);
        channelList.setOnChildClickListener(new ChannelChildClickListener(this));
        new ChannelsTask().execute();
    }

    /** Loads the user's channels: name and description. */
    public class ChannelsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... unused) {
            SessionManager session = SessionManager.getInstance(SelectChannelToPost.this);
            // This is the same membership request PostFeedScreen's channel loader makes, sent with
            // the stored username and password.
            return new NetworkClient().getRequest(MediaUtils.getApiBaseUrl(SelectChannelToPost.this) + "/membershipTips?user="
                    + session.getUserUuid(), session.getUsername(), session.getPassword());
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                JSONArray channels = new JSONObject(reply).getJSONObject("detail").getJSONArray("channels");
                // Each channel becomes one child row map whose keys match the keys array below.
                List<Map<String, String>> rows = new ArrayList<>();
                for (int i = 0; i < channels.length(); i++) {
                    Map<String, String> row = new HashMap<>();
                    row.put("name", channels.getJSONObject(i).getString("name"));
                    row.put("description", channels.getJSONObject(i).getString("description"));
                    rows.add(row);
                }
                String[] keys = {"name", "description"};
                int[] views = {android.R.id.text1, android.R.id.text2};
                // There is one group map carrying the channels title and one child list, rows, for
                // that group. In simple_list_item_2, text1 shows the name and text2 the
                // description.
                channelList.setAdapter(new SimpleExpandableListAdapter(SelectChannelToPost.this,
                        Collections.singletonList(Collections.singletonMap("name", getString(R.string.channels))),
                        android.R.layout.simple_expandable_list_item_1, new String[]{"name"}, new int[]{android.R.id.text1},
                        Collections.singletonList(rows), android.R.layout.simple_list_item_2, keys, views));
                // The only group is at index 0, and it is opened so the channels show without a
                // tap.
                channelList.expandGroup(0);
            } catch (JSONException | NullPointerException e) {
                // A reply without detail.channels leaves no adapter, so only the toast appears and
                // the list stays empty.
                Toast.makeText(getApplicationContext(), R.string.unable_to_get_channels, Toast.LENGTH_LONG).show();
            }
        }
    }
}
