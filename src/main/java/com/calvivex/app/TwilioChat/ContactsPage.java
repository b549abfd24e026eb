/*
 * Shows the people the signed-in user can chat with, filters them as text is typed, and opens an
 * existing one-to-one channel or offers to create one when a row is tapped. onCreate wires the
 * views and starts LoadContactsTask if the network is up. The task posts the session's user uuid
 * with its credentials and parses the JSON "detail" array into parallel name, uuid and email
 * lists, leaving out the current user. It then builds one label per contact and installs a new
 * adapter. The tap handler maps the tapped label back to a display name and searches
 * ChatFragment.channelList for a channel named after both users.
 */
package com.calvivex.app.TwilioChat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import app.media.util.MediaUtils;
import app.adapters.CameraListAdapter2;
import app.chat.ChatFragment;
import app.chat.handlers.CreateGroupClickListener;
import app.chat.handlers.DismissContactsDialogListener;
import app.gesture.GestureItemTouchListener;
import app.service.NetworkClient;
import app.service.SessionManager;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsPage extends AppCompatActivity {

    public static final int NO_FLAG = 0;
    public Context appContext;

    public EditText searchField;
    /**
     * Display name matched to the most recently tapped row; used to build the channel names in
     * onItemClick.
     */
    public String selectedContact;
    /**
     * The three contact lists are index-aligned, and chatLabels is built from them in the same
     * order. So label i belongs to displayNames.get(i) until the next reload clears and refills
     * all four.
     */
    public ArrayList<String> displayNames = new ArrayList<>();
    public ArrayList<String> userUuids = new ArrayList<>();
    public ArrayList<String> userEmails = new ArrayList<>();
    public ArrayList<String> chatLabels = new ArrayList<>();
    public RecyclerView userList;
    public CameraListAdapter2 contactsAdapter;
    public SwipeRefreshLayout refreshLayout;
    public TextView newGroupButton,nextButton,titleView;
    public ImageView backIcon,rightIcon,secondRightIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_page);
        appContext = this;
        backIcon = findViewById(R.id.action_bar_back);
        rightIcon = findViewById(R.id.action_bar_imageview_right);
        secondRightIcon = (ImageView) findViewById(R.id.action_bar_imageview_right1);
        newGroupButton = findViewById(R.id.new_group);
        searchField = findViewById(R.id.searchTextChat);
        nextButton = findViewById(R.id.action_bar_next);
        titleView = findViewById(R.id.action_bar_title);

        rightIcon.setVisibility(View.GONE);
        secondRightIcon.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(appContext.getResources().getString(R.string.new_chat));

        userList = findViewById(R.id.user_list);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.blue, android.R.color.holo_blue_dark);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(appContext);
        userList.setLayoutManager(mLayoutManager);
        userList.setItemAnimator(new DefaultItemAnimator());
        userList.addItemDecoration(new DividerItemDecoration(appContext, DividerItemDecoration.VERTICAL));

        // This adapter starts over the still-empty chatLabels; LoadContactsTask replaces it once
        // data arrives.
        contactsAdapter = new CameraListAdapter2(appContext, chatLabels);
        userList.setAdapter(contactsAdapter);

        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Contacts are only requested when connected; otherwise the no-internet dialog is shown
        // and the list stays empty.
        if (MediaUtils.isNetworkConnected(cm)) {
            new LoadContactsTask().execute();
        } else {
            MediaUtils.showNoInternetDialog(appContext);
        }

        newGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Because onRestart finishes this activity, coming back from CreateGroupPage
                    // closes the contacts page as well.
                    Intent intent = new Intent(appContext, CreateGroupPage.class);
                    startActivity(intent);
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // The query is lower-cased before it reaches the adapter's filter. Any
                    // exception is only logged, so typing cannot crash the page.
                    String text = s.toString().toLowerCase();
                    contactsAdapter.filter(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (MediaUtils.isNetworkConnected(cm)) {
                    // Clearing the search text fires onTextChanged with an empty string, which
                    // resets the filter before the reload replaces the adapter.
                    searchField.setText("");
                    new LoadContactsTask().execute();
                } else {
                    MediaUtils.showNoInternetDialog(appContext);
                }
            }
        });

        userList.addOnItemTouchListener(new GestureItemTouchListener(appContext, userList, new GestureItemTouchListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, final int position) {
                ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (MediaUtils.isNetworkConnected(cm)) {
                    for (int i = 0; i < displayNames.size(); i++) {
                        // position indexes chatLabels. A label matches a name either exactly or as
                        // "name(" followed by the email, because labels carrying an email are
                        // built as name(email). For example, label "Ana(e)" matches display name
                        // "Ana". The first matching name in list order wins.
                        String label = chatLabels.get(position);
                        if (label.equals(displayNames.get(i)) || label.startsWith(displayNames.get(i) + "(")) {
                            selectedContact = displayNames.get(i);
                            break;
                        }
                    }

                    String userName = SessionManager.getInstance(appContext).getDisplayName();
                    // Both orderings are built so a channel is found whichever user's name comes
                    // first in its friendly name.
                    String chatChannelName = userName + " : " + selectedContact;
                    String chatChannelName_reverse = selectedContact + " : " + userName;

                    boolean hasChatChannel = false;
                    // Linear search of the shared channel list. The first friendly name equal to
                    // either ordering stores its sid in the static MainActivity.selectedChannelSid
                    // before MessageListPage is started.
                    for (int i = 0; i < ChatFragment.channelList.size(); i++) {
                        String channelDisplayName = ChatFragment.channelList.get(i).getFriendlyName();
                        if (channelDisplayName.equals(chatChannelName)) {
                            MainActivity.selectedChannelSid = ChatFragment.channelList.get(i).getSid();
                            Intent intent = new Intent(getApplicationContext(), MessageListPage.class);
                            startActivity(intent);
                            hasChatChannel = true;
                            break;
                        } else if (channelDisplayName.equals(chatChannelName_reverse)) {
                            MainActivity.selectedChannelSid = ChatFragment.channelList.get(i).getSid();
                            Intent intent = new Intent(getApplicationContext(), MessageListPage.class);
                            startActivity(intent);
                            hasChatChannel = true;
                            break;
                        }
                    }
                    // When no channel matches, a confirmation dialog offers to create one named
                    // with the current user first, which is the name handed to
                    // CreateGroupClickListener.
                    if (!hasChatChannel) {
                        ContactsPage activity = ContactsPage.this;
                        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                        final Dialog dialog = new Dialog(activity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // Not cancelable, so back presses and outside touches do not close it;
                        // only the yes and no handlers act on it.
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.custom_dialog);
                        dialog.show();
                        TextView dialogtxt = dialog.findViewById(R.id.txt_dia);
                        final Button yesBtn = dialog.findViewById(R.id.btn_yes);
                        final Button noBtn = dialog.findViewById(R.id.btn_no);
                        dialogtxt.setText(activity.getResources().getString(R.string.channel_create_prompt_message) + " " + chatChannelName + "?");
                        noBtn.setOnClickListener(new DismissContactsDialogListener(activity, dialog));
                        yesBtn.setOnClickListener(new CreateGroupClickListener(activity, dialog, chatChannelName));
                    }
                } else {
                    MediaUtils.showNoInternetDialog(appContext);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back icon just closes the page without any result.
                finish();
            }
        });
    }

    @Override
    public void onRestart() {
        // Any return to this activity after it was stopped (for example after MessageListPage)
        // closes it instead of showing the old list again.
        super.onRestart();

        finish();
    }

    /**
     * Raw AsyncTask: doInBackground returns the response string, or null when the request threw,
     * and onPostExecute handles both cases on the UI thread.
     */
    public class LoadContactsTask extends AsyncTask {
        public String result;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the UI thread, so runOnUiThread runs the loading dialog
            // call right away.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    MediaUtils.showLoadingDialog(ContactsPage.this);

                }
            });
        }

        @Override
        public Object doInBackground(Object... objects) {

            // The stored username and password go to postFormRequest as credentials. The only form
            // field is the session's uuid.
            String userName = SessionManager.getInstance(appContext).getUsername();
            String password = SessionManager.getInstance(appContext).getPassword();
            String userUuid = SessionManager.getInstance(appContext).getUserUuid();
            try {

                ArrayList postFields = new ArrayList<>();
                postFields.add(new BasicNameValuePair("useruuid",userUuid));

                NetworkClient client = new NetworkClient();
                String url = MediaUtils.getApiBaseUrl(appContext) + "/getUsersListForChat";
                result = client.postFormRequest(url, userName, password, postFields);

            } catch (Exception ex) {
                // On failure the loading dialog is dismissed here and result stays null for this
                // new task instance, so onPostExecute shows the error toast.
                MediaUtils.dismissLoading();
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(Object results) {
            String userObjects = (String) results;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    MediaUtils.dismissLoading();

                }
            });
            // Stops the swipe-refresh spinner whether or not the load succeeded.
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            if (userObjects != null) {

                try {
                    JSONObject reader = new JSONObject(userObjects);
                    // httpCode, message and detail must all be present. A missing key throws
                    // JSONException before the lists are cleared, so the previous contacts stay on
                    // screen.
                    int httpCode = reader.getInt("httpCode");
                    String  message=reader.getString("message");
                    JSONArray userObjectArray = reader.getJSONArray("detail");

                    if (displayNames != null){
                        // All four lists are cleared together so the refill keeps them
                        // index-aligned.
                        displayNames.clear();
                        userUuids.clear();
                        userEmails.clear();
                        chatLabels.clear();
                    }
                    for (int i=0;i<userObjectArray.length();i++){
                        JSONObject  finalObject= userObjectArray.getJSONObject(i);
                        String userName = SessionManager.getInstance(appContext).getDisplayName();
                        String userUuid = SessionManager.getInstance(appContext).getUserUuid();
                        String userEmail = SessionManager.getInstance(appContext).getUserEmail();

                        // The current user's entry is dropped from all lists together, so the
                        // name, uuid and email lists stay in step.
                        if (!finalObject.has("displayname")){
                            // Entries without a display name are skipped entirely, so they never
                            // appear in any list.
                            continue;
                        }
                        String displayName = finalObject.getString("displayname");
                        String uuid = finalObject.has("uuid") ? finalObject.getString("uuid") : null;
                        String email = finalObject.has("email") ? finalObject.getString("email") : null;
                        // With a uuid, self-detection compares it to the session uuid. Without
                        // one, both the display name and the email must match the session's. For
                        // example, an entry with no uuid, the user's own name and a different
                        // email is kept as a contact.
                        boolean isSelf = uuid != null ? userUuid.equals(uuid)
                                : (displayName.equals(userName) && userEmail.equals(email));
                        if (!isSelf){
                            displayNames.add(displayName);
                            // The uuid and email may be added as null; that is what keeps the
                            // lists aligned with displayNames.
                            userUuids.add(uuid);
                            userEmails.add(email);
                        }
                    }

                    for (int i=0;i< displayNames.size();i++) {
                        String displayName = displayNames.get(i);
                        String email = userEmails.get(i);
                        // The email is left out of the label when it is absent, the literal string
                        // "null", or identical to the name. For example, "Ana" with no email gives
                        // "Ana", and "Ana" with email e gives "Ana(e)". onItemClick relies on this
                        // format for its prefix match.
                        if (email == null || email.equals("null") || email.equals(displayName)) {
                            chatLabels.add(displayName);
                        } else {
                            chatLabels.add(displayName + "(" + email + ")");
                        }
                    }

                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    // A fresh adapter over the rebuilt labels replaces the field, so the search
                    // watcher filters the new data.
                    contactsAdapter = new CameraListAdapter2(appContext, chatLabels);
                    userList.setAdapter(contactsAdapter);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null response means the request failed. The toast is shown and the lists keep
                // their previous contents.
                Toast.makeText(appContext, getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
            }
        }
    }
}
