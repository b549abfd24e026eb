/*
 * Shows one incident, fetched by its uuid, and lets the user add notes that tag other users.
 * onCreate binds the views and listeners and, when online, starts LoadDetailsTask, whose reply
 * show() parses into fields, channel chips and the notes list. The add-note button opens a dialog
 * whose EditText keeps its draft in notesBuilder. Typing a lone @ starts UsersTask, and
 * SubmitReportTask posts notesText with taggedIds, then clears the draft and tags and loads the
 * incident again. Saving the media runs on its own thread and hands transferSource and
 * transferTarget to SaveReportRunnable.
 */
package com.calvivex.app.Feeds;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.adapters.NotesAdapter;
import app.feed.listeners.ClearReportClickListener;
import app.feed.listeners.CloseWithResultClickListener;
import app.feed.listeners.DismissDialogListener;
import app.feed.listeners.FeedIconClickListener;
import app.feed.listeners.OpenFeedClickListener;
import app.feed.listeners.OpenMapClickListener;
import app.feed.listeners.ReportItemToastListener;
import app.feed.listeners.RequestStoragePermissionListener;
import app.feed.listeners.SaveReportRunnable;
import app.feed.listeners.ShareFeedClickListener;
import app.feed.listeners.SubmitReportClickListener;
import app.feed.listeners.SuggestionSelectListener;
import app.media.util.MediaUtils;
import app.model.ChannelItem2;
import app.model.IncidentNote;
import app.service.DateFormatter;
import app.service.NetworkClient;
import app.service.SessionManager;

/**
 * One report: its media, text, channels and notes, opened for MainActivity.selectedIncidentId
 * (GET /incident/<uuid>). Share, map, indoor map, full-size media and saving the media; notes are
 * added in a dialog where "@" offers the community's users to tag.
 */
public class DemoReportDetails extends AppCompatActivity {
    /** set when a note was added, so the screen that opened this one reloads */
    public static boolean reportUpdated;

    /**
     * The activity itself, kept so the inner tasks and the save thread can reach it without a
     * qualified this.
     */
    public Context context;
    /**
     * Filled by show() from the reply, except feedUuid, which onCreate copies from
     * MainActivity.selectedIncidentId, and notesText, which only SubmitReportTask reads.
     */
    public String feedType, feedUuid, feedDescription, feedLatitude, feedLongitude, feedState, shareUrl, notesText;
    /**
     * Set on the save thread right before SaveReportRunnable runs: the cached file's URI and the
     * target path under the app's downloads folder.
     */
    public String transferSource, transferTarget;
    /**
     * Zero when the reply lacks the field; the indoor map button shows only when all three are
     * nonzero.
     */
    public int indoorMapCommunity, indoorMapDrawingId, indoorMapLevelId;
    /**
     * Marks a save that waits on the permission dialog; onRequestPermissionsResult resumes only
     * when it is set, and startStorageAction clears it.
     */
    public boolean storageActionRequested;
    public StringBuilder notesBuilder = new StringBuilder();
    /**
     * taggedIds is what SubmitReportTask sends; all three lists are cleared after a successful
     * submit.
     */
    public ArrayList<String> taggedIds = new ArrayList<>(), taggedNames = new ArrayList<>(), taggedNameIds = new ArrayList<>();
    /**
     * Index-aligned: entry i of each list is the same user, in the order the suggestion dialog
     * shows them.
     */
    public ArrayList<String> suggestionNames = new ArrayList<>(), suggestionNameIds = new ArrayList<>(), suggestionIds = new ArrayList<>();
    public List<String> taggedItems = new ArrayList<>();
    /** the report's channels, shown as chips that name themselves when tapped */
    public List<ChannelItem2> tagItems = new ArrayList<>();
    /** the "@" being typed, and where it starts; null when none */
    public Object pendingTag, pendingTagData;
    public Dialog notesDialog;
    public EditText notesEditText;
    /**
     * One watcher instance is added to each new dialog's EditText.
     */
    public TextWatcher notesTextWatcher = new TagWatcher();
    /**
     * Refilled by show(), after which a new adapter is set over it.
     */
    public ArrayList<IncidentNote> notes = new ArrayList<>();
    public RecyclerView notesList;
    public TextView descriptionView, uploaderView, timeView, stateView;
    public ImageView mediaView;
    public View indoorMapButton;
    public LinearLayout channelChips;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_details);
        context = this;
        // Reset on every open, so the caller sees true only for notes added during this visit.
        reportUpdated = false;
        // The incident must be chosen in MainActivity before this screen starts, because every
        // request path uses it.
        feedUuid = MainActivity.selectedIncidentId;
        ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.report_details);
        findViewById(R.id.action_bar_back).setOnClickListener(new CloseWithResultClickListener(this));
        descriptionView = findViewById(R.id.details_description);
        uploaderView = findViewById(R.id.details_uploaded_by);
        timeView = findViewById(R.id.details_time);
        stateView = findViewById(R.id.details_state);
        mediaView = findViewById(R.id.feed_icon);
        indoorMapButton = findViewById(R.id.indoor_map_btn);
        channelChips = findViewById(R.id.feed_channels_images);
        notesList = findViewById(R.id.notes_list);
        notesList.setLayoutManager(new LinearLayoutManager(this));
        notesList.setAdapter(new NotesAdapter(this, notes));
        mediaView.setOnClickListener(new FeedIconClickListener(this));
        findViewById(R.id.share_btn).setOnClickListener(new ShareFeedClickListener(this));
        findViewById(R.id.map_btn).setOnClickListener(new OpenMapClickListener(this));
        indoorMapButton.setOnClickListener(new OpenFeedClickListener(this));
        findViewById(R.id.save_media_btn).setOnClickListener(new RequestStoragePermissionListener(this));
        findViewById(R.id.add_note_btn).setOnClickListener(view -> openNotesDialog());
        // Without a network the screen stays empty and only shows the message; no request is made.
        if (!MediaUtils.isNetworkConnected((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))) {
            MediaUtils.createMessageDialog(getString(R.string.no_internet_access), this).show();
        } else {
            new LoadDetailsTask().execute();
        }
    }

    /** Hides the keyboard of the notes dialog. */
    public static void closeNotesInput(DemoReportDetails details) {
        MediaUtils.hideKeyboard(details);
        // notesEditText is null until the dialog has been opened once; after that, its own window
        // token is used as well.
        if (details.notesEditText != null) {
            ((android.view.inputmethod.InputMethodManager) details.getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(details.notesEditText.getWindowToken(), 0);
        }
    }

    public void openNotesDialog() {
        // A new holder, dialog and EditText are made each time; the draft survives in
        // notesBuilder, which seeds the text.
        DetailsHolder holder = new DetailsHolder();
        notesDialog = new Dialog(this);
        notesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notesDialog.setContentView(R.layout.notes_alert);
        ((TextView) notesDialog.findViewById(R.id.notes_text)).setText(R.string.add_note);
        // The photo, video and gallery attachments are hidden, so a note added here is text only.
        notesDialog.findViewById(R.id.notes_photo).setVisibility(View.INVISIBLE);
        notesDialog.findViewById(R.id.notes_video).setVisibility(View.INVISIBLE);
        notesDialog.findViewById(R.id.notes_galley).setVisibility(View.INVISIBLE);
        notesDialog.findViewById(R.id.image_layout).setVisibility(View.GONE);
        notesEditText = notesDialog.findViewById(R.id.edtTxtAddNote);
        notesEditText.setText(notesBuilder);
        notesEditText.addTextChangedListener(notesTextWatcher);
        notesDialog.findViewById(R.id.notes_send_button).setOnClickListener(new SubmitReportClickListener(holder));
        notesDialog.findViewById(R.id.notes_cancel_button).setOnClickListener(new ClearReportClickListener(holder));
        notesDialog.show();
    }

    public boolean hasStoragePermission() {
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Saves the report's photo (or a video's still) to the device's downloads. */
    public void startStorageAction() {
        storageActionRequested = false;
        // Photos come from the jpeg path and anything else from the video path; the saved file
        // gets .jpg or .mp4 by the same test.
        String media = MediaUtils.getApiBaseUrl(this) + "/incident/" + feedUuid + ("photo".equalsIgnoreCase(feedType) ? "/jpeg/" : "/video");
        GlideUrl url = new GlideUrl(media, new LazyHeaders.Builder().addHeader("Authorization", MediaUtils.basicAuthHeader(this)).build());
        // submit().get() blocks until Glide has the file, so the download runs on a new thread and
        // only the toasts go back to the UI thread.
        new Thread(() -> {
            try {
                File cached = Glide.with(context).asFile().load(url).submit().get();
                File folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                transferSource = cached.toURI().toString();
                transferTarget = new File(folder, feedUuid + ("photo".equalsIgnoreCase(feedType) ? ".jpg" : ".mp4")).getPath();
                // The runnable runs on this background thread, not on the UI thread.
                new SaveReportRunnable(this).run();
                runOnUiThread(() -> Toast.makeText(context, R.string.image_downloaded, Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(context, R.string.connection_status_conn_fail, Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues only for request code 103, with a save pending and the first permission
        // granted; a denial leaves the flag set.
        if (requestCode == 103 && storageActionRequested && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startStorageAction();
        }
    }

    /** Shows the report the server answered. */
    public void show(JSONObject incident) throws JSONException {
        feedType = incident.getString("type");
        feedDescription = incident.getString("description");
        // type, description, location.loc, uploadedTimestamp and channels are required; a missing
        // one throws to LoadDetailsTask, which shows its load error.
        JSONObject loc = incident.getJSONObject("location").getJSONObject("loc");
        feedLatitude = loc.getString("lat");
        feedLongitude = loc.getString("lng");
        // incidentState defaults to open when absent.
        feedState = incident.optString("incidentState", "open");
        indoorMapCommunity = incident.optInt("communityid");
        indoorMapDrawingId = incident.optInt("drawingid");
        indoorMapLevelId = incident.optInt("levelid");
        descriptionView.setText(feedDescription);
        // The null fallback makes an absent display name read as anonymous.
        String by = incident.optString("uploadedByDisplayName", null);
        uploaderView.setText(by == null ? getString(R.string.report_by_anonymous) : getString(R.string.report_by) + " " + by);
        // uploadedTimestamp is in seconds; multiplying by 1000 gives milliseconds, so 5 becomes
        // 5000.
        timeView.setText(new DateFormatter().format(incident.getLong("uploadedTimestamp") * 1000));
        stateView.setText(feedState);
        indoorMapButton.setVisibility(indoorMapCommunity != 0 && indoorMapDrawingId != 0 && indoorMapLevelId != 0 ? View.VISIBLE : View.GONE);
        // Both previews are requested at 500 by 500: photos resized, videos as a still.
        String still = "photo".equalsIgnoreCase(feedType) ? "/resize?height=500&width=500" : "/still?height=500&width=500";
        GlideUrl media = new GlideUrl(MediaUtils.getApiBaseUrl(this) + "/incident/" + feedUuid + still,
                new LazyHeaders.Builder().addHeader("Authorization", MediaUtils.basicAuthHeader(this)).build());
        // The placeholder and the error image are the same loading image, so a failed preview
        // looks like one that is still loading.
        Glide.with(this).load(media).placeholder(R.drawable.loading_image).error(R.drawable.loading_image).into(mediaView);

        // Cleared together so that chip i and tagItems entry i stay the same channel; the listener
        // gets that index.
        tagItems.clear();
        channelChips.removeAllViews();
        JSONArray channels = incident.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            tagItems.add(new ChannelItem2(channel.getString("name"), channel.getString("uuid"), channel.optString("description"), null));
            TextView chip = (TextView) getLayoutInflater().inflate(R.layout.report_channel_chip, channelChips, false);
            chip.setText(channel.getString("name"));
            chip.setOnClickListener(new ReportItemToastListener(this, i));
            channelChips.addView(chip);
        }

        notes.clear();
        // notes must be present, but its inner array may be absent, which leaves the list empty.
        JSONArray list = incident.getJSONObject("notes").optJSONArray("notes");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject note = list.getJSONObject(i);
            // A note without a location keeps a null latitude and longitude.
            JSONObject noteLoc = note.has("location") ? note.getJSONObject("location").getJSONObject("loc") : null;
            notes.add(new IncidentNote(note.getString("uploadedBy"), note.getString("description"), note.getLong("uploadedDate"),
                    note.getString("incidentID"), note.optString("noteuuid", ""), note.optString("doctype", null),
                    note.optString("type", null), note.optString("notefilename", null), note.optString("noteext", null),
                    noteLoc == null ? null : noteLoc.getString("lat"), noteLoc == null ? null : noteLoc.getString("lng")));
        }
        notesList.setAdapter(new NotesAdapter(this, notes));
    }

    /** The dialog's parts (its listeners reach the screen through it). */
    public class DetailsHolder {
        /**
         * Gives the dialog's listeners this screen as outer.
         */
        public final DemoReportDetails outer = DemoReportDetails.this;
    }

    /** Offers the community's users when "@" is typed in a note. */
    public class TagWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only a single typed character triggers it, so pasting @name inserts several
            // characters at once and is ignored; each @ typed starts a new request.
            if (count == 1 && s.charAt(start) == '@') {
                pendingTag = "@";
                // The index of the @ in the text, boxed as an Integer.
                pendingTagData = start;
                new UsersTask().execute();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /** The report and its notes. */
    public class LoadDetailsTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // The loading dialog closes in onPostExecute on every path.
            MediaUtils.showLoadingDialog(context);
        }

        @Override
        protected String doInBackground(String... params) {
            SessionManager session = SessionManager.getInstance(context);
            return new NetworkClient().getRequest(MediaUtils.getApiBaseUrl(context) + "/incident/" + feedUuid,
                    session.getUsername(), session.getPassword());
        }

        @Override
        protected void onPostExecute(String result) {
            MediaUtils.dismissLoading();
            try {
                JSONObject reply = new JSONObject(result);
                // A reply that parses but carries another httpCode shows the server's message and
                // leaves the screen as it was.
                if (reply.getInt("httpCode") != 200) {
                    MediaUtils.createMessageDialog(reply.getString("message"), context).show();
                    return;
                }
                show(reply.getJSONObject("detail"));
            } catch (JSONException | NullPointerException e) {
                // A reply that isn't the expected JSON shows the generic load error.
                MediaUtils.createMessageDialog(getString(R.string.unable_to_load_feed), context).show();
            }
        }
    }

    /** The users a note may tag (POST /getUsersListForChat), offered in a list. */
    public class UsersTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            SessionManager session = SessionManager.getInstance(context);
            // The form is empty; only the credentials go along.
            return new NetworkClient().postFormRequest(MediaUtils.getApiBaseUrl(context) + "/getUsersListForChat",
                    session.getUsername(), session.getPassword(), new ArrayList<BasicNameValuePair>());
        }

        @Override
        protected void onPostExecute(String result) {
            suggestionNames.clear();
            suggestionNameIds.clear();
            suggestionIds.clear();
            try {
                JSONArray users = new JSONObject(result).getJSONArray("detail");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    // The user's own uuid is skipped, so nobody is offered themselves.
                    if (!user.getString("uuid").equals(SessionManager.getInstance(context).getUserUuid())) {
                        suggestionNames.add(user.getString("displayname"));
                        suggestionNameIds.add(user.getString("email"));
                        suggestionIds.add(user.getString("uuid"));
                    }
                }
            } catch (JSONException | NullPointerException e) {
                // Users parsed before a failure stay in the lists and are still offered.
                e.printStackTrace();
            }
            if (suggestionNames.isEmpty()) {
                Toast.makeText(context, R.string.no_users_to_tag, Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog's rows follow suggestionNames, so the chosen index picks the same entry
            // in the other two lists.
            new AlertDialog.Builder(context).setItems(suggestionNames.toArray(new String[0]),
                    new SuggestionSelectListener(DemoReportDetails.this)).show();
        }
    }

    /** Adds the note (and the users it tags) to the report, then reloads the notes. */
    public class SubmitReportTask extends AsyncTask<String, Void, String> {
        public SubmitReportTask(Object unused) {
        }

        @Override
        protected void onPreExecute() {
            MediaUtils.showLoadingDialog(context);
        }

        @Override
        protected String doInBackground(String... params) {
            SessionManager session = SessionManager.getInstance(context);
            List<BasicNameValuePair> form = new ArrayList<>();
            form.add(new BasicNameValuePair("description", notesText));
            // Tags are joined with commas; with none, the field is an empty string.
            form.add(new BasicNameValuePair("taggedusers", String.join(",", taggedIds)));
            return new NetworkClient().postFormRequest(MediaUtils.getApiBaseUrl(context) + "/incident/" + feedUuid + "/notes",
                    session.getUsername(), session.getPassword(), form);
        }

        @Override
        protected void onPostExecute(String result) {
            MediaUtils.dismissLoading();
            try {
                JSONObject reply = new JSONObject(result);
                // On success the draft and tags are cleared before the reload, so the next dialog
                // opens empty.
                if (reply.getInt("httpCode") == 200) {
                    reportUpdated = true;
                    notesBuilder.setLength(0);
                    taggedIds.clear();
                    taggedNames.clear();
                    taggedNameIds.clear();
                    new LoadDetailsTask().execute();
                    return;
                }
                // Failures keep the draft and tags, so the note can be sent again.
                new AlertDialog.Builder(context).setMessage(reply.getString("message"))
                        .setPositiveButton(R.string.okTxt, new DismissDialogListener(DemoReportDetails.this)).show();
            } catch (JSONException | NullPointerException e) {
                new AlertDialog.Builder(context).setMessage(R.string.unable_to_process_your_request)
                        .setPositiveButton(R.string.okTxt, new DismissDialogListener(DemoReportDetails.this)).show();
            }
        }
    }
}
