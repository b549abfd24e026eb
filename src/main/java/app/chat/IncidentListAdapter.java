/*
 * Runs a scan tab that turns a scanned QR code into a report on the server. A tap goes through a
 * permission check to the scanner activity. onActivityResult then starts a chain of AsyncTasks,
 * each launched from the previous task's onPostExecute. Codes starting with "shc:" go from
 * LoadMembershipTask to PostSmartHealthCardTask; other codes go from CheckQrStatusTask through
 * LoadMembershipTask and FetchChannelsTask to queueScanReport, which stores the report in the
 * session outbox and, when online, sends it with SubmitReportTask. The tasks hand data to each
 * other through the fragment's public fields, so each field must be set before the next task reads
 * it.
 */
package app.chat;

import com.calvivex.app.Feeds.ShowPublicUserIncidents;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.outbox.OutboxItem;
import app.media.util.MediaUtils;
import app.service.NetworkClient;
import app.service.SessionManager;
import app.util.UrlBuilder;

import com.calvivex.app.CustomViews.SimpleScannerActivity;
import com.calvivex.app.R;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * context is only assigned in onCreateView, so every task and queueScanReport relies on the view
 * having been created first.
 */
public class IncidentListAdapter extends Fragment {

    /**
     * Holds a comma-separated list of channel uuids after LoadMembershipTask, then a single uuid
     * once FetchChannelsTask picks the first channel; queueScanReport encodes whatever it holds at
     * that point.
     */
    public String channelUuid = "";
    /**
     * Set by queueScanReport from encodeUprightImage and appended as the base64Data form value
     * without further encoding.
     */
    public String base64Photo = null;
    /**
     * Built by queueScanReport and later sent unchanged by SubmitReportTask.
     */
    public String requestBody;
    public Context context;
    /**
     * Raw barcode text, set in onActivityResult only when the device is online; sent as
     * useridwithtoken or scannedQRData.
     */
    public String scannedData;
    /**
     * When true, queueScanReport neither queues nor sends the report.
     */
    public boolean hasPendingScan = false;
    /**
     * The user whose memberships are looked up: the scanned user from CheckQrStatusTask, or the
     * session user on the health card path; also sent as uploadedBy and passed to
     * ShowPublicUserIncidents.
     */
    public String userUuid = null;
    /**
     * Chosen for each scan in onActivityResult; LoadMembershipTask reads it to pick both the user
     * and the follow-up task.
     */
    public boolean isSmartHealthCard = false;

    /**
     * First step for ordinary QR codes: asks the server about the scanned code and, when the reply
     * carries a detail object, records the user uuid it names and starts LoadMembershipTask.
     */
    public class CheckQrStatusTask extends AsyncTask<String, String, String> {

        /**
         * onPostExecute parses this field, which holds the same string doInBackground returned.
         */
        public String response = null;

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute already runs on the UI thread, so the dialog opened in onPreExecute
            // closes before the reply is examined.
            requireActivity().runOnUiThread(MediaUtils::dismissLoading);
            if (result != null) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    String message = jsonObject.getString("message");
                    // message is read first, so a reply lacking it ends in the catch even when
                    // detail is present; a reply with a message but no detail, such as
                    // {"message":"x"}, only toasts x and ends the chain.
                    if (jsonObject.has("detail")) {
                        JSONObject detailObject = jsonObject.getJSONObject("detail");
                        userUuid = detailObject.getString("useruuid");
                        new LoadMembershipTask().execute();
                    } else {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            } else {
                // Reached when putFormRequest returned null.
                Toast.makeText(context, getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MediaUtils.showLoadingDialog(getActivity());
        }

        @Override
        protected String doInBackground(String... params) {
            String jwtToken, userEncryptKey;
            jwtToken = SessionManager.getInstance(context).getUsername();
            userEncryptKey = SessionManager.getInstance(context).getPassword();
            List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
            // The scanned text goes unchanged as the only form field of a PUT to
            // /userqrcodestatus.
            nameValuePairs.add(new BasicNameValuePair("useridwithtoken", scannedData));
            NetworkClient client = new NetworkClient();
            String userUprightUrl = MediaUtils.getApiBaseUrl(context);
            String url = UrlBuilder.concat(userUprightUrl, "/userqrcodestatus");
            response = client.putFormRequest(url, jwtToken, userEncryptKey, nameValuePairs);
            return response;
        }
    }

    /**
     * Builds the scan report, appends it to the outbox JSON held by SessionManager, broadcasts the
     * outbox change and, if online, starts SubmitReportTask. It must run on the UI thread with the
     * fragment attached, because it reads resources, shows a Toast and calls requireActivity().
     */
    public static void queueScanReport(IncidentListAdapter incident) {
        // Whole seconds since the epoch: 12345678 ms divided by 1000 gives 12345; the string round
        // trip leaves the value unchanged.
        long currentTime = Long.parseLong(String.valueOf((System.currentTimeMillis() / 1000)));
        // Elevation is read from LocationState's static field at call time.
        double elevation = LocationState.elevation;
        String feedType = "photo";
        String encodedType = Base64.encodeToString(feedType.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        String mLatitude = SessionManager.getInstance(incident.context).getLatitude();
        String mLongitude = SessionManager.getInstance(incident.context).getLongitude();
        String scannedBy = SessionManager.getInstance(incident.context).getUserUuid();
        // The bundled scan_icon drawable is written to ScanIcon.PNG in app storage so that
        // encodeUprightImage can read it back from a path.
        Bitmap bitmap = BitmapFactory.decodeResource(incident.getResources(), R.drawable.scan_icon);
        File sampleFile = new File(incident.context.getFilesDir(), "ScanIcon.PNG");
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(sampleFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            incident.base64Photo = incident.encodeUprightImage(sampleFile.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each field is Base64 with NO_WRAP and URL_SAFE, so it has no line breaks and uses '-'
        // and '_' in place of '+' and '/'. The description is the constant "Scan", severity is "0"
        // and anonymous is "false".
        String encodedLatitude = Base64.encodeToString(mLatitude.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        String encodedLongitude = Base64.encodeToString(mLongitude.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        String encodedElevation = Base64.encodeToString(String.valueOf(elevation).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        String encodedDescription = Base64.encodeToString("Scan".getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        String encodedTimestamp = Base64.encodeToString(String.valueOf(currentTime).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        String encodedAnonymous = Base64.encodeToString(String.valueOf(false).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        String encodedChannels = Base64.encodeToString(incident.channelUuid.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        String encodedSeverityLevel = Base64.encodeToString("0".getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        // userUuid must be non-null here; CheckQrStatusTask sets it before this path runs.
        String encodedUploadedBy = Base64.encodeToString(incident.userUuid.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        String scannedByEncoded = Base64.encodeToString(scannedBy.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        // Fields are joined in a fixed order as name=value pairs separated by '&', for example
        // type=…&latitude=…, ending with base64Data.
        StringBuilder builder = new StringBuilder();
        builder.append("type=");
        builder.append(encodedType);
        builder.append("&latitude=");
        builder.append(encodedLatitude);
        builder.append("&longitude=");
        builder.append(encodedLongitude);
        builder.append("&description=");
        builder.append(encodedDescription);
        builder.append("&timestamp=");
        builder.append(encodedTimestamp);
        builder.append("&anonymous=");
        builder.append(encodedAnonymous);
        builder.append("&channels=");
        builder.append(encodedChannels);
        builder.append("&elevation=");
        builder.append(encodedElevation);
        builder.append("&severitylevel=");
        builder.append(encodedSeverityLevel);
        builder.append("&uploadedBy=");
        builder.append(encodedUploadedBy);
        builder.append("&scannedBy=");
        builder.append(scannedByEncoded);
        builder.append("&base64Data=");
        builder.append(incident.base64Photo);
        incident.requestBody = builder.toString();
        // The description "Scan" is the value the pending-scan check compares against.
        OutboxItem outboxItem = new OutboxItem("Scan", incident.requestBody, true);
        List<OutboxItem> outboxItemList = new ArrayList<>();
        Gson helper = new Gson();
        String json = SessionManager.getInstance(incident.context).getOutboxJson();
        // The resulting Type tells Gson to read the stored JSON as a list of OutboxItem.
        Type type = new PinListTypeToken(incident).getType();
        for (int i = 0; i < outboxItemList.size(); i++) {
            if (outboxItemList.get(i).description.equals("Scan")) {
                incident.hasPendingScan = true;
            }
        }
        // A null or empty stored list is replaced by a new list, so the report becomes its only
        // entry; otherwise the report is appended last, turning [A] into [A, Scan].
        if (!incident.hasPendingScan) {
            outboxItemList = helper.fromJson(json, type);
            if (outboxItemList == null || outboxItemList.size() <= 0) {
                outboxItemList = new ArrayList<>();
            }
            outboxItemList.add(outboxItem);
            String outboxItemSerialised;
            try {
                outboxItemSerialised = new Gson().toJson(outboxItemList);
                SessionManager.getInstance(incident.context).setOutboxJson(outboxItemSerialised);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }
            // The broadcast goes out even when offline, so the queued item is announced before any
            // send is tried.
            Intent intent = new Intent();
            intent.setAction("com.calvivex.UPDATE_OUTBOX");
            incident.context.sendBroadcast(intent);
            incident.requireActivity().runOnUiThread(MediaUtils::dismissLoading);
            Toast.makeText(incident.context, incident.getString(R.string.sending_report), Toast.LENGTH_LONG).show();

            // When offline, the report stays in the outbox and no send is started here.
            ConnectivityManager connectivityManager = (ConnectivityManager) incident.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (MediaUtils.isNetworkConnected(connectivityManager)) {
                // The method is static and SubmitReportTask is an inner class, so the task is
                // created through the fragment instance.
                incident.new SubmitReportTask().execute();
            }
        }
    }

    /**
     * Fetches custom field groups for the comma-separated channel list, takes the first uuid from
     * the reply's detail.channels as the report channel, and calls queueScanReport.
     */
    public class FetchChannelsTask extends AsyncTask<String, String, String> {

        /**
         * Same object as IncidentListAdapter.this, kept as a public field of the task.
         */
        public final IncidentListAdapter adapter = IncidentListAdapter.this;
        public String response = null;

        @Override
        protected void onPostExecute(String result) {
            requireActivity().runOnUiThread(MediaUtils::dismissLoading);
            if (result != null) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                if (jsonObject != null) {
                    try {
                        // httpCode and detail are both read before the check, so a reply missing
                        // either ends in the catch and no message is shown.
                        int httpCode = jsonObject.getInt("httpCode");
                        JSONObject detail = jsonObject.getJSONObject("detail");
                        if (httpCode == 200) {
                            JSONArray channelsArray = detail.getJSONArray("channels");
                            // Only the first channel is used; an empty channels array makes get(0)
                            // throw JSONException, and nothing is queued.
                            channelUuid = channelsArray.get(0).toString();
                            queueScanReport(IncidentListAdapter.this);
                        } else {
                            MediaUtils.dismissLoading();
                            Toast.makeText(getActivity(), getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Posts a RefreshLocationRunnable built with this task to the UI thread before the
            // request; queueScanReport later reads latitude and longitude from SessionManager.
            IncidentListAdapter.this.requireActivity().runOnUiThread(new RefreshLocationRunnable(this));
        }

        @Override
        protected String doInBackground(String... params) {
            String jwtToken, userEncryptKey;
            jwtToken = SessionManager.getInstance(context).getUsername();
            userEncryptKey = SessionManager.getInstance(context).getPassword();
            NetworkClient client = new NetworkClient();
            // channelUuid is appended as is, so a list a,b gives
            // …/customfieldgroup?channeluuid=a,b.
            String url = MediaUtils.getApiBaseUrl(context) + "/customfieldgroup?channeluuid=" + channelUuid;
            response = client.getRequest(url, jwtToken, userEncryptKey);
            return response;
        }
    }

    /**
     * Looks up the channels userUuid belongs to, then branches on isSmartHealthCard. The health
     * card path picks the channel named SMARTpass and posts the card; the other path joins all
     * channel uuids and fetches their details.
     */
    public class LoadMembershipTask extends AsyncTask<String, String, String> {

        public String response = null;

        @Override
        protected void onPostExecute(String result) {
            requireActivity().runOnUiThread(MediaUtils::dismissLoading);
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject detail;
                    try {
                        detail = jsonObject.getJSONObject("detail");
                        int total = detail.getInt("total");
                        // With a total of zero or less, the user is asked to subscribe to a
                        // channel and the chain ends.
                        if (total > 0) {
                            JSONArray json = detail.getJSONArray("channels");
                            StringBuilder channels = new StringBuilder();
                            StringBuilder uuidJson = new StringBuilder();

                            // The loop's local channelUuid shadows the fragment field, which is
                            // only assigned after the loop.
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject channel = json.getJSONObject(i);
                                try {
                                    String channelUuid = channel.getString("uuid");
                                    String channelName = channel.getString("name");
                                    if (isSmartHealthCard) {
                                       // The name match ignores case and the loop stops at the
                                       // first match, so uuidJson holds at most one uuid.
                                       if(channelName.equalsIgnoreCase("SMARTpass")) {
                                           uuidJson.append(channelUuid);
                                           break;
                                       }
                                    } else {
                                        channels.append(channelUuid);
                                        // A comma follows every uuid except the last: channels a,
                                        // b and c give "a,b,c", and a single channel gives "a".
                                        if (json.length() > 1 && i != json.length() - 1) {
                                            channels.append(",");
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (isSmartHealthCard) {
                                // If no SMARTpass channel is among the memberships, the subscribe
                                // message is shown instead of posting.
                                if (uuidJson.toString().isEmpty()) {
                                    Toast.makeText(context, getResources().getString(R.string.subscribe_channel_atleast_one), Toast.LENGTH_LONG).show();
                                } else {
                                    channelUuid = uuidJson.toString();
                                    new PostSmartHealthCardTask().execute();
                                }
                            } else {
                                channelUuid = channels.toString();
                                new FetchChannelsTask().execute();
                            }
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.subscribe_channel_atleast_one), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            MediaUtils.showLoadingDialog(getActivity());
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            String jwtToken, userEncryptKey, useruuid;
            jwtToken = SessionManager.getInstance(context).getUsername();
            userEncryptKey = SessionManager.getInstance(context).getPassword();
            useruuid = SessionManager.getInstance(context).getUserUuid();
            // On the health card path, the session user's uuid replaces userUuid before it goes
            // into the URL; otherwise userUuid keeps the value set by CheckQrStatusTask.
            if(isSmartHealthCard)
                userUuid = useruuid;
            NetworkClient client = new NetworkClient();
            String userUprightUrl = MediaUtils.getApiBaseUrl(context);
            String url = UrlBuilder.builderOf(userUprightUrl, "/membershipTips?user=").append(userUuid).toString();
            response = client.getRequest(url, jwtToken, userEncryptKey);
            return response;
        }
    }

    /**
     * Returns a new bitmap rotated by the given degrees, with filtering; createBitmap recomputes
     * the bounds, so turning a 400x300 bitmap by 90 gives 300x400.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Posts the scanned card text, the session location and the SMARTpass channel uuid to
     * /SmartHealthCardIncident; this ends the health card path without using the outbox.
     */
    public class PostSmartHealthCardTask extends AsyncTask<String, String, String> {
        public String response = null;

        @Override
        protected void onPostExecute(String result) {
            requireActivity().runOnUiThread(MediaUtils::dismissLoading);
            if (result != null) {
                try {
                    // A parseable reply shows the success message unless its httpCode is other
                    // than 200.
                    JSONObject resObj = new JSONObject(response);
                    if (resObj.optInt("httpCode", 200) == 200) {
                        Toast.makeText(context, getString(R.string.post_success), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            } else {
                Toast.makeText(context, getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            MediaUtils.showLoadingDialog(getActivity());
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            String jwtToken, userEncryptKey;
            jwtToken = SessionManager.getInstance(context).getUsername();
            userEncryptKey = SessionManager.getInstance(context).getPassword();
            String latitude = SessionManager.getInstance(context).getLatitude();
            String longitude = SessionManager.getInstance(context).getLongitude();
            List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
            nameValuePairs.add(new BasicNameValuePair("longitude", longitude));
            nameValuePairs.add(new BasicNameValuePair("channeluuid", channelUuid));
            nameValuePairs.add(new BasicNameValuePair("scannedQRData", scannedData));
            NetworkClient client = new NetworkClient();
            String userUprightUrl = MediaUtils.getApiBaseUrl(context);
            String url = UrlBuilder.concat(userUprightUrl, "/SmartHealthCardIncident");
            response = client.postFormRequest(url, jwtToken, userEncryptKey, nameValuePairs);
            return response;
        }
    }

    /**
     * Sends requestBody to /incident. On a 200 reply whose detail has a uuid, it opens
     * ShowPublicUserIncidents for userUuid. Whenever the reply parses with an httpCode, it removes
     * the last outbox entry and broadcasts the change.
     */
    public class SubmitReportTask extends AsyncTask<String, String, String> {

        public String response = null;
        /**
         * Set to "no" if the request throws; it is returned as the result, but onPostExecute
         * decides from response instead.
         */
        public String status = "yes";
        public String uuid;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String jwtToken, userEncryptKey;
            jwtToken = SessionManager.getInstance(context).getUsername();
            userEncryptKey = SessionManager.getInstance(context).getPassword();
            NetworkClient client = new NetworkClient();
            String userUprightUrl = MediaUtils.getApiBaseUrl(context);
            String url = UrlBuilder.concat(userUprightUrl, "/incident");
            try {
                // Arguments here go token, key, url, body, unlike the other NetworkClient calls in
                // this class, which take the url first.
                response = client.postJsonRequest(jwtToken, userEncryptKey, url, requestBody);
            } catch (Exception e) {
                e.printStackTrace();
                status = "no";
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            // If the request threw, response stays null, so nothing is shown and the outbox is
            // left as is.
            if (response != null) {
                try {
                    JSONObject resObj = new JSONObject(response);
                    int httpCode = resObj.getInt("httpCode");
                    if (httpCode != 200) {
                        Toast.makeText(context, getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
                    } else {
                        JSONObject detail = resObj.getJSONObject("detail");
                        // A missing or unreadable uuid leaves uuid null, which is reported as a
                        // failure even though httpCode was 200.
                        if (detail.has("uuid")) {
                            try {
                                uuid = detail.getString("uuid");
                            } catch (Exception ignored) {
                            }
                        }
                        if (uuid != null) {
                            Toast.makeText(context, getResources().getString(R.string.post_success), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(context, ShowPublicUserIncidents.class);
                            intent.putExtra("UserUuid", userUuid);
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Drop the last queued report from the outbox
                    Gson helper = new Gson();
                    String json = SessionManager.getInstance(context).getOutboxJson();
                    Type type = new PinListTypeTokenAlt(this).getType();
                    List<OutboxItem> outboxItemList = new ArrayList<>();
                    outboxItemList = helper.fromJson(json, type);
                    // The last entry is the position queueScanReport appends to, so [A, Scan]
                    // becomes [A]; a null or empty list is stored as an empty string.
                    if (outboxItemList != null && outboxItemList.size() > 0) {
                        outboxItemList.remove(outboxItemList.size() - 1);
                        String outboxItemSerialised = helper.toJson(outboxItemList);
                        SessionManager.getInstance(context).setOutboxJson(outboxItemSerialised);
                    } else {
                        SessionManager.getInstance(context).setOutboxJson("");
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.calvivex.UPDATE_OUTBOX");
                    context.sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Handles the scanner's reply for request code 151, the code onRequestPermissionsResult uses
     * to start SimpleScannerActivity; other codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 151)
        {
            // Only a result code of 0 is read as a finished scan; any other code is logged with
            // its CommonStatusCodes text.
            if (resultCode == 0)
            {
                if (data != null)
                {
                    String barcode = data.getStringExtra("Barcode");
                    // A reply without a Barcode extra shows the format error and stops.
                    if (barcode == null) {
                        Toast.makeText(context, R.string.barcode_error_format, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // The network is checked before any task starts; when offline, a dialog is
                    // shown and scannedData keeps its previous value.
                    if (!MediaUtils.isNetworkConnected(connectivityManager)) {
                        String message = getString(R.string.no_internet_access);
                        MediaUtils.createMessageDialog(message, context).show();
                    } else {
                        scannedData = barcode;
                        // The "shc:" prefix selects the health card path, which skips the QR
                        // status check.
                        if(barcode.startsWith("shc:")) {
                            isSmartHealthCard = true;
                            new LoadMembershipTask().execute();
                        } else {
                            isSmartHealthCard = false;
                            new CheckQrStatusTask().execute();
                        }
                    }
                }
            }
            else
            {
                String errorFormat = getString(R.string.barcode_error_format);
                String hexLiteral = CommonStatusCodes.getStatusCodeString(resultCode);
                Log.e("SEND", String.format(errorFormat, hexLiteral));
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the image at path as Base64 without line breaks, or an empty string if it cannot be
     * read. Above API 24, the Exif orientation is applied by rotating the image and saving it
     * again as sample.png before encoding; at API 24 and below, the file bytes are encoded
     * unchanged.
     */
    public final String encodeUprightImage(String path) {
        String encoded = "";

        if (Build.VERSION.SDK_INT > 24) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(path);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            Bitmap bMap = null;

            try {
                // Any orientation other than the three rotate values, including the default 0,
                // leaves the bitmap as loaded; a NullPointerException here is caught and leaves
                // bMap null if it was not yet loaded.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                bMap = MediaUtils.loadBitmapIfExists(path);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bMap = rotateBitmap(bMap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bMap = rotateBitmap(bMap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bMap = rotateBitmap(bMap, 270);
                        break;
                }
            } catch (NullPointerException exc) {
                exc.printStackTrace();
            }

            if (bMap != null) {
                try {
                    // sample.png is overwritten on each call and then read back by
                    // encodeFileToBase64.
                    File sampleFile = new File(context.getFilesDir(), "sample.png");
                    FileOutputStream fos;

                    try {
                        fos = new FileOutputStream(sampleFile);
                        bMap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    encoded = encodeFileToBase64(sampleFile.getPath());
                } catch (SecurityException se) {
                    se.printStackTrace();
                }
            }
        } else {
            encoded = encodeFileToBase64(path);
        }

        return encoded;
    }

    /**
     * Reads the file into a buffer sized to its length and returns it as standard Base64 with no
     * line breaks, so 3 bytes give 4 characters; an IOException yields an empty string.
     */
    public final String encodeFileToBase64(String path) {
        String encoded = "";

        try {
            File file = new File(path);
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            try {
                fis.read(bytes);
            } finally {
                fis.close();
            }
            encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return encoded;
    }

    public IncidentListAdapter() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on onCreateOptionsMenu, which clears every item the menu holds at that point.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tab_scan, container, false);
        // The hosting activity becomes the context that every task and helper uses from here on.
        context = getActivity();

        LinearLayout scanLayout = rootView.findViewById(R.id.scan_layout);
        // A tap on the scan area is handled by CameraPermissionClickListener, which is given this
        // fragment.
        scanLayout.setOnClickListener(new CameraPermissionClickListener(this));

        return rootView;
    }

    /**
     * For request code 0x66, starts the scanner with request code 151 only when all three grants
     * succeed; an empty grant array, as when the request is cancelled, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 0x66:
                if (grantResults.length > 0) {
                    // The three results are checked by index, so their order must match the order
                    // in which the permissions were requested.
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean fineAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean writeAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;

                    if (cameraAccepted && fineAccepted && writeAccepted) {
                        startActivityForResult(new Intent(getActivity(), SimpleScannerActivity.class), 151);
                    } else {
                        Toast.makeText(context, "Permission Denied", Toast.LENGTH_LONG).show();
                    }
                }

                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Hides any open soft keyboard once the view exists, using the view's window token.
        InputMethodManager methodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        methodManager.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
    }
}
