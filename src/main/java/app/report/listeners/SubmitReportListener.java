/*
 * Turns the report form into a queued upload when the send button is tapped. onClick walks the
 * activity's parallel lists fieldNames, showTypes and fieldTypes, together with the fieldValues
 * and checkedStates maps, to flag empty mandatory fields and set a pass or fail label. If nothing
 * is missing and no send is in progress, it Base64-encodes each report value into a form-style
 * string in activity.userName. It then appends an OutboxItem to the JSON outbox held by
 * SessionManager, broadcasts an outbox update, starts an upload when online, and returns to the
 * main screen.
 */
package app.report.listeners;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.PostReportPages.PostAnIncident;
import com.calvivex.app.R;

import app.media.util.MediaUtils;
import app.outbox.OutboxItem;
import app.service.ApiConstants;
import app.service.SessionManager;

import app.util.UrlBuilder;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates user input and queues the report for submission.
 */
public final class SubmitReportListener implements View.OnClickListener {

    /**
     * Host activity reference.
     */
    public final PostAnIncident activity;

    /**
     * Creates the listener with a host activity.
     *
     * @param host post incident activity
     */
    public SubmitReportListener(final PostAnIncident host) {
        activity = host;
    }

    /**
     * Validates required fields, builds the report payload, and stores it
     * in the outbox for background sync.
     *
     * @param view clicked view
     */
    @Override
    public void onClick(final View view) {
        // hasError collects every failed check, so each missing field gets its own toast before
        // the send is refused.
        boolean hasError = false;

        // fieldNames, showTypes and fieldTypes are read at the same index, so they must be equally
        // long and in the same order. fieldValues needs an entry for every name, because isEmpty
        // is called on the result.
        for (int i = 0; i < activity.fieldNames.size(); i++) {
            final String show = activity.showTypes.get(i);
            final String fieldName = activity.fieldNames.get(i);
            final String value = activity.fieldValues.get(fieldName);
            final String type = activity.fieldTypes.get(i);

            if (show != null && show.equalsIgnoreCase("mandatory")) {
                if (activity.fieldValues.get(activity.fieldNames.get(i)).isEmpty()) {
                    Toast.makeText(activity.appContext, activity.appContext.getResources().getString(R.string.please_select_the) + "  " + fieldName, Toast.LENGTH_SHORT).show();
                    hasError = true;
                }

                // A checkbox value is JSON array text. For example "[]" passes the isEmpty check
                // but has length 0, so this branch still reports that no option was chosen. Text
                // that does not parse is printed and does not set hasError.
                if (type.equalsIgnoreCase("Checkbox")) {
                    try {
                        final JSONArray array = new JSONArray(value);
                        if (array.length() == 0) {
                            Toast.makeText(activity.appContext, activity.appContext.getResources().getString(R.string.please_select_the) + "  " + fieldName, Toast.LENGTH_SHORT).show();
                            hasError = true;
                        }
                    } catch (final JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // checkedStates is filled by ToggleOptionListener. A false entry sets "fail", a field
            // with no entry sets "pass", and a true entry leaves the label unchanged.
            final Boolean status = activity.checkedStates.get(fieldName);
            if (status != null) {
                if (!status.booleanValue()) {
                    activity.passLabel = "fail";
                }
            } else {
                activity.passLabel = "pass";
            }
        }

        // isSending stops a second tap from queuing the same report again while the first is in
        // progress. Hiding the button below serves the same purpose.
        if (!hasError && !activity.isSending) {
            activity.isSending = true;
            activity.sendButton.setVisibility(View.INVISIBLE);
            // status becomes the severity level encoded below, so severity always carries "0" from
            // this listener.
            activity.status = "0";
            final String type;

            // When the description field is hidden (GONE) the report counts as a survey,
            // and "Survey" is sent as its description.
            if (activity.descriptionField.getVisibility() == View.GONE) {
                type = "Survey";
            } else {
                // The existing comment covers the hidden case. Otherwise the trimmed description
                // text is used, and it is trimmed again before encoding.
                type = UrlBuilder.getTrimmedText(activity.descriptionField);
            }

            // The pass or fail label picks both the image data sent as base64Data and the channel
            // id stored in imageData, which is used as both channels and channeluuid.
            if (activity.passLabel.equalsIgnoreCase("fail")) {
                activity.lastImagePath = ApiConstants.failImageData;
                activity.imageData = activity.failChannel;
            } else {
                activity.lastImagePath = ApiConstants.passImageData;
                activity.imageData = activity.channel;
            }

            try {
                // Each value uses NO_WRAP and URL_SAFE, so it has no line breaks and no + or /
                // characters inside the & and = joined string.
                final String scanstatus = Base64.encodeToString(activity.passLabel.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                final String photo = Base64.encodeToString("photo".getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                final String latitude = Base64.encodeToString(activity.latitudeText.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                final String longitude = Base64.encodeToString(activity.longitudeText.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                final String elevation = Base64.encodeToString(String.valueOf(activity.distance).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                final String description = Base64.encodeToString(type.trim().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                final String time = Base64.encodeToString(String.valueOf(activity.timestamp).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                final String anonymous = Base64.encodeToString(String.valueOf(false).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                final String channel = Base64.encodeToString(activity.imageData.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                final String severity = Base64.encodeToString(activity.status.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

                final JSONArray jsonArray = new JSONArray();
                final JSONArray customFieldsArray = new JSONArray();
                final JSONObject group = new JSONObject();

                // Every index up to showTypes' size must also exist in fieldNames.
                for (int i = 0; i < activity.showTypes.size(); i++) {
                    final JSONObject field = new JSONObject();
                    final String fieldName = activity.fieldNames.get(i);
                    final String fieldValue = activity.fieldValues.get(activity.fieldNames.get(i));
                    final Boolean status = activity.checkedStates.get(fieldName);

                    try {
                        field.put("fieldname", fieldName);
                        // The field object is added before its value is put, but the array holds
                        // the same object, so the later put still appears in the output.
                        customFieldsArray.put(field);

                        // Values containing "[" are treated as checkbox selections and nested as a
                        // real array. For example ["A","B"] is sent as an array, not as a string.
                        // If parsing fails, the field keeps only its fieldname.
                        if (fieldValue.contains("[")) {
                            try {
                                final JSONArray valueArray = new JSONArray(fieldValue);
                                field.put("fieldvalue", valueArray);
                            } catch (final JSONException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            field.put("fieldvalue", fieldValue);
                        }
                    } catch (final JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // The result is a one-element array such as
                // [{"customfieldgroups":[...],"groupname":...,"channeluuid":...}]. It is
                // Base64-encoded with NO_WRAP only and stored in activity.email, which is sent as
                // CustomFields.
                try {
                    group.put("customfieldgroups", customFieldsArray);
                    group.put("groupname", activity.groupName);
                    group.put("channeluuid", activity.imageData);
                    jsonArray.put(group);
                    activity.email = Base64.encodeToString(jsonArray.toString().getBytes(), Base64.NO_WRAP);
                } catch (final JSONException ex) {
                    ex.printStackTrace();
                }

                // Both branches build the same string. Pass or fail only changes the image data
                // and channel chosen above. base64Data is appended without further encoding.
                if (activity.passLabel.equalsIgnoreCase("fail")) {
                    activity.userName = "type=" + photo
                            + "&latitude=" + latitude
                            + "&longitude=" + longitude
                            + "&description=" + description + "&timestamp=" + time
                            + "&anonymous=" + anonymous
                            + "&scanstatus=" + scanstatus + "&channels=" + channel
                            + "&elevation=" + elevation + "&severitylevel=" + severity
                            + "&CustomFields=" + activity.email
                            + "&base64Data=" + activity.lastImagePath;
                } else {
                    activity.userName = "type=" + photo
                            + "&latitude=" + latitude
                            + "&longitude=" + longitude
                            + "&description=" + description + "&timestamp=" + time
                            + "&anonymous=" + anonymous
                            + "&scanstatus=" + scanstatus + "&channels=" + channel
                            + "&elevation=" + elevation + "&severitylevel=" + severity
                            + "&CustomFields=" + activity.email
                            + "&base64Data=" + activity.lastImagePath;
                }
            } catch (final NullPointerException ex) {
                ex.printStackTrace();
            }

            // The queued item pairs the trimmed description with the encoded payload.
            final OutboxItem item = new OutboxItem(UrlBuilder.getTrimmedText(activity.descriptionField), activity.userName, true);
            final ArrayList<OutboxItem> models = new ArrayList<OutboxItem>();

            final Gson gson = new Gson();
            final String json = SessionManager.getInstance(PostAnIncident.instance).getOutboxJson();
            // TaskToken supplies the List of OutboxItem type that Gson needs to rebuild the stored
            // outbox.
            final Type type2 = new TaskToken(activity).getType();

            for (int i = 0; i < models.size(); i++) {
                if (models.get(i).description.equals(activity.descriptionField.getText().toString().trim())) {
                    activity.submitted = true;
                }
            }

            // Queuing, the broadcast and navigation happen only while activity.submitted is false.
            if (!activity.submitted) {
                // A null or empty stored outbox becomes a fresh list. The new item is appended
                // last, and the whole list is re-serialized, replacing the stored JSON.
                ArrayList<OutboxItem> allItems = (ArrayList<OutboxItem>) gson.fromJson(json, type2);

                if (allItems == null || allItems.size() <= 0) {
                    allItems = new ArrayList<OutboxItem>();
                }

                allItems.add(item);

                try {
                    final Gson gson2 = new Gson();
                    final String json2 = gson2.toJson(allItems);
                    SessionManager.getInstance(PostAnIncident.instance).setOutboxJson(json2);
                } catch (final OutOfMemoryError err) {
                    err.printStackTrace();
                }

                final Intent intent = new Intent();
                // This action tells registered receivers that the outbox content changed.
                intent.setAction("com.calvivex.UPDATE_OUTBOX");
                activity.sendBroadcast(intent);

                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sending_report), Toast.LENGTH_LONG).show();

                // The upload starts immediately only when a network is connected. Otherwise the
                // item waits in the outbox, which NetworkChangeReceiver replays once connectivity
                // returns after being offline.
                if (MediaUtils.isNetworkConnected((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))) {
                    activity.new BaseConnection(null).execute(new String[0]);
                }

                activity.finish();

                // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to the
                // finished form. The GoTo extra asks MainActivity for its PassPage.
                final Intent mainIntent = new Intent(activity.appContext, MainActivity.class);
                mainIntent.putExtra("GoTo", "PassPage");
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(mainIntent);
            }
        }
    }
}
