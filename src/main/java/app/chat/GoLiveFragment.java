/*
 * Shows a tab for live broadcasts and runs each server call as an AsyncTask. On creation it asks
 * the server whether the signed-in user is an admin. If so, it shows the request button and loads
 * the users who can be asked to go live; on every resume it reloads the users who are live now
 * into the camera list. Each task reads the session credentials and uuid in doInBackground, calls
 * an endpoint under MediaUtils.getApiBaseUrl, and parses the JSON reply in onPostExecute on the UI
 * thread. The tasks share the fragment's public lists and flags, so later code sees what earlier
 * tasks stored: FetchUsersTask fills displayNames, and the mention watcher shows them in its
 * picker. A recording of the last stream can be downloaded by its stored streaming id and handed
 * to PostIncidentForGoLive, and a broadcast still marked live is reported as ended on resume.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvivex.app.GoLive.PostIncidentForGoLive;
import com.calvivex.app.LarixBroadCast.MainActivityGLES;
import com.calvivex.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.CameraListAdapter;
import app.media.util.MediaUtils;
import app.service.NetworkClient;
import app.service.SessionManager;
import app.util.UrlBuilder;

public class GoLiveFragment extends Fragment {
    /**
     * Static, so the text outlives any one fragment instance; RequestBroadcastTask sends it as the
     * message form field, so it must be set before that task runs.
     */
    public static String requestMessage;
    public static boolean isVideoReady=false;
    public FragmentActivity activity;
    public TextView sendRequestButton;
    public RecyclerView usersList;
    public EditText messageInput;
    public CameraListAdapter adapter;
    public SwipeRefreshLayout swipeRefresh;
    public final StringBuilder mentionQuery= new StringBuilder();
    /**
     * Text length saved in beforeTextChanged; onTextChanged compares the new length with it to
     * tell a deletion from an insertion.
     */
    public int previousLength = 0;
    /**
     * Filled by FetchUsersTask together with uuids and emails. Each server array is filtered on
     * its own against the signed-in user's value, so index i matches across the three lists only
     * while the server's arrays line up and the user's own entry is dropped from all of them.
     */
    public final ArrayList<String> displayNames= new ArrayList<>();
    public ArrayList<String> uuids=new ArrayList<>();
    public ArrayList<String> emails=new ArrayList<>();
    public ArrayList<String> mentionNames=new ArrayList<>();
    public ArrayList<String> mentionUuids=new ArrayList<>();
    public ArrayList<String> mentionEmails=new ArrayList<>();
    /**
     * Entries are "name(email)", or just the name when the email is missing or is the text null;
     * FetchUsersTask appends to this list.
     */
    public ArrayList<String> mentionLabels=new ArrayList<>();
    /**
     * Parallel lists handed to CameraListAdapter. FetchActiveUsersTask clears and refills these
     * same objects in place, so any adapter built on them sees the new contents.
     */
    public ArrayList<String> activeDisplayNames=new ArrayList<>();
    public ArrayList<String> activeUuids=new ArrayList<>();
    public ArrayList<String> streamingUrls=new ArrayList<>();
    public ArrayList<String> activeIds=new ArrayList<>();
    /**
     * The member a broadcast request goes to; RequestBroadcastTask reads both fields, so they must
     * be set before it starts.
     */
    public String memberUuid;
    public String memberDisplayName;
    /**
     * Starts false, so onCreateView hides the request button; CheckAdminTask sets it from the
     * server's status field.
     */
    public boolean isAdmin=false;
    /**
     * While true, typing "@" does not open the user picker. It is cleared when the message input
     * becomes empty and when RequestBroadcastTask finishes.
     */
    public boolean isRequestInProgress=false;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView has returned the root view, so getView() has a
        // window token to hide the keyboard from.
        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreateView on the same activity; the platform
        // throws if a receiver is unregistered that was never registered there.
        activity.unregisterReceiver(downloadReceiver);
        // Closes any loading dialog a task left open so it does not outlive the fragment.
        requireActivity().runOnUiThread(MediaUtils::dismissLoading);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        // With no connection the dialog is shown and this resume makes no server calls at all.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!MediaUtils.isNetworkConnected(connectivityManager)) {
            MediaUtils.showNoInternetDialog(activity);
            return;
        }
        // The returned instance is ignored; the call is made so the session singleton is set up
        // before its static preferences field is read on the next line.
        SessionManager.getInstance(activity);
        // A stored preference flag asks whether to post the finished broadcast's video. The dialog
        // cannot be dismissed without choosing OK or Cancel, and in this branch neither the
        // active-user list nor the live state is refreshed.
        if (SessionManager.preferences.getBoolean("CreateIncidentForLarixBroadcast", false)) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setMessage(activity.getResources().getString(R.string.post_video))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.okTxt), new ConfirmClickListener(GoLiveFragment.this))
                    .setNegativeButton(
                            getResources().getString(R.string.cancel),
                            new ResetSettingsClickListener(GoLiveFragment.this))
                    .show();
        } else {
            // Reloads who is live each time the tab returns to the foreground.
            new FetchActiveUsersTask().execute();
            // A live flag together with a non-empty stored streaming URL means a broadcast is
            // still marked as running. SetLiveTimeTask reports it stopped, and it clears those
            // session values only on success, so a failed report is tried again on the next
            // resume.
            if (SessionManager.getInstance(getContext()).isLive() && !SessionManager.getInstance(getContext()).getStreamingUrl().equals("")) {
                new SetLiveTimeTask().execute();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Hides the keyboard as soon as the view exists; onActivityCreated repeats the same call
        // later.
        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    public final void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED with toggleSoftInput shows the keyboard when it is hidden and hides it when
        // it is shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the system would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Removes every item the host activity added, so this tab shows an empty options menu.
        menu.clear();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // Keeps the soft keyboard hidden whenever this window gains focus, not only on first
        // display.
        getActivity().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        rootView = inflater.inflate(R.layout.tab_go_live, container, false);
        // Cached for the tasks, the receiver and onResume, which all run after this point and read
        // the field instead of calling getActivity().
        activity = getActivity();
        sendRequestButton=rootView.findViewById(R.id.send_live_request);
        final TextView viewRequestButton = rootView.findViewById(R.id.view_live_request);
        final TextView goLiveButton = rootView.findViewById(R.id.go_live);
        usersList = rootView.findViewById(R.id.userslist_golive);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.blue, android.R.color.holo_blue_dark);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        usersList.setLayoutManager(mLayoutManager);
        usersList.setItemAnimator(new DefaultItemAnimator());
        // The adapter holds the active-user lists, which stay empty until FetchActiveUsersTask
        // fills them.
        adapter=new CameraListAdapter(getActivity(), activeDisplayNames,activeUuids,streamingUrls);
        usersList.setAdapter(adapter);
        // Completion broadcasts from DownloadManager reach downloadReceiver until onDestroy
        // unregisters it.
        activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // permitAll turns off StrictMode's checks for this thread, so disk or network work on the
        // main thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // On a fresh fragment isAdmin is still false, so the button stays hidden until
        // CheckAdminTask confirms the role.
        if(!isAdmin)
            sendRequestButton.setVisibility(View.GONE);

        // The listeners get the fragment itself so they can read and change its public fields.
        sendRequestButton.setOnClickListener(new AddNoteClickListener(GoLiveFragment.this));

        goLiveButton.setOnClickListener(new NoteDialogClickListener(GoLiveFragment.this));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshListener2(GoLiveFragment.this));
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!MediaUtils.isNetworkConnected(connectivityManager)) {
            MediaUtils.showNoInternetDialog(activity);
        } else {
            // The admin check runs only with a connection, and its result decides whether the user
            // list is loaded at all.
            new CheckAdminTask().execute();
        }
        return rootView;
    }

    /**
     * Posts a broadcast request from the signed-in admin to one member. The form carries both
     * uuids, both display names and the static requestMessage; the reply is only checked for null,
     * not parsed.
     */
    public class RequestBroadcastTask extends AsyncTask<String, String, String> {
        String response;
        @Override
        public String doInBackground(String... input) {
            String API_KEY;
            String API_SECRET;
            String uuid;
            String displayname;
            // The session's username and password serve as the API key and secret for every call
            // in this fragment.
            API_KEY = SessionManager.getInstance(activity).getUsername();
            API_SECRET = SessionManager.getInstance(activity).getPassword();
            uuid = SessionManager.getInstance(activity).getUserUuid();
            displayname = SessionManager.getInstance(activity).getDisplayName();
            try {
                ArrayList formData = new ArrayList<>();
                formData.add(new BasicNameValuePair("orgadmin_useruuid", uuid));
                formData.add(new BasicNameValuePair("orgmember_useruuid", memberUuid));
                formData.add(new BasicNameValuePair("orgadmin_displayname", displayname));
                formData.add(new BasicNameValuePair("orgmember_displayname", memberDisplayName));
                formData.add(new BasicNameValuePair("message", requestMessage));
                NetworkClient networkClient = new NetworkClient();
                String url=MediaUtils.getApiBaseUrl(activity)+"/requestBroadcast";
                response = networkClient.postFormRequest(url, API_KEY, API_SECRET, formData);
            } catch (Exception e) {
                MediaUtils.dismissLoading();
                e.printStackTrace();
            }
            return response;
        }

        @Override
        public void onPostExecute(String result) {
            MediaUtils.dismissLoading();
            // Enables the "@" picker again once the request ends, whether it succeeded or failed.
            isRequestInProgress=false;
            if (result != null) {
                try {
                    Toast.makeText(activity, getResources().getString(R.string.request_sent), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(activity, getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            MediaUtils.showLoadingDialog(activity);
        }
    }

    /**
     * Asks checkAdminOrNot about the signed-in user's uuid. Only a reply whose status is true
     * shows the request button and starts FetchUsersTask, so the user list loads for admins alone.
     */
    public class CheckAdminTask extends AsyncTask<String, String, String> {
        /**
         * Gives any code that holds this task a reference to the outer fragment.
         */
        public final GoLiveFragment goLiveFragment = GoLiveFragment.this;
        String response;
        @Override
        public String doInBackground(String... input) {
            String API_KEY;
            String API_SECRET;
            String uuid;
            API_KEY = SessionManager.getInstance(activity).getUsername();
            API_SECRET = SessionManager.getInstance(activity).getPassword();
            uuid = SessionManager.getInstance(activity).getUserUuid();
            try {
                ArrayList formData = new ArrayList<>();
                formData.add(new BasicNameValuePair("useruuid", uuid));
                NetworkClient networkClient = new NetworkClient();
                String url=MediaUtils.getApiBaseUrl(activity)+"/checkAdminOrNot";
                response = networkClient.postFormRequest(url, API_KEY, API_SECRET, formData);
            } catch (Exception e) {
                MediaUtils.dismissLoading();
                e.printStackTrace();
            }
            return response;
        }

        @Override
        public void onPostExecute(String result) {

            try {
                requireActivity().runOnUiThread(MediaUtils::dismissLoading);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (result != null) {
                try {
                    JSONObject jObj = new JSONObject(result);
                    // httpCode and message are read, but only status sets isAdmin. A missing key
                    // throws JSONException before that line, which is logged and leaves isAdmin as
                    // it was.
                    int httpcode = jObj.getInt("httpCode");
                    String message = jObj.getString("message");
                    isAdmin=jObj.getBoolean("status");
                    if (isAdmin) {
                        sendRequestButton.setVisibility(View.VISIBLE);
                        new FetchUsersTask().execute();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(activity, getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, with this task passed to the runnable.
            getActivity().runOnUiThread(new ConnectivityRunnable(this));
        }
    }

    /**
     * Loads the users an admin can ask to go live into displayNames, uuids and emails, and then
     * appends their labels to mentionLabels.
     */
    public class FetchUsersTask extends AsyncTask<String, String, String> {
        String response;
        @Override
        public String doInBackground(String... input) {
            String API_KEY;
            String API_SECRET;
            String uuid;
            API_KEY = SessionManager.getInstance(activity).getUsername();
            API_SECRET = SessionManager.getInstance(activity).getPassword();
            uuid = SessionManager.getInstance(activity).getUserUuid();
            try {
                ArrayList formData = new ArrayList<>();
                formData.add(new BasicNameValuePair("useruuid", uuid));
                NetworkClient networkClient = new NetworkClient();
                String url=MediaUtils.getApiBaseUrl(activity)+"/getUsersListForGoLive";
                response = networkClient.postFormRequest(url, API_KEY, API_SECRET, formData);
            } catch (Exception e) {
                requireActivity().runOnUiThread(MediaUtils::dismissLoading);
                e.printStackTrace();
            }
            return response;
        }

        @Override
        public void onPostExecute(String result) {
            try {
                requireActivity().runOnUiThread(MediaUtils::dismissLoading);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (result != null) {
                try {
                    JSONObject jObj = new JSONObject(result);
                    int httpcode = jObj.getInt("httpCode");
                    String message = jObj.getString("message");
                    JSONObject detailObj = jObj.getJSONObject("detail");
                    if (detailObj == null)
                        return;
                    // Empties the three lists before refilling them, so a repeated fetch does not
                    // add duplicates.
                    if (displayNames != null) {
                        displayNames.clear();
                        uuids.clear();
                        emails.clear();
                    }
                    // Each array drops the signed-in user's own value. For example, names
                    // ["Ann","Me","Bob"] with own name "Me" give displayNames ["Ann","Bob"]; a key
                    // missing from detail leaves that list empty.
                    if (detailObj.has("displayname")) {
                        JSONArray displaynameArray = detailObj.getJSONArray("displayname");
                        for (int count = 0; count < displaynameArray.length(); count++) {
                            String displayname = displaynameArray.getString(count);
                            if (!SessionManager.getInstance(activity).getDisplayName().equals(displayname)) {
                                displayNames.add(displayname);
                            }
                        }
                    }
                    if (detailObj.has("uuid")) {
                        JSONArray uuidArray = detailObj.getJSONArray("uuid");
                        for (int count = 0; count < uuidArray.length(); count++) {
                            String uuid = uuidArray.getString(count);
                            if (!SessionManager.getInstance(activity).getUserUuid().equals(uuid)) {
                                uuids.add(uuid);
                            }
                        }
                    }
                    if (detailObj.has("email")) {
                        JSONArray emailArray = detailObj.getJSONArray("email");
                        for (int count = 0; count < emailArray.length(); count++) {
                            String email = emailArray.getString(count);
                            if (!SessionManager.getInstance(activity).getUserEmail().equals(email)) {
                                emails.add(email);
                            }
                        }
                    }

                    // Pairs names with emails by index. With displayNames ["Ann","Bob"] and emails
                    // ["e1","null"], the labels are "Ann(e1)" and "Bob"; when emails is shorter,
                    // the extra names get no email.
                    for (int count = 0; count < displayNames.size(); count++) {
                        String displayName = displayNames.get(count);
                        String email = count < emails.size() ? emails.get(count) : null;
                        if (email != null && !email.equals("null")) {
                            mentionLabels.add(displayName + "(" + email + ")");
                        } else {
                            mentionLabels.add(displayName);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(activity, getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            MediaUtils.showLoadingDialog(activity);
        }
    }

    /**
     * Fetches the users who are live now with a GET that passes the signed-in uuid in the query
     * string, then rebuilds the camera list from the reply.
     */
    public class FetchActiveUsersTask extends AsyncTask<String, String, String> {
        String response;
        @Override
        public String doInBackground(String... input) {
            String API_KEY;
            String API_SECRET;
            String uuid;
            API_KEY = SessionManager.getInstance(activity).getUsername();
            API_SECRET = SessionManager.getInstance(activity).getPassword();
            uuid = SessionManager.getInstance(activity).getUserUuid();
            try {
                String url=MediaUtils.getApiBaseUrl(activity)+"/goLiveUpdateActiveUsers?useruuid="+uuid;
                NetworkClient networkClient = new NetworkClient();
                response = networkClient.getRequest(url, API_KEY, API_SECRET);
            } catch (Exception e) {
                MediaUtils.dismissLoading();
                e.printStackTrace();
            }
            return response;
        }

        @Override
        public void onPostExecute(String result) {
            // The lists are emptied before the reply is checked, so a null reply, a non-200 code
            // or a parse error all leave the camera list empty.
            requireActivity().runOnUiThread(MediaUtils::dismissLoading);
            if (activeDisplayNames != null) {
                activeDisplayNames.clear();
                activeUuids.clear();
                streamingUrls.clear();
                activeIds.clear();
            }
            // Reads the response field, which holds the same value doInBackground returned as
            // result.
            if (response != null) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    int httpcode = jObj.getInt("httpCode");
                    // Only httpCode 200 fills the lists from detail. Any other code sets a new
                    // adapter on the lists that were just emptied.
                    if (httpcode == 200) {
                        JSONObject detailObj = jObj.getJSONObject("detail");
                        if (detailObj == null)
                            return;
                        if (detailObj.has("displayname")) {
                            JSONArray displaynameArray = detailObj.getJSONArray("displayname");
                            for (int count = 0; count < displaynameArray.length(); count++) {
                                String displayname = displaynameArray.getString(count);
                                activeDisplayNames.add(displayname);
                            }
                        }
                        if (detailObj.has("uuid")) {
                            JSONArray uuidArray = detailObj.getJSONArray("uuid");
                            for (int count = 0; count < uuidArray.length(); count++) {
                                String uuid = uuidArray.getString(count);
                                activeUuids.add(uuid);
                            }
                        }
                        if (detailObj.has("streamingURL")) {
                            JSONArray streamingUrlArray = detailObj.getJSONArray("streamingURL");
                            for (int count = 0; count < streamingUrlArray.length(); count++) {
                                String streamingUrl = streamingUrlArray.getString(count);
                                streamingUrls.add(streamingUrl);
                            }
                        }

                        // A new adapter is built on each successful reply and set on the
                        // RecyclerView, so the rows match the refilled lists.
                        adapter=new CameraListAdapter(getActivity(),activeDisplayNames,activeUuids,streamingUrls);

                        usersList.setAdapter(adapter);
                    } else {
                        adapter=new CameraListAdapter(getActivity(),activeDisplayNames,activeUuids,streamingUrls);
                        usersList.setAdapter(adapter);
                    }

                } catch (JSONException e) {
                    // On a parse error the current adapter is told to redraw, which now shows the
                    // cleared lists.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    e.printStackTrace();
                }

            } else {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Closes a loading dialog another task may have left open before showing this task's
            // own. The swipe spinner is stopped because that dialog takes its place.
            requireActivity().runOnUiThread(MediaUtils::dismissLoading);
            swipeRefresh.setRefreshing(false);
            MediaUtils.showLoadingDialog(activity);
        }
    }

    /**
     * Tells setTimeForLiveBroadcast that the stored broadcast has stopped. It sends status false,
     * the current time in seconds, the session's uuid, display name and streaming id, and
     * MainActivityGLES.uniqueId.
     */
    public class SetLiveTimeTask extends AsyncTask<String, String, String> {
        String response;

        @Override
        public String doInBackground(String... input) {
            String API_KEY;
            String API_SECRET;
            String uuid;
            String displayname;
            String streamingid;
            API_KEY = SessionManager.getInstance(activity).getUsername();
            API_SECRET = SessionManager.getInstance(activity).getPassword();
            uuid = SessionManager.getInstance(activity).getUserUuid();
            displayname = SessionManager.getInstance(activity).getDisplayName();
            streamingid = SessionManager.getInstance(activity).getStreamingId();
            // Whole seconds since the epoch, truncated; for example 123456789 ms gives "123456".
            long seconds = System.currentTimeMillis() / 1000;
            String timeStamp = Long.valueOf(seconds).toString();
            try {
                ArrayList formData = new ArrayList<>();
                formData.add(new BasicNameValuePair("useruuid", uuid));
                formData.add(new BasicNameValuePair("status", "false"));
                formData.add(new BasicNameValuePair("displayname", displayname));
                formData.add(new BasicNameValuePair("timestamp", timeStamp));
                formData.add(new BasicNameValuePair("uniqueid", MainActivityGLES.uniqueId));
                formData.add(new BasicNameValuePair("streamingid", streamingid));
                NetworkClient networkClient = new NetworkClient();
                String url=MediaUtils.getApiBaseUrl(activity)+"/setTimeForLiveBroadcast";
                response = networkClient.postFormRequest(url, API_KEY, API_SECRET, formData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        public void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject jObj = new JSONObject(result);
                    int httpcode = jObj.getInt("httpCode");
                    // The session's live flag, streaming URL and id are cleared only on httpCode
                    // 200. After any other result onResume finds them still set and runs this task
                    // again.
                    if (httpcode == 200) {
                        SessionManager.getInstance(activity).setLive(false);
                        SessionManager.getInstance(activity).setStreamingUrl("");
                        SessionManager.getInstance(activity).setStreamingId("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    /******* receiver for completion of downloading file from server *******/
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        // Runs for every DownloadManager completion broadcast while registered. In the handled
        // case it queries that download's status and opens PostIncidentForGoLive only when the
        // status is STATUS_SUCCESSFUL.
        @Override
        public void onReceive(Context context, Intent intent) {
            //Fetching the download id received with the broadcast
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Only the download with id 0 is handled here
            if (0L == id) {
                requireActivity().runOnUiThread(MediaUtils::dismissLoading);
                DownloadManager.Query query = new DownloadManager.Query();
                // Filtering by the broadcast's own id leaves at most that one download in the
                // cursor.
                query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor c = manager.query(query);
                if (c.moveToFirst()) {
                    if (c.getCount() > 0) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            c.close();
                            Intent i=new Intent(getContext(), PostIncidentForGoLive.class);
                            startActivity(i);
                        } else
                            Toast.makeText(context, context.getResources().getString(R.string.connection_status_conn_fail),Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Asks for the recording of the user's last broadcast (input[0]: the user id). The streaming
     * server records each incoming stream under its streaming id, which the broadcaster stored;
     * DownloadRecordingTask fetches it.
     */
    public class SendRequestTask extends AsyncTask<String, String, String> {
        /**
         * Ignores its input and returns the streaming id saved in the session.
         */
        @Override
        public String doInBackground(String... input) {
            return SessionManager.getInstance(activity).getStreamingId();
        }

        @Override
        public void onPostExecute(String name) {
            // The id must not be null here; an empty one shows the failure toast instead of
            // starting a download.
            if (name.isEmpty()) {
                Toast.makeText(activity, getString(R.string.connection_status_conn_fail), Toast.LENGTH_SHORT).show();
            } else {
                new DownloadRecordingTask().execute(name);
            }
        }
    }

    /**
     * Downloads the recording for a streaming id and returns true only if the whole stream was
     * copied into the app file without an IOException.
     */
    public class DownloadRecordingTask extends AsyncTask<String, String, Boolean> {
        @Override
        public Boolean doInBackground(String... input) {
            try {
                boolean isDownloadSuccess = false;
                // For example, id "abc" gives the streaming API base followed by
                // /recordings/abc.mp4.
                URL aurl = new URL(NetworkClient.streamingApi(activity) + "/recordings/" + input[0] + ".mp4");
                URLConnection ucon = aurl.openConnection();
                InputStream inputStream;
                FileOutputStream outStream;
                String filePath = Environment.getExternalStorageDirectory().toString();
                File file = null;
                try {
                    // The recording goes to the app's private file CalvivexVideo.mp4, which
                    // PostIncidentForGoLive posts; FileOutputStream truncates it, so each download
                    // replaces the last one.
                    file = new File(getActivity().getApplicationContext()
                            .getFileStreamPath("CalvivexVideo.mp4").getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Copies in 4096-byte chunks until read returns -1. An IOException partway
                    // through leaves a partial file on disk and makes the task return false.
                    outStream = new FileOutputStream(file);
                    inputStream = ucon.getInputStream();
                    byte[] buffer = new byte[4096];
                    int len1;
                    while ((len1 = inputStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, len1);
                    }
                    //closing streams
                    outStream.close();
                    inputStream.close();
                    // Set only after both streams have closed without error.
                    isDownloadSuccess = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return isDownloadSuccess;
            } catch (final MalformedURLException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onProgressUpdate(String... progress) {

        }

        @Override
        public void onPostExecute(Boolean result) {
            // Closes the dialog that onPreExecute opened before acting on the result.
            requireActivity().runOnUiThread(MediaUtils::dismissLoading);
            if (result) {
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.sending_report),Toast.LENGTH_SHORT).show();
                Intent i=new Intent(getContext(), PostIncidentForGoLive.class);
                startActivity(i);
            } else {
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.connection_status_conn_fail),Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            MediaUtils.showLoadingDialog(activity);
        }
    }

    /**
     * Watches messageInput, which must be set before this watcher is attached, and opens a picker
     * of displayNames when "@" is typed at the end of the message.
     */
    public TextWatcher mentionWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The length is saved before every change so that onTextChanged can compare against
            // it.
            previousLength = messageInput.getText().toString().length();
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String message = UrlBuilder.getText(messageInput);
            int currentlength = messageInput.getText().toString().length();
            // An emptied input resets all watcher state: the picker is enabled again, and both the
            // query and the saved length are cleared.
            if (message.length() == 0) {
                isRequestInProgress=false;
                mentionQuery.setLength(0);
                previousLength = 0;
            } else if (previousLength > currentlength) {

            } else {
                CharSequence c = s.toString();
                // Only the last character is checked. For example, "hi @" opens the picker, but
                // inserting "@" in the middle of "hi there" does not.
                String last = String.valueOf(c.charAt(c.length() - 1));
                // Typing "@" opens the user picker
                if (last.equals("@") && !isRequestInProgress) {
                    // With no users loaded, such as for a non-admin or before FetchUsersTask
                    // finishes, a toast shows instead of the picker.
                    if (displayNames.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line);
                        arrayAdapter.addAll(displayNames);
                        builder.setNegativeButton(getResources().getString(R.string.cancel), new DismissClickListener(GoLiveFragment.this));
                        builder.setAdapter(arrayAdapter, new UserSelectListener(GoLiveFragment.this));
                        builder.show();
                        // Returns before the lines below, so mentionQuery keeps the text from
                        // before this edit.
                        return;
                    } else
                        Toast.makeText(activity, getResources().getString(R.string.users_not_found), Toast.LENGTH_SHORT).show();
                }
                // Otherwise mentionQuery is replaced with the full current message text.
                mentionQuery.setLength(0);
                mentionQuery.append(messageInput.getText().toString());
            }
        }
    };
}
