/*
 * Lists the community's channels, fetched from the server in two sections, and lets the user join
 * or leave one after confirming. onCreate wires up the list and starts ChannelsTask. Its result
 * rebuilds items as a header, the member channels, a second header and the rest, and hands items
 * and memberChannels to the adapter. A tap stores the channel and the direction in pendingChannel
 * and joining, which ConfirmTask reads when it posts. After its reply, ConfirmTask starts
 * ChannelsTask again so the sections reflect the change.
 */
package com.calvivex.app.Channels;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.R;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.adapters.ChannelListAdapter2;
import app.channels.CancelClickListener;
import app.channels.CloseClickListener;
import app.channels.ConfirmClickListener;
import app.media.util.MediaUtils;
import app.model.AlwaysValidValidator;
import app.model.ChannelItem;
import app.model.Validator;
import app.service.NetworkClient;
import app.service.SessionManager;

/**
 * The community's channels (GET /channels): the user's own under one heading (check mark), the
 * others under another; a row's info button shows the channel, tapping a row asks to join or to
 * leave it (POST /membership).
 */
public class ChannelsScreen extends AppCompatActivity {
    /**
     * Headers and channels in display order; list positions index straight into it.
     */
    public ArrayList<Validator> items = new ArrayList<>();
    /**
     * The channels under the first header; a tap on one of these means leaving.
     */
    public ArrayList<ChannelItem> memberChannels = new ArrayList<>();
    public ListView channelList;
    /** the channel the confirmation is about, and whether the user joins it */
    public ChannelItem pendingChannel;
    public boolean joining;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channels_screen);
        ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.channels);
        findViewById(R.id.action_bar_back).setOnClickListener(new CloseClickListener(this));
        channelList = findViewById(R.id.channel_list);
        channelList.setOnItemClickListener((parent, view, position, id) -> {
            // Header rows are AlwaysValidValidator entries. Only rows whose isValid is false open
            // the dialog, and the cast assumes such a row is a ChannelItem.
            if (!items.get(position).isValid()) {
                pendingChannel = (ChannelItem) items.get(position);
                // contains relies on ChannelItem's equality, and this list holds the same objects
                // as items, so a row from the first section finds itself.
                joining = !memberChannels.contains(pendingChannel);
                new AlertDialog.Builder(this)
                        .setMessage(getString(joining ? R.string.join_channel : R.string.leave_channel, pendingChannel.title))
                        .setNegativeButton(R.string.cancel, new CancelClickListener(this))
                        .setPositiveButton(R.string.okTxt, new ConfirmClickListener(this)).show();
            }
        });
        new ChannelsTask().execute();
    }

    /** All channels, the user's first. */
    public class ChannelsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            SessionManager session = SessionManager.getInstance(ChannelsScreen.this);
            // Sends the session's username and password with the request, and the raw reply goes
            // to onPostExecute.
            return new NetworkClient().getRequest(MediaUtils.getApiBaseUrl(ChannelsScreen.this) + "/channels",
                    session.getUsername(), session.getPassword());
        }

        @Override
        protected void onPostExecute(String result) {
            ArrayList<ChannelItem> mine = new ArrayList<>();
            ArrayList<ChannelItem> others = new ArrayList<>();
            try {
                // Expects detail.channels; a missing key or a wrong type lands in the catch, which
                // shows a toast and leaves the current list untouched.
                JSONArray channels = new JSONObject(result).getJSONObject("detail").getJSONArray("channels");
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject channel = channels.getJSONObject(i);
                    // name, description, channelPicture, uuid and member are required; when
                    // absent, tips, private and secret default to false and notifications to true.
                    ChannelItem item = new ChannelItem(channel.getString("name"), channel.getString("description"),
                            MediaUtils.getApiBaseUrl(ChannelsScreen.this) + "/picture/" + channel.getString("channelPicture"),
                            channel.getString("uuid"), "", channel.optBoolean("tips"), channel.optBoolean("private"),
                            channel.optBoolean("secret"), channel.getBoolean("member"), channel.optBoolean("notifications", true));
                    (item.selected ? mine : others).add(item);
                }
            } catch (JSONException | NullPointerException e) {
                Toast.makeText(ChannelsScreen.this, R.string.unable_to_get_channels, Toast.LENGTH_LONG).show();
                return;
            }
            // Rebuilt only after the whole reply has parsed: with two own channels and three
            // others, the positions are 0 header, 1–2 own, 3 header, 4–6 others.
            items.clear();
            memberChannels.clear();
            memberChannels.addAll(mine);
            items.add(new AlwaysValidValidator(getString(R.string.my_channels)));
            items.addAll(memberChannels);
            items.add(new AlwaysValidValidator(getString(R.string.other_channels)));
            items.addAll(others);
            channelList.setAdapter(new ChannelListAdapter2(ChannelsScreen.this, items, memberChannels));
        }
    }

    /** Joins or leaves the pending channel, then reloads the list. */
    public class ConfirmTask extends AsyncTask<String, Void, String> {
        public ConfirmTask(Object unused) {
        }

        @Override
        protected String doInBackground(String... params) {
            SessionManager session = SessionManager.getInstance(ChannelsScreen.this);
            List<BasicNameValuePair> form = new ArrayList<>();
            form.add(new BasicNameValuePair("channeluuid", pendingChannel.channelId));
            // member is the string true to join or false to leave.
            form.add(new BasicNameValuePair("member", String.valueOf(joining)));
            return new NetworkClient().postFormRequest(MediaUtils.getApiBaseUrl(ChannelsScreen.this) + "/membership",
                    session.getUsername(), session.getPassword(), form);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Toast.makeText(ChannelsScreen.this, new JSONObject(result).getString("message"), Toast.LENGTH_SHORT).show();
            } catch (JSONException | NullPointerException e) {
                Toast.makeText(ChannelsScreen.this, R.string.unable_to_process_your_request, Toast.LENGTH_SHORT).show();
            }
            // Reloads whatever the reply was, so a failed request still refreshes the sections.
            new ChannelsTask().execute();
        }
    }
}
