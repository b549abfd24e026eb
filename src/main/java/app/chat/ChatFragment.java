/*
 * Shows the signed-in user's chat channels for a Twilio Chat client and keeps that list current.
 * Each time the fragment resumes, it checks connectivity and then does one of three things:
 * fetches a chat access token with ChatTokenTask, creates the client through loadChannels, or goes
 * straight to showChannels when both token and client holder already exist. The token task ends in
 * loadChannels, and a successful client creation ends in showChannels. showChannels fetches
 * channels through the ChannelController singleton, attaches this fragment as listener to each one
 * and rebuilds the adapter; channel and message events then call back into showChannels or
 * updateChannelFromMessage. The client holder, channel list, Channels object and controller are
 * static, so they outlive fragment instances and are shared by them.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.Channels;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Message;
import com.twilio.chat.StatusListener;
import com.twilio.chat.User;
import com.calvivex.app.InitialPages.CalvivexApplication;
import com.calvivex.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.handlers.NoOpClickListener;
import app.chat.handlers.PageCacheHolder;
import app.chat.handlers.SharedStringHolder;
import app.chat.handlers.client.ChatClientHolder;
import app.chat.callback.ResultCallback;
import app.chat.handlers.client.channels.ChannelController;
import app.chat.handlers.client.channels.ChannelListAdapter;
import app.chat.handlers.client.channels.ChannelsCallback;
import app.gesture.GestureItemTouchListener;
import app.media.util.MediaUtils;
import app.service.NetworkClient;
import app.service.SessionManager;
import ui.dialog.ProgressDialogHelper;

public class ChatFragment extends Fragment implements ChatClientListener, ChannelListener {
    /**
     * Host activity, set in onCreateView alongside hostActivity; ChatTokenTask uses it to build
     * the adapter when a token is refused.
     */
    public Activity context;
    /**
     * Null until loadChannels or ChatTokenTask copies it from the application; onResume treats
     * null as "client not yet created" and calls loadChannels.
     */
    public static ChatClientHolder chatClientHolder;
    /**
     * Static list backing the adapter. Each fetch swaps it for the new page, and this fragment
     * stays registered as listener on every entry until the next fetch or onDestroy removes it.
     */
    public static List<Channel> channelList = new ArrayList<>();
    public ChannelListAdapter channelAdapter;
    /**
     * Channels collection of the current client, read again on every showChannels call.
     */
    public static Channels channels;
    public RecyclerView channelRecyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public Button logoutButton;
    public EditText searchText;
    public TextView newChatButton;
    public TextView usernameView;
    public FragmentActivity hostActivity;
    /**
     * Controller singleton used for fetching; showChannels points its listener at the fragment
     * currently showing the list.
     */
    public static ChannelController channelManager;
    /**
     * Parsed body of the last chat-access response, kept after ChatTokenTask finishes.
     */
    public JSONObject tokenResponse;
    public ProgressDialogHelper progressDialog;

    /**
     * Static so async callbacks can pass the fragment explicitly. When the fragment is detached,
     * getActivity() is null and nothing is dismissed; otherwise the dismissal is posted to the UI
     * thread, so it can be called from any thread.
     */
    public static void dismissProgress(ChatFragment frag) {
        Activity activity = frag.getActivity();
        if (activity != null)
            activity.runOnUiThread(MediaUtils::dismissLoading);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        hideKeyboard();
    }

    /**
     * Uses requireView(), so it may only run once the view exists; both callers run after
     * onCreateView.
     */
    public final void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
    }

    /**
     * Called for every message added, updated or deleted on a listened channel. It seeds the page
     * cache for that channel and then either reloads everything or just rebinds the adapter.
     */
    public final void updateChannelFromMessage(Message message) {
        String channelSid = message.getChannelSid();
        String sharedPagedLastIndex = PageCacheHolder.getPage(channelSid);
        // Dereferenced below without a null check, so the session must return a string for every
        // channel sid.
        String sharedChannelLastIndex = SessionManager.getInstance(hostActivity).getChannelLastIndex(channelSid);

        //find channel from cached list to get last index
        List<Channel> updatedChannelList = new ArrayList<>();
        // The channel is looked up by sid in a copy of what the adapter currently holds.
        updatedChannelList.addAll(channelAdapter.channels);
        Channel channel = null;
        for (int i = 0; i < updatedChannelList.size(); i++) {
            if (updatedChannelList.get(i).getSid().equals(channelSid)) {
                channel = updatedChannelList.get(i);
                break;
            }
        }
        // Stays 0 when the sid is not in the adapter, for example a channel that arrived after the
        // last fetch.
        Long actualLastIndex = new Long("0");
        if (channel != null)
            actualLastIndex = channel.getLastMessageIndex();
        // Existing page entries are kept. Only a missing entry or the literal string "null" is
        // replaced by the channel's last message index, so for index 12 the cache gets "12".
        if (sharedPagedLastIndex == null || sharedPagedLastIndex.equals("null")) {
            PageCacheHolder.cache.put(channelSid, actualLastIndex.toString());
        }
        if (sharedChannelLastIndex.equals("0") && (actualLastIndex == null || actualLastIndex.equals("null"))) {
            SessionManager.getInstance(hostActivity).setChannelLastIndex(channelSid, "0");
        }
        try {
            if ((actualLastIndex.equals("0") || actualLastIndex.equals("1") || actualLastIndex.equals("null")))
                showChannels();
            else {
                // Rebinding over the static channelList redraws rows from the channel objects
                // already held, without a new fetch.
                channelAdapter = new ChannelListAdapter(getContext(), channelList);
                channelRecyclerView.setAdapter(channelAdapter);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            showChannels();
        }
    }

    /**
     * Creates the chat client asynchronously. The indicator is shown first and each outcome
     * dismisses it; then either the error message is reported in a dialog or control continues to
     * showChannels.
     */
    public final void loadChannels() {
        chatClientHolder = CalvivexApplication.instance.chatClientHolder;
        // The loading indicator is shown on the UI thread, and only while getContext() is non-null.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    getContext().getResources().getString(R.string.please_wait_loading);
                    showLoading();
                }
            }
        });

        chatClientHolder.createClient(new ResultCallback<Void, String>() {
            @Override
            public void onError(String message) {
                dismissProgress(ChatFragment.this);
                MediaUtils.showMessageDialog(message, hostActivity);
            }

            @Override
            public void onSuccess(Void v) {
                dismissProgress(ChatFragment.this);
                hostActivity.getResources().getString(R.string.loading_channels_message);
                showLoading();
                // Success can still leave chatClient null; then loading is stopped and creation is
                // retried with RequestCallback.
                if (chatClientHolder.chatClient == null) {
                    stopLoading();
                    chatClientHolder.createClient(new RequestCallback(ChatFragment.this));
                } else {
                    showChannels();
                }
            }
        });
    }

    /**
     * Rebuilds the whole screen state: resets click and refresh handlers, stops both spinners,
     * fetches the channel list and registers the device token. setOnClickListener and
     * setOnRefreshListener replace earlier handlers, so repeated calls from channel events do not
     * stack them.
     */
    public final void showChannels() {
        // The list stays hidden until the fetch returns at least one channel.
        channelRecyclerView.setVisibility(View.GONE);
        String someusername = SessionManager.getInstance(hostActivity).getDisplayName();
        usernameView.setText(someusername);
        logoutButton.setOnClickListener(new NoOpClickListener(this));
        newChatButton.setOnClickListener(new ContactsClickListener(this));
        swipeRefreshLayout.setOnRefreshListener(new RefreshListener(this));
        stopLoading();
        swipeRefreshLayout.setRefreshing(false);
        // With no client, getChannels throws and is only logged. The fetch below still runs,
        // through the controller assigned just before.
        try {
            channelManager = ChannelController.instance;
            channels = chatClientHolder.chatClient.getChannels();
            channelManager.listener = this;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        channelManager.fetchChannels(new ChannelsCallback() {
            @Override
            public void onChannelsLoaded(List<Channel> paginatedChannelList) {
                // For each fetched channel, a missing page cache entry starts at "0".
                for (int i = 0; i < paginatedChannelList.size(); i++) {
                    String sid = paginatedChannelList.get(i).getSid();
                    String sharedpageLastIndex = PageCacheHolder.getPage(sid);
                    if (sharedpageLastIndex == null || sharedpageLastIndex.equals("null")) {
                        PageCacheHolder.cache.put(sid, "0");
                    }
                    String sharedLastIndex = SessionManager.getInstance(hostActivity).getChannelLastIndex(sid);
                    if (sharedLastIndex.equalsIgnoreCase("0")) {
                        SessionManager.getInstance(hostActivity).setChannelLastIndex(sid, "0");
                    }
                }
                if (paginatedChannelList.size() > 0) {
                    channelRecyclerView.setVisibility(View.VISIBLE);
                }
                // This fragment is detached from the previous Channel objects before the list is
                // replaced, so those objects no longer call back into it.
                if (channelList != null && channelList.size() > 0) {
                    for (Channel old : channelList)
                        old.removeListener(ChatFragment.this);
                    channelList.clear();
                }
                // The shared static list is replaced by the fetched list object itself, and
                // listeners are then added to its entries.
                channelList = paginatedChannelList;
                for (int i = 0; i < channelList.size(); i++) {
                    channelList.get(i).addListener(ChatFragment.this);
                }
                // A new adapter is created per fetch, over the same list the fragment now listens
                // on.
                channelAdapter = new ChannelListAdapter(getContext(), channelList);
                channelRecyclerView.setAdapter(channelAdapter);
            }
        });
        try {
            ChatClient chatClient = chatClientHolder.chatClient;
            if (chatClient != null) {
                // Registers the stored device token with the client after every list load. Success
                // is ignored and errors go to the listener's default handling.
                chatClient.registerFCMToken(SessionManager.getInstance(hostActivity).getDeviceToken(), new StatusListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        super.onError(errorInfo);
                    }
                });
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Keeps the keyboard closed on entry even though the layout has a search field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View inflate = layoutInflater.inflate(R.layout.activity_main_chat, viewGroup, false);
        this.hostActivity = getActivity();
        this.context = getActivity();
        // Non-cancelable, so the user cannot dismiss it by touching outside or pressing back.
        progressDialog = new ProgressDialogHelper(getContext(), getResources().getString(R.string.please_wait_loading));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        searchText = inflate.findViewById(R.id.searchTextChat);
        logoutButton = inflate.findViewById(R.id.buttonLogout);
        newChatButton = inflate.findViewById(R.id.new_chat);
        usernameView = inflate.findViewById(R.id.textViewUsername);
        channelRecyclerView = inflate.findViewById(R.id.chat_channel_list);
        channelRecyclerView.addItemDecoration(new DividerItemDecoration(channelRecyclerView.getContext(), DividerItemDecoration.VERTICAL));
        swipeRefreshLayout = inflate.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.blue, android.R.color.holo_blue_dark);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        channelRecyclerView.setLayoutManager(linearLayoutManager);
        channelRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Taps on a row open its channel; added once, as each reload keeps the same RecyclerView.
        channelRecyclerView.addOnItemTouchListener(new GestureItemTouchListener(hostActivity, channelRecyclerView, new ChannelClickListener(this)));
        // Bound to the static list straight away, so a recreated fragment shows the channels of
        // the previous fetch until the next one completes.
        channelAdapter = new ChannelListAdapter(getContext(), channelList);
        channelRecyclerView.setAdapter(channelAdapter);
        // Hidden until a chat token is present; onResume and the token task make it visible.
        newChatButton.setVisibility(View.GONE);
        channelManager = ChannelController.instance;
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                try {
                    // The query is lowercased before filtering, so typing "Team" filters by
                    // "team". Any NullPointerException from the adapter is logged and that
                    // keystroke is ignored.
                    channelAdapter.filter(charSequence.toString().toLowerCase());
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return inflate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches from every channel in the shared list so later channel events do not reach this
        // destroyed fragment.
        for (Channel channel : channelList)
            channel.removeListener(this);
        requireActivity().runOnUiThread(MediaUtils::dismissLoading);
    }

    @Override
    public void onResume() {
        // Decides the start path on each resume. Offline shows only the dialog. A stored token
        // with no client holder creates the client, and a token with an existing holder just
        // reloads the list. No token hides the list and fetches one.
        super.onResume();
        ConnectivityManager connectivityManager = (ConnectivityManager) hostActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!MediaUtils.isNetworkConnected(connectivityManager))
            MediaUtils.showNoInternetDialog(hostActivity);
        else {
            if (SharedStringHolder.value != null) {
                newChatButton.setVisibility(View.VISIBLE);
                // register FCM
                if (chatClientHolder == null) {
                    loadChannels();
                } else {
                    showChannels();
                }
            } else {
                channelRecyclerView.setVisibility(View.GONE);
                // get chat access token
                new ChatTokenTask().execute();
            }
        }
    }

    /**
     * Called by the chat client when its token has expired. The stored token is not cleared here,
     * so it is only replaced if the new fetch succeeds with a non-empty token.
     */
    @Override
    public void onTokenExpired() {
        ConnectivityManager connectivityManager = (ConnectivityManager) hostActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!MediaUtils.isNetworkConnected(connectivityManager))
            MediaUtils.showNoInternetDialog(hostActivity);
        else {
            // get chat access token
            new ChatTokenTask().execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, where the menu is cleared so no options
        // show while this fragment is active.
        setHasOptionsMenu(true);
    }

    public final void showLoading() {
        // requireActivity() throws if the fragment is no longer attached, so this may only be used
        // while attached.
        requireActivity().runOnUiThread(new ContextActionRunnable(this));
    }

    public final void stopLoading() {
        requireActivity().runOnUiThread(MediaUtils::dismissLoading);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        hideKeyboard();
    }

    /**
     * Adding, deleting or joining a channel changes the list itself, so each triggers a full
     * reload.
     */
    @Override
    public void onChannelAdded(Channel channel) {
        showChannels();
    }

    @Override
    public void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason) {
        // Last-message updates are skipped because onMessageAdded already handles new messages
        // through updateChannelFromMessage.
        if (!updateReason.equals(Channel.UpdateReason.LAST_MESSAGE))
            showChannels();
    }

    @Override
    public void onChannelDeleted(Channel channel) {
        showChannels();
    }

    /**
     * The remaining channel, member, typing, notification, connection and user callbacks are left
     * empty; they only satisfy ChatClientListener and ChannelListener.
     */
    @Override
    public void onChannelSynchronizationChange(Channel channel) {

    }

    /**
     * Client and channel errors are ignored, so a failure reported here shows nothing to the user.
     */
    @Override
    public void onError(ErrorInfo errorInfo) {

    }

    @Override
    public void onChannelJoined(Channel channel) {
        showChannels();
    }

    @Override
    public void onChannelInvited(Channel channel) {

    }

    @Override
    public void onMessageAdded(Message message) {
        updateChannelFromMessage(message);
    }

    @Override
    public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {
        updateChannelFromMessage(message);
    }

    @Override
    public void onMessageDeleted(Message message) {
        updateChannelFromMessage(message);
    }

    @Override
    public void onMemberAdded(Member member) {

    }

    @Override
    public void onMemberUpdated(Member member, Member.UpdateReason updateReason) {

    }

    @Override
    public void onMemberDeleted(Member member) {

    }

    @Override
    public void onTypingStarted(Channel channel, Member member) {

    }

    @Override
    public void onTypingEnded(Channel channel, Member member) {

    }

    @Override
    public void onSynchronizationChanged(Channel channel) {

    }

    @Override
    public void onNotificationSubscribed() {

    }

    @Override
    public void onAddedToChannelNotification(String s) {

    }

    @Override
    public void onInvitedToChannelNotification(String s) {

    }

    @Override
    public void onRemovedFromChannelNotification(String s) {

    }

    @Override
    public void onNotificationFailed(ErrorInfo errorInfo) {

    }

    @Override
    public void onClientSynchronization(ChatClient.SynchronizationStatus synchronizationStatus) {

    }

    @Override
    public void onConnectionStateChange(ChatClient.ConnectionState connectionState) {

    }

    /**
     * No early renewal: a new token is fetched only once onTokenExpired fires.
     */
    @Override
    public void onTokenAboutToExpire() {

    }



    @Override
    public void onNewMessageNotification(String s, String s1, long l) {

    }

    @Override
    public void onUserSubscribed(User user) {

    }

    @Override
    public void onUserUnsubscribed(User user) {

    }

    @Override
    public void onUserUpdated(User user, User.UpdateReason updateReason) {

    }

    /**
     * Fetches a chat access token with the stored username and password. doInBackground runs the
     * request off the main thread. onPostExecute, on the main thread, parses the JSON and either
     * stores the token and loads channels or shows an error toast.
     */
    public class ChatTokenTask extends AsyncTask {
        public String token;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        getResources().getString(R.string.fetching_token);
                        showLoading();
                    }
                }
            });
        }

        @Override
        public Object doInBackground(Object[] objects) {
            String username = SessionManager.getInstance(hostActivity).getUsername();
            String password = SessionManager.getInstance(hostActivity).getPassword();
            String url = MediaUtils.getApiBaseUrl(hostActivity) + "/chataccess?type=android";
            NetworkClient networkClient = new NetworkClient();
            // The response is also kept in the token field, which onPostExecute reads instead of
            // its argument.
            token = networkClient.getRequest(url, username, password);
            return token;
        }

        @Override
        public void onPostExecute(Object object) {
            // The holder is copied here too, so onResume sees it non-null on the next resume.
            chatClientHolder = CalvivexApplication.instance.chatClientHolder;
            dismissProgress(ChatFragment.this);
            if (token != null) {
                try {
                    tokenResponse = new JSONObject(token);
                    // httpCode, message and detail are all read before the status check. A
                    // response lacking any of them throws and ends in the generic error toast at
                    // the bottom, even for a non-200 code.
                    int httpCode = tokenResponse.getInt("httpCode");
                    String message = tokenResponse.getString("message");
                    JSONObject detailObject = tokenResponse.getJSONObject("detail");
                    if (httpCode == 200) {
                        // Both detail keys must be present; a missing one also lands in the catch.
                        String chatservice = detailObject.getString("chatservice");
                        String chatToken = detailObject.getString("accesstoken");
                        // Stored only when non-empty, so after an empty token onResume requests a
                        // token again.
                        // An empty token with HTTP 200 is reported as a permissions denial and the
                        // list stays hidden.
                        if (!chatToken.isEmpty()) {
                            SharedStringHolder.value = chatToken;
                            newChatButton.setVisibility(View.VISIBLE);
                            dismissProgress(ChatFragment.this);
                            // register FCM
                            loadChannels();

                        } else {
                            channelRecyclerView.setVisibility(View.GONE);
                            channelAdapter = new ChannelListAdapter(context, channelList);
                            channelRecyclerView.setAdapter(channelAdapter);
                            swipeRefreshLayout.setRefreshing(false);
                            dismissProgress(ChatFragment.this);
                            Toast.makeText(hostActivity, getResources().getString(R.string.permissions_denied), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        dismissProgress(ChatFragment.this);
                        Toast.makeText(hostActivity, getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
                    }
                    // Every parsed response returns here; only a null response or a JSON failure
                    // reaches the fallback toast.
                    return;
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            dismissProgress(ChatFragment.this);
            Toast.makeText(hostActivity, getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
        }
    }
}
