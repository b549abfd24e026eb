/*
 * Runs an incident-report screen where the user attaches a photo, a video or a text-only
 * placeholder image, optionally sets severity, anonymity and seat details, and sends the report.
 * onCreate wires the views and listeners and starts two background tasks: a group-membership check
 * that can reveal the severity controls, and a reverse-geocode lookup that fills the location
 * label. Camera and gallery results return through onActivityResult, which records the file path,
 * date, time and coordinates, then calls prepareMedia to redraw the preview and recompute the
 * timestamp. Send builds a form string of URL-safe Base64 fields, appends it to the outbox JSON
 * held by SessionManager, broadcasts an outbox update and, when online, runs PostIncidentTask,
 * which drops the last outbox entry after a successful post. State is shared through public fields
 * read by the listeners, the result handlers and the three AsyncTask inner classes, which reach
 * the screen through the static instance field.
 */
package com.calvivex.app.Channels;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.calvivex.app.CustomViews.ScrollingTextView;
import com.calvivex.app.PostReportPages.DatePickerScreen;
import com.calvivex.app.PostReportPages.TimePickerScreen;
import com.calvivex.app.R;

import app.media.util.MediaUtils;
import app.channels.IncidentImageTask;
import app.channels.ChannelListTypeToken;
import app.chat.AppConstants;
import app.model.TextBase64Encoder;
import app.model.VideoThumbnailEncoder;
import app.service.SessionManager;
import app.service.NetworkClient;
import app.outbox.OutboxItem;
import app.channels.IncidentListTypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoPostIncident extends AppCompatActivity {

    /**
     * Set to the running screen in onCreate; the AsyncTask classes and some toasts read
     * SessionManager and show messages through it, so it must be assigned before any of them run.
     */
    public static DemoPostIncident instance;
    public String latitude;
    public String longitude;
    /**
     * Starts as "photo" and is switched by prepareMedia to "video" when the chosen file cannot be
     * decoded as a bitmap; it is Base64-encoded into the type parameter and decides whether the
     * still parameter is sent.
     */
    public String mediaType = "photo";
    public ImageView photoIcon;
    public ScrollingTextView locationView;
    public TextView sendButton;
    public ImageView anonymousIcon, postImage, cameraRollIcon, backButton;
    public EditText descriptionField;

    public boolean anonymous = false;
    /**
     * Holds "0" when no box is ticked and "1" to "3" for the ticked box; both back paths set it to
     * null just before finishing.
     */
    public String severityLevel = "0";
    public LinearLayout severityLayout;
    public TextView dateView, timeView;
    public Uri mediaUri;
    public String mediaPath;
    public ImageView videoIcon;
    public long timestamp;
    /**
     * Stays true until a camera or gallery result is accepted; the placeholder-saving thread and
     * prepareMedia both branch on it.
     */
    public boolean hasNoMedia = true;
    public Context appContext;
    public CheckBox severityLevel1Box, severityLevel2Box, severityLevel3Box;
    /**
     * Copied from the "channel_list" intent extra and sent, Base64-encoded, as the channels
     * parameter.
     */
    public String channelList = "";
    public EditText sectionField, rowField, seatField;
    public EditText nameField, phoneField;
    public String userName, userKey;
    /**
     * Guards against a second tap while a send is in progress; it is cleared on the out-of-memory
     * path and after the send completes.
     */
    public boolean submitting = false, duplicateFound = false;
    /**
     * Appended to the request body as it stands, without the Base64 step the other fields get.
     */
    public String base64Data = null;
    public String requestBody, channelsEncoded, severityEncoded, typeEncoded, latitudeEncoded, longitudeEncoded;
    public String elevationEncoded, descriptionEncoded, timestampEncoded, anonymousEncoded;
    public double latitudeValue, longitudeValue;
    public String country, state, city;
    public Bitmap thumbnail;
    /**
     * An empty path blocks Send; it becomes non-empty once the placeholder PNG is saved or a photo
     * or video is accepted.
     */
    public String mediaFilePath = "";
    /**
     * These start as non-null text, so prepareMedia takes its first branch unless both are set to
     * null; the result handlers overwrite them with the capture or file date and time.
     */
    public String timeText = "current_time", dateText = "current_date";
    public String exifOrientation = null;
    public ExifInterface exifData = null;
    /**
     * Only set when an EXIF orientation is found, so a file without one is rotated by whatever
     * value the previous file left here.
     */
    public float rotation = 0;
    public String dateTimeText, mediaStill;
    public double elevation;
    /**
     * MediaStore content URI the camera writes into; onCameraResult looks up the file path from
     * it.
     */
    public Uri photoUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With ADJUST_RESIZE the layout shrinks when the keyboard opens, so the lower text fields
        // stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.demo_post_feed_screen);

        instance = this;
        appContext = getApplicationContext();
        userName = SessionManager.getInstance(instance).getUsername();
        userKey = SessionManager.getInstance(instance).getPassword();

        String auth = userName + ":" + userKey;
        String encoded = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

        Bundle extras = getIntent().getExtras();
        // getExtras() is null when the launching intent carries no extras, so callers must always
        // pass "channel_list".
        channelList = extras.getString("channel_list");
        String baseUrl = MediaUtils.getApiBaseUrl(instance);

        sendButton = findViewById(R.id.action_bar_next);
        backButton = findViewById(R.id.action_bar_back);
        dateView = findViewById(R.id.currentDate);
        timeView = findViewById(R.id.currentTime);

        TextView venueName = findViewById(R.id.textViewVenueName);
        locationView = findViewById(R.id.currentLocation);
        anonymousIcon = findViewById(R.id.anonymus_status);
        postImage = findViewById(R.id.postImage);
        descriptionField = findViewById(R.id.postDescription);
        severityLayout = findViewById(R.id.severity_layout);
        severityLevel1Box = findViewById(R.id.severitylevel1_cb);
        severityLevel2Box = findViewById(R.id.severitylevel2_cb);
        severityLevel3Box = findViewById(R.id.severitylevel3_cb);
        sectionField = findViewById(R.id.SectionDescription);
        rowField = findViewById(R.id.RowDescription);
        seatField = findViewById(R.id.SeatDescription);
        nameField = findViewById(R.id.NameDescription);
        phoneField = findViewById(R.id.PhoneDescription);
        photoIcon = findViewById(R.id.photo_icon);
        videoIcon = findViewById(R.id.video_icon);
        cameraRollIcon = findViewById(R.id.cameraroll_icon);

        sendButton.setVisibility(View.VISIBLE);
        sendButton.setText(getResources().getString(R.string.send));
        // Uses the system locale rather than the app's, and right-aligns the scrolling location
        // text only for Arabic.
        String lang = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        if (lang.equals("ar")) {
            locationView.setGravity(Gravity.RIGHT);
        }

        // Draws the text-only icon into a bitmap of its intrinsic size so the preview shows
        // something before any media is chosen; this also leaves thumbnail non-null from the
        // start.
        Drawable drawable = getResources().getDrawable(R.drawable.reportpage_texticon);
        thumbnail = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumbnail);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        postImage.setImageBitmap(thumbnail);

        // Default coordinates are in place until a video's location metadata or a photo's EXIF GPS
        // tags replace them; GeocodeTask and the request body both read these strings.
        latitude = String.valueOf(AppConstants.defaultLatitude);
        longitude = String.valueOf(AppConstants.defaultLongitude);

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // The group check runs only when online; without it the severity controls are never
        // revealed on this screen.
        if (MediaUtils.isNetworkConnected(cm)) {
            CheckGroupTask checkGroupTask = new CheckGroupTask();
            checkGroupTask.execute();
        }
        try {
            // A default elevation of 0.0 counts as unset and triggers a lookup; note the
            // longitude-first argument order. When the lookup fails, elevation is NaN.
            if (AppConstants.defaultElevation != 0.0) {
                elevation = AppConstants.defaultElevation;
            } else {
                elevation = NetworkClient.fetchElevation(Double.parseDouble(longitude), Double.parseDouble(latitude));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // The loading dialog shown here is dismissed in GeocodeTask.onPostExecute, so both calls
        // must stay paired.
        if (MediaUtils.isNetworkConnected(cm)) {
            MediaUtils.showLoadingDialog(this);
            GeocodeTask geocodeTask = new GeocodeTask();
            geocodeTask.execute();
        } else {
            MediaUtils.showNoInternetDialog(appContext);
        }
        Date currentTime = Calendar.getInstance().getTime();
        // Date and time use the default locale; for example, 14:05:09 is shown as "14:05:09"
        // because HH is the 24-hour field.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("HH:mm:ss");
        String time = dateFormat1.format(currentTime);
        String date = dateFormat.format(currentTime);
        dateView.setText(date);
        timeView.setText(time);
        // Joined time-first here; prepareMedia rebuilds it date-first before parsing, so this
        // value is only used until media is chosen.
        dateTimeText = time + " " + date;
        // Whole seconds since the epoch, e.g. 1234567890123 ms becomes 1234567890; prepareMedia
        // may overwrite it from the media date.
        timestamp = Long.parseLong(Long.valueOf(System.currentTimeMillis() / 1000).toString());

        // Each listener unticks the other two boxes before storing its own level. Unticking a
        // ticked box fires that box's listener, which writes "0", so the own-level assignment must
        // come last; for example, ticking box 2 while box 1 is ticked unticks box 1 (which sets
        // "0") and then sets "2".
        severityLevel1Box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    severityLevel2Box.setChecked(false);
                    severityLevel3Box.setChecked(false);
                    severityLevel = "1";
                } else {
                    severityLevel = "0";
                }
            }
        });

        severityLevel2Box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    severityLevel1Box.setChecked(false);
                    severityLevel3Box.setChecked(false);
                    severityLevel = "2";
                } else {
                    severityLevel = "0";
                }
            }
        });

        severityLevel3Box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    severityLevel1Box.setChecked(false);
                    severityLevel2Box.setChecked(false);
                    severityLevel = "3";
                } else {
                    severityLevel = "0";
                }
            }
        });

        // Toggles the flag and its icon; the flag is later sent as the Base64 of "true" or
        // "false", e.g. "dHJ1ZQ==" for true.
        anonymousIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (anonymous) {
                    anonymousIcon.setImageResource(R.drawable.checkbox_unchecked_white);
                    anonymous = false;
                } else {
                    anonymousIcon.setImageResource(R.drawable.checkbox_checked_white);
                    anonymous = true;
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String itemDescription;
                // A report is accepted only when mediaFilePath is non-empty; otherwise the else
                // branch shows a toast.
                if (!mediaFilePath.isEmpty()) {
                    if (submitting) {
                        return;
                    }
                    submitting = true;
                    sendButton.setVisibility(View.INVISIBLE);
                    // This handler runs on the UI thread, so runOnUiThread executes the
                    // IncidentImageTask at once, before any of the fields below are read.
                    runOnUiThread(new IncidentImageTask(DemoPostIncident.this));
                    String sectionId = sectionField.getText().toString().trim();
                    String rowId = rowField.getText().toString().trim();
                    String seatId = seatField.getText().toString().trim();
                    String Name = nameField.getText().toString().trim();
                    String Phone = phoneField.getText().toString().trim();

                    // The composed seat text replaces the typed description only when section, row
                    // and seat are all non-empty; name and phone may be blank. For example,
                    // section 12, row B, seat 7 and empty name and phone give "Section 12 - Row B
                    // - Seat 7 - Name  - Phone number ".
                    if (sectionId.isEmpty() || rowId.isEmpty() || seatId.isEmpty()) {
                        itemDescription = descriptionField.getText().toString().trim();
                    } else {
                        itemDescription = "Section " + sectionId + " - Row " + rowId + " - Seat " + seatId + " - Name " + Name + " - Phone number " + Phone;
                    }
                    // URL_SAFE and NO_WRAP keep each value free of '+', '/' and line breaks so it
                    // can be joined into the form string, but '=' padding stays; for example,
                    // "photo" encodes to "cGhvdG8=".
                    typeEncoded = Base64.encodeToString(mediaType.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                    latitudeEncoded = Base64.encodeToString(latitude.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                    longitudeEncoded = Base64.encodeToString(longitude.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                    elevationEncoded = Base64.encodeToString(String.valueOf(elevation).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

                    descriptionEncoded = Base64.encodeToString(itemDescription.trim().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                    severityEncoded = Base64.encodeToString(severityLevel.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                    timestampEncoded = Base64.encodeToString(String.valueOf(timestamp).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                    anonymousEncoded = Base64.encodeToString(String.valueOf(anonymous).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                    channelsEncoded = Base64.encodeToString(channelList.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

                    // Video reports carry an extra still parameter; the order of the other
                    // parameters is the same in both branches.
                    if (mediaType.equalsIgnoreCase("video")) {
                        requestBody = "type=" + typeEncoded + "&latitude=" + latitudeEncoded + "&longitude=" + longitudeEncoded
                                + "&description=" + descriptionEncoded + "&timestamp=" + timestampEncoded + "&anonymous=" + anonymousEncoded
                                + "&channels=" + channelsEncoded + "&elevation=" + elevationEncoded + "&severitylevel=" + severityEncoded + "&still=" + mediaStill
                                + "&base64Data=" + base64Data;
                    } else {
                        requestBody = "type=" + typeEncoded + "&latitude=" + latitudeEncoded + "&longitude=" + longitudeEncoded
                                + "&description=" + descriptionEncoded + "&timestamp=" + timestampEncoded + "&anonymous=" + anonymousEncoded
                                + "&channels=" + channelsEncoded + "&elevation=" + elevationEncoded + "&severitylevel=" + severityEncoded + "&base64Data=" + base64Data;
                    }

                    // The outbox entry keeps the typed description field, not the composed seat
                    // text, together with the full request body.
                    OutboxItem outboxItem = new OutboxItem(descriptionField.getText().toString().trim(), requestBody, true);
                    ArrayList<OutboxItem> outbox = new ArrayList<>();
                    Gson gson = new Gson();

                    String json = SessionManager.getInstance(instance).getOutboxJson();
                    // The Type from ChannelListTypeToken tells Gson which list type to build from
                    // the stored outbox JSON.
                    Type listType = new ChannelListTypeToken(DemoPostIncident.this).getType();

                    for (int i = 0; i < outbox.size(); i++) {
                        if (outbox.get(i).description.equals(descriptionField.getText().toString().trim())) {
                            duplicateFound = true;
                        }
                    }
                    if (duplicateFound) {
                        return;
                    }
                    // Reads the saved outbox; Gson returns null for a null or empty string, which
                    // the next check turns into a fresh list.
                    outbox = (ArrayList<OutboxItem>) gson.fromJson(json, listType);

                    if (outbox == null || outbox.size() <= 0) {
                        outbox = new ArrayList<>();
                    }

                    // The new entry is appended last, and PostIncidentTask.onPostExecute relies on
                    // that position when it removes the last stored entry after a successful
                    // upload.
                    outbox.add(outboxItem);
                    try {
                        // If serialising runs out of memory, the outbox is not saved and the send
                        // stops before the broadcast and upload below.
                        json = new Gson().toJson(outbox);
                        SessionManager.getInstance(instance).setOutboxJson(json);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        submitting = false;
                        sendButton.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Broadcasts the outbox-update action so any receiver for it can reload the
                    // saved outbox.
                    Intent intent = new Intent();
                    intent.setAction("com.calvivex.UPDATE_OUTBOX");
                    DemoPostIncident.this.sendBroadcast(intent);
                    ConnectivityManager cm =
                            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Offline, the entry simply stays in the saved outbox and no upload is started
                    // from this screen.
                    if (MediaUtils.isNetworkConnected(cm)) {
                        PostIncidentTask postIncidentTask = new PostIncidentTask();
                        postIncidentTask.execute();
                    }
                    // finish() does not stop this method; the reset, the re-shown button and the
                    // toast still run before the screen closes.
                    finish();
                    mediaFilePath = "";
                    submitting = false;
                    sendButton.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), getString(R.string.sending_report), Toast.LENGTH_LONG).show();
                } else {

                    submitting = false;
                    Toast.makeText(DemoPostIncident.instance, "Please select photo/video", Toast.LENGTH_SHORT).show();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConstants.isReportPending = false;
                View view1 = DemoPostIncident.this.getCurrentFocus();
                if (view1 != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
                severityLevel = null;
                finish();
            }
        });

        // Each photo tap advances the capture counter twice, once inside createOutputUri and once
        // here; for example, 5 becomes 7, and the MediaStore title is 7. The camera writes into
        // the new MediaStore row given by photoUri, not into mediaUri.
        photoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConstants.captureSource = "Take Photo";
                mediaUri = createOutputUri();
                int captureCount = SessionManager.getInstance(appContext).getCaptureCount();
                SessionManager.getInstance(appContext).setCaptureCount(++captureCount);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, captureCount);

                photoUri = appContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // When no camera app can handle the intent, the tap does nothing; request code 102
                // routes the result to onCameraResult.
                if (intent.resolveActivity(appContext.getPackageManager()) != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(intent, 102);
                }
            }
        });

        videoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionManager session = SessionManager.getInstance(appContext);
                // The duration limit is refreshed from the session before each capture and kept in
                // both seconds and milliseconds; for example, 30 s gives 30000 ms, which
                // handleVideoResult compares against.
                AppConstants.maxVideoSeconds = session.getMaxVideoDuration();
                AppConstants.maxVideoDurationMs = AppConstants.maxVideoSeconds * 1000;
                mediaUri = createOutputUri();
                AppConstants.captureSource = "Take Video";
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (intent.resolveActivity(appContext.getPackageManager()) != null) {
                    // The limits passed to the camera are the session's duration, quality 0 for
                    // low quality, and 20971520 bytes (20 × 1024 × 1024); request code 104 routes
                    // the result to handleVideoResult.
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, AppConstants.maxVideoSeconds);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 20971520L);
                    startActivityForResult(intent, 104);
                }
            }
        });

        cameraRollIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionManager session = SessionManager.getInstance(appContext);
                AppConstants.maxVideoSeconds = session.getMaxVideoDuration();
                AppConstants.maxVideoDurationMs = AppConstants.maxVideoSeconds * 1000;
                AppConstants.captureSource = "Choose from Library";
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                startActivityForResult(intent, 103);
            }
        });

        // Save the text-only placeholder image so a report can be sent without media
        new Thread(new Runnable() {
            @Override
            public void run() {
                // hasNoMedia is checked when the thread runs, not when it is created; the saved
                // PNG path is what lets a text-only report pass Send's non-empty check.
                if (hasNoMedia) {
                    Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.reportpage_texticon);
                    File file = new File(appContext.getFilesDir(), "TextOnlyImageNew.PNG");
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                        mediaFilePath = file.getPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Refreshes the preview and date fields after media changes. With no media it redraws the
     * placeholder; otherwise it decodes the file at reduced size, decides mediaType by whether a
     * bitmap can be decoded, applies the EXIF rotation and shows a 512-pixel-wide thumbnail. It
     * then turns the date and time strings into the timestamp and re-runs the geocode lookup for
     * the current coordinates. Called from the UI thread, its runOnUiThread blocks run
     * immediately.
     */
    public final void prepareMedia() {
        if (hasNoMedia) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Drawable drawable = getResources().getDrawable(R.drawable.reportpage_texticon);
                    thumbnail = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(thumbnail);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    postImage.setImageBitmap(thumbnail);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap largeImage = null;
                    try {
                        // The full-size image is shown first, but it is replaced below by the
                        // scaled thumbnail whenever one exists.
                        largeImage = MediaUtils.loadBitmapIfExists(mediaFilePath);
                        ExifInterface exif = new ExifInterface(mediaFilePath);
                        exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                        File file = new File(mediaFilePath);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // With inJustDecodeBounds, this first decode only fills outWidth and
                        // outHeight and returns no bitmap, so the real decode needs a second
                        // stream.
                        options.inJustDecodeBounds = true;
                        try {
                            FileInputStream inputStream1 = new FileInputStream(file);
                            BitmapFactory.decodeStream(inputStream1, null, options);
                            inputStream1.close();

                            // Pick a power-of-two sample size so the decoded image stays near 1024 px
                            int scale = 1;
                            if (options.outHeight > 1024 || options.outWidth > 1024) {

                                // Worked example: a 4000-pixel longest side gives 1024/4000 =
                                // 0.256, log base 0.5 of that is about 1.97, which rounds to 2, so
                                // scale is 4 and the decoded side is about 1000 px. At 1024 px or
                                // less the scale stays 1.
                                scale = (int) Math.pow(2, (int) Math.round(Math.log(1024 / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
                            }

                            // Decode Bitmap
                            BitmapFactory.Options options2 = new BitmapFactory.Options();
                            // BitmapFactory keeps every scale-th pixel in each direction, so scale
                            // 4 cuts the pixel count by 16.
                            options2.inSampleSize = scale;
                            FileInputStream inputStream2 = new FileInputStream(file);
                            thumbnail = BitmapFactory.decodeStream(inputStream2, null, options2);
                            inputStream2.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A null decode means the file is not a readable image, so a micro video
                        // thumbnail is tried and the media is treated as video. If opening the
                        // file throws instead, thumbnail keeps its earlier bitmap and the media
                        // counts as a photo.
                        if (thumbnail == null) {
                            thumbnail = ThumbnailUtils.createVideoThumbnail(mediaFilePath, MediaStore.Video.Thumbnails.MICRO_KIND);
                            mediaType = "video";
                        } else {
                            mediaType = "photo";
                        }
                        // Maps the EXIF orientation number to a rotation angle: 0–1 gives 0°, 2–4
                        // gives 180°, 7–8 gives 270°, and any other value, including 5 and 6,
                        // gives 90°.
                        if (exifOrientation != null) {
                            if (Integer.parseInt(exifOrientation) >= 0 && Integer.parseInt(exifOrientation) <= 1) {
                                rotation = 0;
                            } else if (Integer.parseInt(exifOrientation) >= 2 && Integer.parseInt(exifOrientation) <= 4) {
                                rotation = 180;
                            } else if (Integer.parseInt(exifOrientation) >= 7 && Integer.parseInt(exifOrientation) <= 8) {
                                rotation = 270;
                            } else {
                                rotation = 90;
                            }
                        }
                        if (largeImage != null) {
                            Bitmap rotatedImage = rotateBitmap(largeImage, rotation);
                            postImage.setImageBitmap(rotatedImage);
                        }
                        if (thumbnail != null) {
                            int targetWidth = 512;
                            // Width is fixed at 512 and height follows the aspect ratio; for
                            // example, a 1000×750 thumbnail becomes 512×384 before rotation.
                            double aspectRatio = (double) thumbnail.getHeight() / (double) thumbnail.getWidth();
                            int targetHeight = (int) (targetWidth * aspectRatio);
                            Bitmap result = Bitmap.createScaledBitmap(thumbnail, targetWidth, targetHeight, true);
                            result = rotateBitmap(result, rotation);
                            postImage.setImageBitmap(result);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        // Both strings are always set in the shown code, so the picker screens' static values are
        // used only if both are null.
        if ((timeText != null) && (dateText != null)) {
            dateView.setText(dateText);
            timeView.setText(timeText);
            dateTimeText = dateText + " " + timeText;
        } else {
            dateView.setText(DatePickerScreen.selectedDate);
            timeView.setText(TimePickerScreen.selectedTime);
            dateTimeText = DatePickerScreen.selectedDate + " " + TimePickerScreen.selectedTime;
        }
        // The pattern must match dateText + " " + timeText, e.g. "MMM dd, yyyy" followed by
        // "HH:mm:ss"; the initial "current_date" text fails to parse, leaving timestamp unchanged.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
        try {
            Date date = dateFormat.parse(dateTimeText);
            String milis = String.valueOf(date.getTime());
            long seconds = 0;
            // The parsed value has whole-second precision, so its milliseconds end in "000" and
            // are divided down to seconds; for example, 1234567890000 ms becomes 1234567890.
            if (milis.endsWith("000")) {
                seconds = date.getTime() / 1000;
                timestamp = seconds;
            } else {
                seconds = date.getTime();
                timestamp = seconds;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Coordinates may have just changed from media metadata, so the location label is looked
        // up again when online.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (MediaUtils.isNetworkConnected(cm)) {
            MediaUtils.showLoadingDialog(this);
            GeocodeTask geocodeTask = new GeocodeTask();
            geocodeTask.execute();
        } else {
            MediaUtils.showNoInternetDialog(appContext);
        }
    }

    /**
     * Videos go to VideoThumbnailEncoder and every other type to TextBase64Encoder; the created
     * object is not kept here.
     */
    public final void startUpload(final String type, final String path) {
        if (type.equals("video")) {
            new VideoThumbnailEncoder(type, path);
        } else {
            new TextBase64Encoder(type, path);
        }
    }

    /**
     * Returns a new bitmap rotated about the origin with filtering; for 90° or 270°, width and
     * height swap, e.g. 512×384 becomes 384×512.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Runs only if photoUri was set by the photo tap. It reads the file path from the MediaStore
     * DATA column, stamps the current date and time, hands the path to startUpload, and then
     * redraws through prepareMedia.
     */
    public final void onCameraResult() {
        if (photoUri != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(photoUri, projection, null, null, null);
            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            mediaPath = cursor.getString(column_index_data);
            hasNoMedia = false;

            Date currentTime = Calendar.getInstance().getTime();
            SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy");
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
            dateText = sdf1.format(currentTime);
            timeText = sdf2.format(currentTime);

            startUpload("photo", mediaPath);
            mediaFilePath = mediaPath;
            if (latitude != null && longitude != null) {
                String test = String.valueOf(latitude);
                test = String.valueOf(longitude);
                prepareMedia();
            }
        }
    }

    /**
     * Reads the whole file into a byte array sized by its length and returns it as unwrapped
     * standard Base64; it returns an empty string when the file cannot be opened or read.
     */
    public final String encodeFileToBase64(String imageFile) {
        String encodingString = "";
        try {
            File file = new File(imageFile);
            byte buffer[] = new byte[(int) file.length()];
            FileInputStream inputStream = new FileInputStream(file);
            try {
                inputStream.read(buffer);
            } finally {
                inputStream.close();
            }
            encodingString = Base64.encodeToString(buffer, Base64.NO_WRAP);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return encodingString;
    }

    /**
     * Advances the stored capture counter and names a file in app storage after it, zero-padded to
     * eight digits; for example, counter 41 becomes 42 and "image00000042.jpeg".
     */
    public final Uri createOutputUri() {
        int captureCount = SessionManager.getInstance(appContext).getCaptureCount();
        SessionManager.getInstance(appContext).setCaptureCount(++captureCount);
        File file = new File(appContext.getFilesDir(), String.format("image%08d.jpeg", captureCount));
        return Uri.fromFile(file);
    }

    /**
     * Validates a recorded video by size and duration, then records its path, takes coordinates
     * from the video's location metadata when present, and refreshes the preview. A null intent or
     * null data URI is ignored without any message.
     */
    public final void handleVideoResult(Intent data) throws IOException {
        if (null != data) {
            Date currentTime = Calendar.getInstance().getTime();
            SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy");
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
            dateText = sdf1.format(currentTime);
            timeText = sdf2.format(currentTime);

            if (data.getData() != null) {
                hasNoMedia = false;
                mediaUri = data.getData();
                // When the content URI cannot be resolved to a file path, the URI's own path is
                // used instead.
                mediaPath = AppConstants.getRealPathFromUri(appContext, mediaUri);
                if (mediaPath == null) {
                    mediaPath = mediaUri.getPath();
                }
                long videoDuration = 0;
                File file = new File(mediaPath);
                long size = file.length();
                // Size is counted in whole KiB, so a file under 1024 bytes gives 0 and is reported
                // as not valid.
                int size1 = Integer.parseInt(String.valueOf(size / 1024));
                // Duration is read only for these four extensions; other files keep a duration of
                // 0, so only the size limit applies to them.
                if (mediaPath.endsWith(".mp4") || mediaPath.endsWith(".3gp") || mediaPath.endsWith(".mkv") || mediaPath.endsWith(".avi")) {
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(mediaPath);
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        videoDuration = Long.parseLong(duration);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                // Rejects 0 KiB, 100000 KiB or more, and any clip whose duration reaches the
                // limit. For example, with a 30 s limit a clip of exactly 30000 ms is rejected
                // because the test is inclusive.
                if (size1 <= 0 || size1 >= 100000 || videoDuration >= AppConstants.maxVideoDurationMs) {
                    String msg;
                    // Only a zero size gets the not-valid message; oversize files and long clips
                    // both get the size-and-seconds message.
                    if (size1 == 0) {
                        msg = getResources().getString(R.string.media_not_valid);
                    } else {
                        msg = getResources().getString(R.string.file_size_more) + " " + AppConstants.maxVideoSeconds + " " + getResources().getString(R.string.seconds_or_less);
                    }
                    MediaUtils.createMessageDialog(msg, this).show();
                } else {
                    startUpload("video", mediaPath);
                    mediaFilePath = mediaPath;
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(mediaFilePath);
                    String loc = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                    retriever.release();
                    String latitude1 = null;
                    String longitude1 = null;
                    // Split the location metadata into its signed latitude and longitude parts
                    if ((loc != null)) {
                        if (loc.startsWith("+")) {
                            if (loc.substring(1).contains("+")) {
                                latitude1 = loc.substring(1, loc.lastIndexOf("+"));
                                longitude1 = loc.substring(loc.lastIndexOf("+") + 1);
                            } else {
                                latitude1 = loc.substring(1, loc.lastIndexOf("-"));
                                longitude1 = loc.substring(loc.lastIndexOf("-"));
                            }
                        } else {
                            if (loc.substring(1).contains("+")) {
                                latitude1 = loc.substring(0, loc.lastIndexOf("+"));
                                longitude1 = loc.substring(loc.lastIndexOf("+") + 1);
                            } else {
                                latitude1 = loc.substring(0, loc.lastIndexOf("-"));
                                longitude1 = loc.substring(loc.lastIndexOf("-"));
                            }
                        }
                    }
                    // The coordinates are replaced only after the elevation call returns, so a
                    // number that fails to parse leaves the previous coordinates and elevation in
                    // place.
                    if ((latitude1 != null) && (longitude1 != null)) {
                        try {
                            elevation = NetworkClient.fetchElevation(Double.parseDouble(longitude1), Double.parseDouble(latitude1));
                            latitude = latitude1;
                            longitude = longitude1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String test = String.valueOf(latitude);
                    test = String.valueOf(longitude);
                    prepareMedia();
                }
            }
        }
    }

    /**
     * Routes results by request code: 102 for the camera photo, 104 for the recorded video, 103
     * for a gallery pick. Results other than RESULT_OK are ignored, so cancelling leaves the
     * current media unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 102:
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    onCameraResult();
                }
                break;
            case 104:
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    try {
                        handleVideoResult(data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 103:
                if (resultCode == AppCompatActivity.RESULT_OK && (null != data)) {
                    hasNoMedia = false;
                    mediaUri = data.getData();
                    // A URI that cannot be resolved gives a null path; new File(null) throws
                    // NullPointerException, which is caught, and the null file leads to the
                    // not-valid message below.
                    String fileUri = AppConstants.getRealPathFromUri(appContext, mediaUri);
                    File file = null;
                    try {
                        file = new File(fileUri);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    String msg;
                    if (file != null) {
                        String info = "Exif: " + fileUri;

                        // The EXIF fields gathered into info and the GPS pair read here do not
                        // affect the outcome; any read error is caught so that the size check
                        // still runs.
                        try {
                            ExifInterface exif = new ExifInterface(fileUri);
                            String attributeTag = ExifInterface.TAG_IMAGE_LENGTH;
                            info += "\nIMAGE_LENGTH: " + exif.getAttribute(attributeTag);
                            attributeTag = ExifInterface.TAG_IMAGE_WIDTH;
                            info += "\nIMAGE_WIDTH: " + exif.getAttribute(attributeTag);
                            attributeTag = ExifInterface.TAG_DATETIME;
                            info += "\n DATETIME: " + exif.getAttribute(attributeTag);
                            attributeTag = ExifInterface.TAG_MAKE;
                            info += "\n TAG_MAKE: " + exif.getAttribute(attributeTag);
                            attributeTag = ExifInterface.TAG_MODEL;
                            info += "\n TAG_MODEL: " + exif.getAttribute(attributeTag);
                            attributeTag = ExifInterface.TAG_ORIENTATION;
                            info += "\n TAG_ORIENTATION: " + exif.getAttribute(attributeTag);
                            attributeTag = ExifInterface.TAG_WHITE_BALANCE;
                            info += "\n TAG_WHITE_BALANCE: " + exif.getAttribute(attributeTag);
                            attributeTag = ExifInterface.TAG_FOCAL_LENGTH;
                            info += "\n TAG_FOCAL_LENGTH: " + exif.getAttribute(attributeTag);
                            attributeTag = ExifInterface.TAG_FLASH;
                            info += "\n TAG_FLASH: " + exif.getAttribute(attributeTag);

                            float[] latlng = new float[2];
                            if (exif.getLatLong(latlng)) {
                                final float latitude = latlng[0];
                                final float longitude = latlng[1];
                            }
                        } catch (IOException | NullPointerException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        long videoDuration = 0;
                        long size = file.length();
                        int size1 = Integer.parseInt(String.valueOf(size / 1024));

                        if (fileUri.endsWith(".mp4") || fileUri.endsWith(".3gp") || fileUri.endsWith(".mkv") || fileUri.endsWith(".avi")) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(fileUri);
                                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                videoDuration = Long.parseLong(duration);
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    retriever.release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The same limits as the video path apply here to both images and videos
                        // picked from the gallery.
                        if (size1 <= 0 || size1 >= 100000 || videoDuration >= AppConstants.maxVideoDurationMs) {
                            if (size1 == 0) {
                                msg = getResources().getString(R.string.media_not_valid);
                            } else {
                                msg = getResources().getString(R.string.file_size_more) + " " + AppConstants.maxVideoSeconds + getResources().getString(R.string.seconds_or_less);
                            }
                            MediaUtils.createMessageDialog(msg, this).show();
                        } else {
                            // Gallery picks are always passed to startUpload as "photo", whatever
                            // the file type; mediaType itself is decided later by prepareMedia.
                            startUpload("photo", fileUri);
                            mediaFilePath = fileUri;
                            String latitude1 = null;
                            String longitude1 = null;
                            try {
                                ExifInterface exif = new ExifInterface(mediaFilePath);
                                exifData = exif;
                                try {
                                    String modiDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
                                    String attrLATITUDE = exifData.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                                    String attrLATITUDE_REF = exifData.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                                    String attrLONGITUDE = exifData.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                                    String attrLONGITUDE_REF = exifData.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                                    // GPS coordinates are used only when all four tags are
                                    // present; otherwise latitude and longitude stay unchanged.
                                    if ((attrLATITUDE != null) && (attrLATITUDE_REF != null) && (attrLONGITUDE != null)
                                            && (attrLONGITUDE_REF != null)) {
                                        // The reference tag sets the sign: any latitude reference
                                        // other than "N" and any longitude reference other than
                                        // "E" negates the value from parseCoordinate. For example,
                                        // "S" with 33.86 gives "-33.86".
                                        if (attrLATITUDE_REF.equals("N")) {
                                            latitude1 = String.valueOf(AppConstants.parseCoordinate(attrLATITUDE));
                                        } else {
                                            latitude1 = String.valueOf(0 - AppConstants.parseCoordinate(attrLATITUDE));
                                        }

                                        if (attrLONGITUDE_REF.equals("E")) {
                                            longitude1 = String.valueOf(AppConstants.parseCoordinate(attrLONGITUDE));
                                        } else {
                                            longitude1 = String.valueOf(0 - AppConstants.parseCoordinate(attrLONGITUDE));
                                        }
                                        if ((latitude1 != null) && (longitude1 != null)) {
                                            try {
                                                double elevation2 = NetworkClient.fetchElevation(Double.parseDouble(longitude), Double.parseDouble(latitude1));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // EXIF dates use colons, as in the "yyyy:MM:dd HH:mm:ss"
                                    // pattern; they are split into the "MMM dd, yyyy" and
                                    // "HH:mm:ss" forms that prepareMedia joins and parses back
                                    // into the timestamp.
                                    if (modiDate != null) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                                        Date date = sdf.parse(modiDate);
                                        sdf.applyPattern("MMM dd, yyyy");
                                        dateText = sdf.format(date);

                                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                                        date = sdf1.parse(modiDate);
                                        sdf1.applyPattern("HH:mm:ss");
                                        timeText = sdf1.format(date);
                                    } else {
                                        // Without an EXIF date, the file's last-modified time is
                                        // used for both the date and the time text.
                                        File mediaFile = new File(mediaFilePath);
                                        Long mul = mediaFile.lastModified();
                                        dateText = AppConstants.formatDate(mul);
                                        timeText = AppConstants.formatTime(mul);
                                    }
                                    // A coordinate of exactly "0.0" on either axis counts as
                                    // missing, and the default coordinates are restored.
                                    if ((latitude1 != null) && (longitude1 != null)) {
                                        if ((!latitude1.equals("0.0")) && (!longitude1.equals("0.0"))) {
                                            latitude = latitude1;
                                            longitude = longitude1;
                                        } else {
                                            latitude = String.valueOf(AppConstants.defaultLatitude);
                                            longitude = String.valueOf(AppConstants.defaultLongitude);
                                        }
                                    }
                                    // prepareMedia runs only if every step above succeeded; any
                                    // exception skips it and the preview keeps its previous
                                    // content.
                                    prepareMedia();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        msg = getResources().getString(R.string.media_not_valid);
                        MediaUtils.createMessageDialog(msg, this).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the on-screen back button, which clears AppConstants.isReportPending, this path
     * resets ReportScreenState; both hide the keyboard, set severityLevel to null and finish.
     */
    @Override
    public void onBackPressed() {
        ReportScreenState.reset();
        View view1 = getCurrentFocus();
        if (view1 != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
        }
        severityLevel = null;
        finish();
    }

    /**
     * Posts requestBody to the incident endpoint off the UI thread. It must run after the send
     * handler has built requestBody, because it reads that field when it runs.
     */
    public class PostIncidentTask extends AsyncTask {

        /**
         * uploadStatus becomes "no" only when the post throws; success in onPostExecute is judged
         * by uploadResult being non-null instead.
         */
        public String uploadResult = null, uploadStatus = "yes";

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            String Username = SessionManager.getInstance(DemoPostIncident.instance).getUsername();
            String Password = SessionManager.getInstance(DemoPostIncident.instance).getPassword();

            NetworkClient networkClient = new NetworkClient();

            String baseUrl = MediaUtils.getApiBaseUrl(appContext);
            String apiEndPoint = baseUrl + "/incident";

            try {
                Context appContext = getApplicationContext();

                // Credentials are re-read from SessionManager here rather than reusing the
                // screen's userName and userKey fields.
                uploadResult = networkClient.postJsonRequest(Username, Password, apiEndPoint, requestBody);
            } catch (Exception e) {
                e.printStackTrace();
                uploadStatus = "no";
            }
            return uploadStatus;
        }

        @Override
        public void onPostExecute(Object result) {
            // On success, the outbox is re-read and its last entry removed, relying on the entry
            // appended by the send handler still being last; an empty or unparsable store is reset
            // to an empty string.
            if (uploadResult != null) {
                Toast.makeText(DemoPostIncident.instance, getResources().getString(R.string.post_success), Toast.LENGTH_LONG).show();
                Gson gson1 = new Gson();
                String outBoxHistory = SessionManager.getInstance(DemoPostIncident.instance).getOutboxJson();
                Type listType1 = new IncidentListTypeToken(this).getType();
                ArrayList<OutboxItem> data = new ArrayList<>();
                data = (ArrayList<OutboxItem>) gson1.fromJson(outBoxHistory, listType1);
                if (data != null && data.size() > 0) {
                    data.remove(data.size() - 1);
                    outBoxHistory = gson1.toJson(data);
                    SessionManager.getInstance(DemoPostIncident.instance).setOutboxJson(outBoxHistory);
                } else {
                    SessionManager.getInstance(DemoPostIncident.instance).setOutboxJson("");
                }
                Intent intent = new Intent();
                intent.setAction("com.calvivex.UPDATE_OUTBOX");
                // Broadcasts the same outbox-update action as the send handler, so receivers
                // reload the outbox after the entry is removed.
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Reverse-geocodes the current latitude and longitude strings through the API and writes a
     * place label into locationView; it is started from onCreate and again from every prepareMedia
     * call.
     */
    public class GeocodeTask extends AsyncTask {

        public String geocodeResult = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            String user = SessionManager.getInstance(DemoPostIncident.instance).getUsername();
            String key = SessionManager.getInstance(DemoPostIncident.instance).getPassword();
            // The coordinate strings are parsed on the background thread; a value from media
            // metadata that is not a number stops the task here.
            latitudeValue = Double.parseDouble(latitude);
            longitudeValue = Double.parseDouble(longitude);

            NetworkClient networkClient = new NetworkClient();
            String baseUrl = MediaUtils.getApiBaseUrl(instance);
            // The parsed doubles are placed into the query as Java prints them, e.g. 37.42 and
            // -122.08.
            String urlString = baseUrl + "/geocode?latitude=" + latitudeValue + "&longitude=" + longitudeValue;
            geocodeResult = networkClient.getRequest(urlString, user, key);


            return geocodeResult;
        }

        @Override
        public void onPostExecute(Object result) {

            String text = (String) result;
            // The loading dialog from onCreate or prepareMedia is dismissed before the response is
            // checked, so it closes whether or not the lookup succeeded.
            runOnUiThread(MediaUtils::dismissLoading);
            if (text != null) {
                try {

                    // Expects httpCode, message and a detail object with country, state and city;
                    // any missing key throws JSONException, which is caught and leaves the label
                    // unchanged.
                    JSONObject jsonTop = new JSONObject(geocodeResult);
                    int code = jsonTop.getInt("httpCode");
                    String message = jsonTop.getString("message");
                    JSONObject jsonDetail = jsonTop.getJSONObject("detail");
                    country = jsonDetail.getString("country");
                    state = jsonDetail.getString("state");
                    city = jsonDetail.getString("city");
                    // Shows the most specific form available; for example, city A, state B and
                    // country C are shown as "A, B, C".
                    if (city != null) {
                        locationView.setText(city + ", " + state + ", " + country);
                    } else if (state != null) {
                        locationView.setText(state + ", " + country);
                    } else if (country != null) {
                        locationView.setText(country);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // A null response, such as a failed request, shows the unknown-location text.
                locationView.setText(getString(R.string.unknown_location));
            }
        }
    }

    /**
     * Asks the API whether the stored user UUID belongs to a user group and reveals the severity
     * layout when it does; it runs once from onCreate when online.
     */
    public class CheckGroupTask extends AsyncTask {

        public String groupResult = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            String user = SessionManager.getInstance(DemoPostIncident.instance).getUsername();
            String key = SessionManager.getInstance(DemoPostIncident.instance).getPassword();
            String uuidVal = SessionManager.getInstance(DemoPostIncident.instance).getUserUuid();

            try {
                ArrayList nameValuePairs = new ArrayList<>();
                // The UUID is sent as a single form field named "uuid".
                nameValuePairs.add(new BasicNameValuePair("uuid", uuidVal));
                NetworkClient networkClient = new NetworkClient();
                String baseUrl = MediaUtils.getApiBaseUrl(instance);
                String urlString = baseUrl + "/incident/checkforusergroup";
                groupResult = networkClient.postFormRequest(urlString, user, key, nameValuePairs);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return groupResult;
        }

        @Override
        public void onPostExecute(Object result) {

            String text = (String) result;
            if (text != null) {
                try {
                    JSONObject jsonTop = new JSONObject(groupResult);
                    int code = jsonTop.getInt("httpCode");
                    String message = jsonTop.getString("message");
                    // detail must be a JSON boolean; the layout is only ever made visible here,
                    // never hidden, and a false value leaves it as it is.
                    boolean isUserInGroup = jsonTop.getBoolean("detail");
                    if (Boolean.valueOf(isUserInGroup)) {
                        severityLayout.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
