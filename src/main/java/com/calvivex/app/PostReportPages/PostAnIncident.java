/*
 * Builds and sends a check-in report. onCreate reads the stored location and starts GeocodeTask
 * and FieldGroupTask. FieldGroupTask passes the first custom field group to showFields, which
 * fills the parallel field lists and maps and adds one view per text field or option. Text
 * watchers and ToggleOptionListener keep the field state current as the user types or ticks.
 * BaseConnection posts a report body and, once answered, removes it from the outbox and tells
 * OutboxScreen to reload.
 */
package com.calvivex.app.PostReportPages;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.R;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.chat.LocationState;
import app.media.util.MediaUtils;
import app.outbox.OutboxItem;
import app.report.listeners.CancelReportListener;
import app.report.listeners.SelfReportIconSaver;
import app.report.listeners.SubmitReportListener;
import app.report.listeners.TaskToken;
import app.report.listeners.ToggleOptionListener;
import app.report.listeners.UnknownLocationRunnable;
import app.service.NetworkClient;
import app.service.SessionManager;

/**
 * The survey (check-in) report: the custom field group of the user's channels is filled in and
 * sent, with a pass or fail status, from the current location. SubmitReportListener checks the
 * mandatory fields and queues the report; BaseConnection uploads it.
 */
public class PostAnIncident extends AppCompatActivity {

    public static PostAnIncident instance;
    /**
     * The application context, which the tasks use for the session, the API base URL, toasts and
     * broadcasts.
     */
    public Context appContext;
    /**
     * firstLoad is true only when the screen starts without saved state.
     */
    public boolean isSending, firstLoad, submitted;
    /** severity sent (set on submit); the self-report icon's file; the image sent; "pass" or "fail" */
    public String status, reportStatus, lastImagePath, passLabel = "pass";
    /**
     * Latitude and longitude as the session stores them, as text, passed on unchanged.
     */
    public String latitudeText, longitudeText;
    /** the channel the report goes to, and the group's channels for a pass and for a fail */
    public String imageData, channel, failChannel, groupName;
    /** the CustomFields value (Base64 JSON) and the request body built on submit */
    public String email, userName;
    /** elevation of the current location */
    public double distance;
    /** epoch seconds */
    public long timestamp;
    public View sendButton;
    public EditText descriptionField;
    public TextView locationView;
    public LinearLayout fieldsLayout;
    /** parallel lists, one entry per custom field */
    public ArrayList<String> fieldNames = new ArrayList<>(), showTypes = new ArrayList<>(), fieldTypes = new ArrayList<>();
    /** per field: its value (text, or JSON array text of the ticked options), its failing options (JSON array text) */
    public HashMap<String, String> fieldValues = new HashMap<>(), failValues = new HashMap<>();
    /** per field: false when a ticked option is a failing one */
    public HashMap<String, Boolean> checkedStates = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_an_incident);
        // Points the static instance at the screen created most recently.
        instance = this;
        appContext = getApplicationContext();
        SessionManager session = SessionManager.getInstance(this);
        latitudeText = session.getLatitude();
        longitudeText = session.getLongitude();
        distance = LocationState.elevation;
        // Taken once, when the screen is created.
        timestamp = System.currentTimeMillis() / 1000;

        // The action bar's next button serves as Send; showFields makes it visible once every
        // field view is built.
        sendButton = findViewById(R.id.action_bar_next);
        ((TextView) sendButton).setText(R.string.send);
        descriptionField = findViewById(R.id.postDescription);
        locationView = findViewById(R.id.currentLocation);
        fieldsLayout = findViewById(R.id.custom_fields);
        findViewById(R.id.action_bar_back).setOnClickListener(new CancelReportListener(this));
        sendButton.setOnClickListener(new SubmitReportListener(this));

        firstLoad = savedInstanceState == null;
        new Thread(new SelfReportIconSaver(this)).start();

        // Both lookups need the network. Without it, the no-internet dialog is shown and no fields
        // are loaded, so there is nothing to fill in.
        if (MediaUtils.isNetworkConnected((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))) {
            MediaUtils.showLoadingDialog(this);
            // On AsyncTask's default serial executor, the geocode request runs first and the field
            // group request after it, on one background thread. Only FieldGroupTask dismisses the
            // shared loading dialog.
            new GeocodeTask().execute();
            new FieldGroupTask().execute();
        } else {
            MediaUtils.showNoInternetDialog(this);
        }
    }

    /** The file's bytes as Base64 on one line, as reports carry images. */
    public String prepareImageForUpload(String path) {
        // The buffer is sized from the file length, and readFully fills it completely. A missing
        // or unreadable file gives an empty string instead of an exception.
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Shows the group's fields: ticked options for a Checkbox field, a text box otherwise. */
    public void showFields(JSONObject group) throws JSONException {
        // getString throws JSONException when groupname or channeluuid is missing; the
        // onPostExecute in FieldGroupTask catches it and shows an error toast.
        groupName = group.getString("groupname");
        channel = group.getString("channeluuid");
        // A group without failchanneluuid sends failing reports to the same channel as passing
        // ones.
        failChannel = group.optString("failchanneluuid", channel);
        JSONArray fields = group.getJSONArray("fields");
        // The three lists must be empty on entry, because fieldTypes.get(i) reads by the loop
        // index.
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String name = field.getString("name");
            // A missing showtype counts as optional, and a missing fieldtype (below) counts as
            // Text.
            String showType = field.optString("showtype", "optional");
            fieldNames.add(name);
            showTypes.add(showType);
            fieldTypes.add(field.optString("fieldtype", "Text"));
            // Every field starts with an empty value. Two fields with the same name share one map
            // entry, while the lists keep both.
            fieldValues.put(name, "");
            JSONArray failing = field.optJSONArray("failvalues");
            // A field without failvalues gets the text "[]", so this map always holds JSON array
            // text.
            failValues.put(name, failing == null ? "[]" : failing.toString());
            // true here means that no failing option is ticked yet.
            checkedStates.put(name, true);

            TextView label = new TextView(this);
            // A mandatory field, matched ignoring case, is labelled with a trailing " *".
            label.setText(showType.equalsIgnoreCase("mandatory") ? name + " *" : name);
            fieldsLayout.addView(label);
            if (fieldTypes.get(i).equalsIgnoreCase("Checkbox")) {
                // A Checkbox field must have options. Without them, JSONException stops the loop,
                // which leaves the views added so far and keeps the send button hidden.
                JSONArray options = field.getJSONArray("options");
                for (int j = 0; j < options.length(); j++) {
                    CheckBox option = new CheckBox(this);
                    option.setText(options.getString(j));
                    // The tag carries the option's text; ToggleOptionListener gets the whole field
                    // object along with this screen.
                    option.setTag(options.getString(j));
                    option.setOnClickListener(new ToggleOptionListener(this, field));
                    fieldsLayout.addView(option);
                }
            } else {
                // Every field type other than Checkbox, Text included, gets a plain text box.
                EditText text = new EditText(this);
                text.addTextChangedListener(new FieldTextWatcher(name));
                fieldsLayout.addView(text);
            }
        }
        sendButton.setVisibility(View.VISIBLE);
    }

    /** Keeps a text field's value. */
    public class FieldTextWatcher implements TextWatcher {
        public final String name;

        public FieldTextWatcher(String name) {
            this.name = name;
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable text) {
            // Stored trimmed, so input of only whitespace counts as empty.
            fieldValues.put(name, text.toString().trim());
        }
    }

    /** Names the place of the current location; an unknown one is told in a toast. */
    public class GeocodeTask extends AsyncTask<String, Void, String> {
        public final PostAnIncident outer = PostAnIncident.this;

        @Override
        protected String doInBackground(String... unused) {
            SessionManager session = SessionManager.getInstance(appContext);
            // The coordinates go into the query as they are, with no URL encoding, and the request
            // carries the session's username and password.
            return new NetworkClient().getRequest(MediaUtils.getApiBaseUrl(appContext) + "/geocode?latitude=" + latitudeText
                    + "&longitude=" + longitudeText, session.getUsername(), session.getPassword());
        }

        @Override
        protected void onPostExecute(String reply) {
            try {
                // A null reply makes the JSONObject constructor throw NullPointerException. So a
                // failed request, or a reply lacking detail, city, state or country, leads to the
                // unknown-location runnable; otherwise the three parts are joined with ", ".
                JSONObject detail = new JSONObject(reply).getJSONObject("detail");
                locationView.setText(detail.getString("city") + ", " + detail.getString("state") + ", " + detail.getString("country"));
            } catch (JSONException | NullPointerException e) {
                // onPostExecute already runs on the UI thread, so runOnUiThread runs the runnable
                // at once.
                runOnUiThread(new UnknownLocationRunnable(this));
            }
        }
    }

    /** Loads the custom field group of the user's channels (the first channel that has one). */
    public class FieldGroupTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... unused) {
            SessionManager session = SessionManager.getInstance(appContext);
            NetworkClient client = new NetworkClient();
            String base = MediaUtils.getApiBaseUrl(appContext);
            // Two requests in a row. The membership reply gives the channel uuids, and these are
            // joined with commas into the field group query: uuids a and b give channeluuid=a,b.
            // With no channels, the parameter is empty.
            String memberships = client.getRequest(base + "/membershipTips?user=" + session.getUserUuid(),
                    session.getUsername(), session.getPassword());
            try {
                JSONArray channels = new JSONObject(memberships).getJSONObject("detail").getJSONArray("channels");
                List<String> uuids = new ArrayList<>();
                for (int i = 0; i < channels.length(); i++) {
                    uuids.add(channels.getJSONObject(i).getString("uuid"));
                }
                return client.getRequest(base + "/customfieldgroup?channeluuid=" + TextUtils.join(",", uuids),
                        session.getUsername(), session.getPassword());
            } catch (JSONException | NullPointerException e) {
                // If the memberships reply is null or not the expected JSON, it is passed on as it
                // is. A null leads to the error toast, and other text goes through the checks in
                // onPostExecute.
                return memberships;
            }
        }

        @Override
        protected void onPostExecute(String reply) {
            // The loading dialog from onCreate is dismissed first, whatever the reply.
            MediaUtils.dismissLoading();
            if (reply == null) {
                Toast.makeText(appContext, R.string.unable_to_process_your_request, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject json = new JSONObject(reply);
                JSONArray groups = json.getJSONObject("detail").optJSONArray("groups");
                // A missing or empty groups array means no field group was found for the user's
                // channels.
                if (groups == null || groups.length() == 0) {
                    Toast.makeText(appContext, R.string.subscribe_channel_atleast_one, Toast.LENGTH_LONG).show();
                } else {
                    // Only the first group is shown; any others are ignored.
                    showFields(groups.getJSONObject(0));
                }
            } catch (JSONException e) {
                Toast.makeText(appContext, R.string.unable_to_process_your_request, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Sends the queued report; once the server answers it leaves the outbox. */
    public class BaseConnection extends AsyncTask<String, Void, String> {
        /**
         * The initializer runs when the task is constructed, so body is the userName value at that
         * moment, and later changes to userName do not reach a task already created. The
         * constructor argument is not used.
         */
        public final String body = userName;

        public BaseConnection(Object unused) {
        }

        @Override
        protected String doInBackground(String... unused) {
            SessionManager session = SessionManager.getInstance(appContext);
            return new NetworkClient().postJsonRequest(session.getUsername(), session.getPassword(),
                    MediaUtils.getApiBaseUrl(appContext) + "/incident", body);
        }

        @Override
        protected void onPostExecute(String reply) {
            // A null reply leaves the report in the outbox and shows nothing.
            if (reply == null) {
                return;
            }
            Toast.makeText(appContext, R.string.post_success, Toast.LENGTH_LONG).show();
            Gson gson = new Gson();
            List<OutboxItem> outbox = gson.fromJson(SessionManager.getInstance(appContext).getOutboxJson(), new TaskToken(PostAnIncident.this).getType());
            if (outbox != null) {
                for (int i = 0; i < outbox.size(); i++) {
                    // Only the first entry whose payload equals body is removed. If an identical
                    // report was queued twice, one copy stays.
                    if (body.equals(outbox.get(i).payload)) {
                        outbox.remove(i);
                        break;
                    }
                }
                // The shortened list is written back. If the stored outbox could not be read as a
                // list, nothing is written.
                SessionManager.getInstance(appContext).setOutboxJson(gson.toJson(outbox));
            }
            // Sent even when nothing was removed; OutboxScreen reloads its list when it gets this
            // broadcast.
            appContext.sendBroadcast(new Intent("com.calvivex.UPDATE_OUTBOX"));
        }
    }
}
