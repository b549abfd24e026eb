/*
 * Collects a text report and sends it to the server as a form body of Base64 fields. onCreate
 * fills the date, time and location views from intent extras or the picker screens' static fields
 * and works out the timestamp in epoch seconds. It then starts ChannelsTask, which fills channels
 * and hands selectedChannels to the adapter. send() checks that selectedChannels is not empty,
 * builds requestBody, appends it to the stored outbox JSON and, when online, starts SendTask,
 * which posts that same requestBody and then removes the outbox entry whose payload equals it. No
 * send can pass the empty check until the channels have loaded.
 */
package com.calvivex.app.PostReportPages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.adapters.ChannelAdapter;
import app.chat.AppConstants;
import app.chat.LocationState;
import app.media.util.MediaUtils;
import app.model.ChannelItem;
import app.outbox.OutboxItem;
import app.service.NetworkClient;
import app.service.SessionManager;

/**
 * The report composer at the end of the date, time and location flow: a text report with the
 * picked date, time and point, sent to the channels ticked in its channel row. The report goes
 * through the outbox; once the server has it, ThanksGivingPostIncident shows its QR code.
 */
public class PostFeedScreen extends AppCompatActivity {

    public TextView sendButton, dateView, timeView, locationView;
    public ImageView anonymousIcon;
    public EditText descriptionField;
    public RecyclerView channelList;
    /**
     * Flipped by the anonymous icon and sent as the anonymous field; it starts false.
     */
    public boolean anonymous;
    /**
     * requestBody is kept after send() so SendTask can post it and find its own outbox entry by
     * equal payload.
     */
    public String latitude, longitude, requestBody;
    /** epoch seconds of the picked date and time */
    public long timestamp;
    /**
     * ChannelsTask fills channels; selectedChannels goes to ChannelAdapter with it and is the list
     * send() reads, so send() refuses while it is empty.
     */
    public ArrayList<ChannelItem> channels = new ArrayList<>(), selectedChannels = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_feed_screen);
        sendButton = findViewById(R.id.action_bar_next);
        dateView = findViewById(R.id.currentDate);
        timeView = findViewById(R.id.currentTime);
        locationView = findViewById(R.id.currentLocation);
        anonymousIcon = findViewById(R.id.anonymus_status);
        descriptionField = findViewById(R.id.postDescription);
        channelList = findViewById(R.id.horizantal_cardView_channel);
        channelList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The shared action-bar button is shown and relabelled as the send action.
        sendButton.setVisibility(View.VISIBLE);
        sendButton.setText(R.string.send);

        // Outside the date picker flow the date and time come with the intent.
        Intent intent = getIntent();
        // An extra wins over the picker's static value; with neither, date or time is null and the
        // parse below falls back to now.
        String date = intent.getStringExtra("current_date") != null ? intent.getStringExtra("current_date") : DatePickerScreen.selectedDate;
        String time = intent.getStringExtra("current_time") != null ? intent.getStringExtra("current_time") : TimePickerScreen.selectedTime;
        dateView.setText(date);
        timeView.setText(time);
        try {
            // TimePickerScreen gives a 12-hour time with its AM/PM marker.
            timestamp = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa").parse(date + " " + time).getTime() / 1000;
        } catch (ParseException | NullPointerException e) {
            // A bad format or a null date or time falls back to now, in the same unit as above:
            // milliseconds divided by 1000, so 1234567 ms becomes 1234 s.
            timestamp = System.currentTimeMillis() / 1000;
        }
        // The point picked on SelectLocationScreen, else the current location.
        boolean picked = AppConstants.extraValue.equals(intent.getStringExtra(AppConstants.extraKey));
        // Calling equals on the constant makes a missing extra count as not picked, so the
        // session's stored location is used.
        latitude = picked ? AppConstants.latitudeText : SessionManager.getInstance(this).getLatitude();
        longitude = picked ? AppConstants.longitudeText : SessionManager.getInstance(this).getLongitude();
        locationView.setText(latitude + ", " + longitude);

        anonymousIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon always mirrors the flag and shows checked while reports go anonymous.
                anonymous = !anonymous;
                anonymousIcon.setImageResource(anonymous ? R.drawable.checkbox_checked_white : R.drawable.checkbox_unchecked_white);
            }
        });
        findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // Offline, no channels load and nothing can be selected, so send() will refuse;
        // ChannelsTask.onPostExecute closes the loading dialog.
        if (isOnline()) {
            MediaUtils.showLoadingDialog(this);
            new ChannelsTask().execute();
        } else {
            MediaUtils.showNoInternetDialog(this);
        }
    }

    private boolean isOnline() {
        return MediaUtils.isNetworkConnected((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Each form value becomes Base64 in the URL-safe alphabet on one line, so characters such as
     * '&' in a description cannot split the body; getBytes() uses the platform default charset.
     */
    private static String encode(String value) {
        return Base64.encodeToString(value.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** Queues the report in the outbox and, when online, sends it. */
    public void send() {
        // With no channel chosen, the message dialog shows and the method returns before anything
        // is queued.
        if (selectedChannels.isEmpty()) {
            MediaUtils.createMessageDialog(getString(R.string.please_select_atleast_one_channel), this).show();
            return;
        }
        List<String> uuids = new ArrayList<>();
        for (ChannelItem channel : selectedChannels) {
            uuids.add(channel.channelId);
        }
        // A text report carries the text-only picture.
        Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.reportpage_texticon);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        String description = descriptionField.getText().toString().trim();
        // Every field except base64Data goes through encode(); the picture uses the standard
        // Base64 alphabet. Channel ids are joined before encoding, so ids a and b become "a,b".
        requestBody = "type=" + encode("photo") + "&latitude=" + encode(latitude) + "&longitude=" + encode(longitude)
                + "&description=" + encode(description) + "&timestamp=" + encode(String.valueOf(timestamp))
                + "&anonymous=" + encode(String.valueOf(anonymous)) + "&channels=" + encode(TextUtils.join(",", uuids))
                + "&elevation=" + encode(String.valueOf(LocationState.elevation)) + "&severitylevel=" + encode("0")
                + "&base64Data=" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // The report is stored before any network call, so a failed or offline send leaves it in
        // the outbox; the broadcast lets whatever shows the outbox reload it.
        List<OutboxItem> outbox = readOutbox(this);
        outbox.add(new OutboxItem(description, requestBody, true));
        SessionManager.getInstance(this).setOutboxJson(new Gson().toJson(outbox));
        sendBroadcast(new Intent("com.calvivex.UPDATE_OUTBOX"));
        Toast.makeText(getApplicationContext(), R.string.sending_report, Toast.LENGTH_LONG).show();
        // Hiding the button stops a second tap from queuing and posting the same report again.
        if (isOnline()) {
            sendButton.setVisibility(View.INVISIBLE);
            new SendTask().execute();
        } else {
            // Offline, the page closes and the report waits in the outbox.
            finish();
        }
    }

    private static List<OutboxItem> readOutbox(Context context) {
        // Gson returns null when the stored JSON string is absent or empty. That null becomes a
        // fresh empty list, so callers can always add to the result and save it.
        List<OutboxItem> outbox = new Gson().fromJson(SessionManager.getInstance(context).getOutboxJson(),
                new TypeToken<List<OutboxItem>>() {
                }.getType());
        return outbox == null ? new ArrayList<>() : outbox;
    }

    /** Loads the user's channels into the channel row. */
    public class ChannelsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... unused) {
            SessionManager session = SessionManager.getInstance(PostFeedScreen.this);
            return new NetworkClient().getRequest(MediaUtils.getApiBaseUrl(PostFeedScreen.this) + "/membershipTips?user="
                    + session.getUserUuid(), session.getUsername(), session.getPassword());
        }

        @Override
        protected void onPostExecute(String reply) {
            MediaUtils.dismissLoading();
            try {
                // The reply must be an object whose detail.channels is an array; a missing key or
                // a reply that won't parse goes to the catch, and the row gets no adapter.
                JSONArray list = new JSONObject(reply).getJSONObject("detail").getJSONArray("channels");
                String pictures = MediaUtils.getApiBaseUrl(PostFeedScreen.this) + "/picture/";
                for (int i = 0; i < list.length(); i++) {
                    JSONObject channel = list.getJSONObject(i);
                    // Each picture URL is the API base plus /picture/ plus the channel's picture
                    // id. The optBoolean flags default to false, except notifications, which
                    // defaults to true.
                    channels.add(new ChannelItem(channel.getString("name"), channel.getString("description"),
                            pictures + channel.getString("channelPicture"), channel.getString("uuid"), "",
                            channel.optBoolean("tips"), channel.optBoolean("private"), channel.optBoolean("secret"), true,
                            channel.optBoolean("notifications", true)));
                }
                // An empty list still gets an adapter, along with a toast asking the user to
                // subscribe.
                if (channels.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.subscribe_channel_atleast_one, Toast.LENGTH_LONG).show();
                }
                // The adapter receives the same selectedChannels list that send() reads.
                channelList.setAdapter(new ChannelAdapter(PostFeedScreen.this, channels, selectedChannels));
            } catch (JSONException | NullPointerException e) {
                Toast.makeText(getApplicationContext(), R.string.unable_to_get_channels, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Sends the report; the server's uuid for it opens the thank-you page with its QR code. */
    public class SendTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... unused) {
            SessionManager session = SessionManager.getInstance(PostFeedScreen.this);
            // This posts the requestBody string that send() stored, which is what lets the outbox
            // match below work by string equality.
            return new NetworkClient().postJsonRequest(session.getUsername(), session.getPassword(),
                    MediaUtils.getApiBaseUrl(PostFeedScreen.this) + "/incident", requestBody);
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                // Only a reply with detail.uuid counts as sent; anything else shows a toast and
                // leaves the outbox entry in place.
                String uuid = new JSONObject(reply).getJSONObject("detail").getString("uuid");
                List<OutboxItem> outbox = readOutbox(PostFeedScreen.this);
                // Only the first entry with an equal payload is removed, so a second identical
                // queued body stays.
                for (int i = 0; i < outbox.size(); i++) {
                    if (requestBody.equals(outbox.get(i).payload)) {
                        outbox.remove(i);
                        break;
                    }
                }
                SessionManager.getInstance(PostFeedScreen.this).setOutboxJson(new Gson().toJson(outbox));
                sendBroadcast(new Intent("com.calvivex.UPDATE_OUTBOX"));
                startActivity(new Intent(PostFeedScreen.this, ThanksGivingPostIncident.class).putExtra("FeedUuid", uuid));
            } catch (JSONException | NullPointerException e) {
                Toast.makeText(getApplicationContext(), R.string.unable_to_process_your_request, Toast.LENGTH_LONG).show();
            }
            // The page closes on success and on failure alike.
            finish();
        }
    }
}
