/*
 * Lets the user name a new group chat, pick participants from a server-fetched user list and
 * create a private channel from that name. onCreate wires the views and, when the network is up,
 * starts FetchUsersTask, which posts the session user's uuid to the server and turns the returned
 * "detail" array into index-aligned lists of display names, emails and row labels shown in the
 * user list. Tapping a row maps its label back to a display name and toggles it in the static
 * selectedUsers list. The create button checks the name and the selection before building a
 * private channel with CreateGroupCallback. Because selectedUsers is static and outlives the
 * activity, every exit path clears it.
 */
package com.calvivex.app.TwilioChat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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

import com.twilio.chat.Channel;
import com.twilio.chat.Channels;
import com.calvivex.app.R;

import app.media.util.MediaUtils;
import app.adapters.ChannelListAdapter;
import app.adapters.GroupMemberAdapter;
import app.chat.ChatFragment;
import app.chat.handlers.CreateGroupCallback;
import app.gesture.GestureItemTouchListener;
import app.chat.handlers.client.channels.ChannelController;
import app.service.SessionManager;
import app.service.NetworkClient;
import app.util.UrlBuilder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupPage extends AppCompatActivity
{
    public Context context;
    public ImageView backButton;
    public TextView createButton, titleText;
    public ChannelController channelManager;
    public EditText groupNameEditText, searchEditText;
    /**
     * displayNames, userEmails and userLabels are kept index-aligned by FetchUsersTask: entry i of
     * each describes the same user, and the row click relies on this to turn a label into a
     * display name.
     */
    public ArrayList<String> displayNames = new ArrayList<>();
    /**
     * Filled independently of the other lists, so its indexes need not match theirs: an entry with
     * a uuid but no displayname still adds a uuid.
     */
    public ArrayList<String> userUuids = new ArrayList<>();
    public ArrayList<String> userEmails = new ArrayList<>();
    public ArrayList<String> userLabels = new ArrayList<>();
    public Channels channels;
    /**
     * The rows shown in the user list; both adapters are built over this same list object, which
     * FetchUsersTask clears and refills in place.
     */
    public List<String> userListItems = new ArrayList<>();
    /**
     * Holds display names, not labels, and is static, so it survives this activity instance;
     * onBackPressed, the back button and onRestart clear it so a later visit starts with nothing
     * selected.
     */
    public static List<String> selectedUsers = new ArrayList<>();
    public String groupName, selectedDisplayName;
    public ChannelListAdapter userAdapter;
    public GroupMemberAdapter selectedUsersAdapter;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView usersRecyclerView, selectedUsersRecyclerView;
    public CircleImageView coverImage;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Clears the shared selection so a new visit starts with none.
        selectedUsers.clear();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_group_page);

        context = this;
        backButton = findViewById(R.id.action_bar_back);
        ImageView rightImageView = findViewById(R.id.action_bar_imageview_right);
        coverImage = findViewById(R.id.coverImageView);
        createButton = findViewById(R.id.action_bar_next);
        titleText = findViewById(R.id.action_bar_title);
        searchEditText = findViewById(R.id.searchTextChat);
        groupNameEditText = findViewById(R.id.group_chat_name_edittext);

        coverImage.setVisibility(View.GONE);
        createButton.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(context.getResources().getString(R.string.add_participants));
        createButton.setText(context.getResources().getString(R.string.create));

        usersRecyclerView = findViewById(R.id.user_list);
        // Reads the channels from the static client holder in ChatFragment, so that client must
        // already exist when this page opens.
        channels = ChatFragment.chatClientHolder.chatClient.getChannels();
        channelManager = ChannelController.instance;
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.blue, android.R.color.holo_blue_dark);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
        usersRecyclerView.setLayoutManager(linearLayoutManager);
        usersRecyclerView.setItemAnimator(new DefaultItemAnimator());
        usersRecyclerView.addItemDecoration(new DividerItemDecoration(this.context, 1));
        // Starts over an empty list; FetchUsersTask later replaces this adapter once data arrives.
        userAdapter = new ChannelListAdapter(this.context, userListItems);
        usersRecyclerView.setAdapter(userAdapter);
        /** Horizontal recycler view  **/
        selectedUsersRecyclerView = findViewById(R.id.horizantal_cardView_users);
        selectedUsersRecyclerView.setVisibility(View.GONE);
        selectedUsersRecyclerView.setHasFixedSize(true);
        LinearLayoutManager horizontalLayoutManaager = new LinearLayoutManager(getApplicationContext());
        horizontalLayoutManaager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // The member strip is given userListItems, the same list as the main user list.
        selectedUsersAdapter = new GroupMemberAdapter(getApplicationContext(), userListItems);
        selectedUsersRecyclerView.setAdapter(selectedUsersAdapter);
        // At this point userListItems is still empty, so the strip stays hidden until a row is
        // tapped after users are loaded.
        if ((userListItems.size() > 0) & (selectedUsersAdapter != null))
        {
            selectedUsersRecyclerView.setVisibility(View.VISIBLE);
        }
        else
        {
            selectedUsersRecyclerView.setVisibility(View.GONE);
        }
        selectedUsersRecyclerView.setLayoutManager(horizontalLayoutManaager);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Users are fetched only when connected; otherwise a dialog is shown and the list stays
        // empty until a pull-to-refresh succeeds.
        if (MediaUtils.isNetworkConnected(cm))
        {
            new FetchUsersTask().execute();
        }
        else
        {
            MediaUtils.showNoInternetDialog(context);
        }

        createButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                groupName = UrlBuilder.getText(groupNameEditText);

                // Checks run in order: non-empty name, at least one selected user, no existing
                // channel with that exact name, then not the default channel name; each failure
                // shows its own message.
                if (!groupName.isEmpty())
                {
                    if (selectedUsers.size() != 0)
                    {
                        List<Channel> channelsroom = channelManager.channelList;
                        boolean channelexists = false;

                        // Compares the untrimmed name case-sensitively, so "Team" is rejected only
                        // if a channel is named exactly "Team", not "team".
                        for (int i = 0; i < channelsroom.size(); i++)
                        {
                            if (channelsroom.get(i).getFriendlyName().equals(groupName))
                            {
                                channelexists = true;
                                break;
                            }
                        }
                        if (!channelexists)
                        {
                            // The loading dialog is shown before the default-name check, which is
                            // why that branch dismisses it itself.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MediaUtils.showLoadingDialog(context);
                                }
                            });
                            String channelName = groupName.trim();
                            // This check is trimmed and case-insensitive: with a default name
                            // "General", an input of " general " is rejected here.
                            if (channelName.toLowerCase().contentEquals(channelManager.defaultChannelName.toLowerCase()))
                            {
                                MediaUtils.dismissLoading();
                                MediaUtils.showMessageDialog(getResources().getString(R.string.channel_name_equals_default_name), context);
                            }
                            else
                            {
                                //Create private channel
                                channels.channelBuilder().withFriendlyName(channelName).withType(Channel.ChannelType.PRIVATE).build(new CreateGroupCallback(CreateGroupPage.this));
                            }
                        }
                        else
                        {
                            // Reached when a channel in channelList already has the typed friendly
                            // name.
                            Toast.makeText(context, getResources().getString(R.string.group_name_exist), Toast.LENGTH_LONG) .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(context, getResources().getString(R.string.select_one_user), Toast.LENGTH_LONG) .show();
                    }
                }
                else
                {
                    Toast.makeText(context, getResources().getString(R.string.new_channel_prompt), Toast.LENGTH_LONG) .show();
                }
            }
        });

        // Same cleanup as onBackPressed, for the action-bar back arrow.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                selectedUsers.clear();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The query is lower-cased before filtering, and any exception from filter is
                // caught and printed so typing cannot crash the page.
                try{
                    String text = charSequence.toString().toLowerCase();
                    userAdapter.filter(text);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (MediaUtils.isNetworkConnected(cm))
                {
                    // Clearing the search box fires onTextChanged with an empty query, so the
                    // current adapter shows everything before the fetch replaces it.
                    searchEditText.setText("");
                    new FetchUsersTask().execute();
                }
                else
                {
                    MediaUtils.showNoInternetDialog(context);
                }
            }
        });
        usersRecyclerView.addOnItemTouchListener(new GestureItemTouchListener(this.context, this.usersRecyclerView, new GestureItemTouchListener.ItemClickCallback() {
            @Override
            public void onItemLongClick(View view, int position) {
            }

            @Override
            public void onItemClick(View view, final int position)
            {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (MediaUtils.isNetworkConnected(cm))
                {
                    // Toggle the tapped user in the selection
                    for (int i = 0; i<displayNames.size(); i++)
                    {
                        if (userListItems.get(position).equals(userLabels.get(i)))
                        {
                            selectedDisplayName = displayNames.get(i);
                            boolean containsUser = false;

                            // Toggles the name: if already selected it is removed, otherwise
                            // added. For example, tapping "Ann" twice leaves selectedUsers as it
                            // was before the first tap.
                            if (selectedUsers.size() > 0)
                            {
                                for (int j = 0; j < selectedUsers.size(); j++)
                                {
                                    if (selectedUsers.get(j).equals(selectedDisplayName))
                                    { selectedUsers.remove(selectedDisplayName); containsUser = true;
                                        break;
                                    }
                                }

                                if (!containsUser)
                                {
                                    selectedUsers.add(selectedDisplayName);
                                }
                            }
                            else
                            {
                                selectedUsers.add(selectedDisplayName);
                            }
                            break;
                        }
                    }
                    // Redraws the list, and the strip gets a fresh adapter so it reflects the tap.
                    userAdapter.notifyDataSetChanged();
                    selectedUsersAdapter = new GroupMemberAdapter(getApplicationContext(), userListItems);
                    selectedUsersRecyclerView.setAdapter(selectedUsersAdapter);
                    // The strip is shown whenever any users are loaded, whatever the selection
                    // size.
                    if (userListItems.size() > 0 & selectedUsersAdapter != null)
                    {
                        selectedUsersRecyclerView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        selectedUsersRecyclerView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // Selection changes are refused while offline.
                    MediaUtils.showNoInternetDialog(context);
                }
            }
        }));
    }

    /**
     * Returning to this activity after it was stopped closes it and drops the selection instead of
     * showing the old state.
     */
    @Override
    public void onRestart()
    {
        super.onRestart();
        finish();
        selectedUsers.clear();
    }

    /**
     * Loads the chat user list in the background and rebuilds the user list on the UI thread; each
     * fetch uses a new instance, so result starts null.
     */
    public class FetchUsersTask extends AsyncTask<String, Void, String>
    {
        public String result;
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            // onPreExecute already runs on the UI thread, so this shows the loading dialog right
            // away.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MediaUtils.showLoadingDialog(context);
                }
            });
        }

        @Override
        public String doInBackground(String... uri)
        {
            // The session's username and password go to postFormRequest alongside the single form
            // field useruuid.
            String username = SessionManager.getInstance(context).getUsername();
            String password = SessionManager.getInstance(context).getPassword();
            String userUuid = SessionManager.getInstance(context).getUserUuid();

            try {
                List postParams = new ArrayList<>();
                postParams.add(new BasicNameValuePair("useruuid", userUuid));
                NetworkClient networkClient = new NetworkClient();
                // The endpoint is the configured API base URL plus "/getUsersListForChat".
                final String apiUrl = MediaUtils.getApiBaseUrl(context) + "/getUsersListForChat";
                result = networkClient.postFormRequest(apiUrl, username, password, postParams);

            } catch (Exception e) {
                // On any failure result is left null, which onPostExecute reports with a toast.
                MediaUtils.dismissLoading();
                e.printStackTrace();
            }

            return result;
        }

        @Override

        public void onPostExecute(String result)
        {
            // Runs on the UI thread and always ends the loading dialog and the refresh spinner
            // first.
            MediaUtils.dismissLoading();

            if (swipeRefreshLayout != null)
            {
                swipeRefreshLayout.setRefreshing(false);
            }
            String dataResult = result;

            if (dataResult != null)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(dataResult);
                    // The values are discarded, but a missing httpCode or message throws
                    // JSONException and skips the whole rebuild.
                    jsonObject.getInt("httpCode");
                    jsonObject.getString("message");
                    JSONArray data = jsonObject.getJSONArray("detail");

                    // All lists are emptied first so a refresh replaces rather than appends.
                    if (displayNames != null)
                    {
                        displayNames.clear();
                        userUuids.clear();
                        userEmails.clear();
                        userLabels.clear();
                    }
                    if (userListItems.size()>0)
                    { userListItems.clear(); }

                    for (int i=0; i < data.length(); i++)
                    {
                        JSONObject dataObject = data.getJSONObject(i);

                        // The current user is identified by uuid, or by display name when the
                        // entry has no uuid, and is dropped from the name and email lists together.
                        String userName = SessionManager.getInstance(context).getDisplayName();
                        String userUuid = SessionManager.getInstance(context).getUserUuid();
                        // With a uuid the match is by uuid; without one it falls back to display
                        // name, so an entry {displayname:"Ann"} is dropped when the session
                        // display name is "Ann".
                        boolean isCurrentUser = dataObject.has("uuid")
                                ? userUuid.equals(dataObject.getString("uuid"))
                                : dataObject.optString("displayname", "").equals(userName);

                        if (dataObject.has("displayname"))
                        {
                            String displayName = dataObject.getString("displayname");
                            if(!isCurrentUser)
                            {
                                displayNames.add(displayName);
                                // Adds the literal string "null" when there is no email, so
                                // userEmails gains exactly one entry per kept display name and the
                                // two lists stay aligned.
                                if (!dataObject.has("email"))
                                {
                                    userEmails.add("null");
                                }
                            }
                        }
                        if (dataObject.has("uuid"))
                        {
                            String uuid = dataObject.getString("uuid");
                            // Only the uuid decides here, so an entry without a displayname can
                            // still add a uuid.
                            if (!userUuid.equals(uuid))
                            {
                                userUuids.add(uuid);
                            }
                        }
                        if (dataObject.has("email"))
                        {
                            String email = dataObject.getString("email");
                            // The email is added only when its display name was added, matching
                            // the alignment above.
                            if (!isCurrentUser && dataObject.has("displayname"))
                            {
                                userEmails.add(email);
                            }
                        }
                    }
                    // Pairs display names with emails by index; both lists are filled together per
                    // entry, with "null" standing in for a missing email.
                    for (int i=0; i<displayNames.size(); i++)
                    {
                        String userDisplayName = displayNames.get(i);
                        String userEmail = userEmails.get(i);

                        if (userEmail != null)
                        {
                            // A "null" email or an email equal to the display name gives the bare
                            // name; any other email is appended in parentheses.
                            if (userEmail.equals("null"))
                            {
                                userLabels.add(userDisplayName);
                            }
                            else
                            {
                                if (!userEmail.equals(userDisplayName))
                                {
                                    userLabels.add(userDisplayName + "(" + userEmail + ")");
                                }
                                else
                                {
                                    userLabels.add(userDisplayName);
                                }
                            }
                        }
                        else
                        {
                            userLabels.add(userDisplayName);
                        }
                        // The row text is the label at the same index, which keeps userListItems
                        // aligned with userLabels for the click handler.
                        userListItems.add(userLabels.get(i));
                    }
                    if (swipeRefreshLayout != null)
                    {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    // A new adapter over the refilled list replaces the one from onCreate, so any
                    // earlier filter state is dropped.
                    userAdapter = new ChannelListAdapter(context, userListItems);

                    usersRecyclerView.setAdapter(userAdapter);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // A null result, from a failed request or exception, leaves the previous lists
                // untouched and only shows this message.
                Toast.makeText(context, getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();
            }
        }
    }
}
