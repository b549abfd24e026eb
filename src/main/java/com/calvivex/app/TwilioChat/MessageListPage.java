/*
 * Shows and drives one chat channel through the Twilio chat SDK. onCreate disables input and
 * starts RefreshTask for the invite list. If the application holds no chat client, ChatAccessTask
 * fetches a token and asks for one; otherwise initChannelListener looks up the channel, and
 * ChannelSelectRunnable takes it on the UI thread. loadMessages stores the channel and its
 * Messages in static fields and enables input once the newest messages show. The static methods
 * take the page as an argument, and every instance shares the static fields, so opening another
 * page overwrites them.
 */
package com.calvivex.app.TwilioChat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.InitialPages.CalvivexApplication;
import com.calvivex.app.R;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Message;
import com.twilio.chat.Messages;
import com.twilio.chat.StatusListener;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.adapters.CameraListAdapter3;
import app.adapters.CameraNameAdapter;
import app.chat.handlers.ActionClickListener;
import app.chat.handlers.BackspaceKeyListener;
import app.chat.handlers.ChannelPageRunnable;
import app.chat.handlers.ChannelSelectRunnable;
import app.chat.handlers.ClearDrawableRunnable;
import app.chat.handlers.ClientConnectionCallback;
import app.chat.handlers.FileDownloadProgressListener;
import app.chat.handlers.FinishClickListener;
import app.chat.handlers.MemberItemClickListener;
import app.chat.handlers.MessageSendCallback;
import app.chat.handlers.OptionsMenuClickListener;
import app.chat.handlers.SharedStringHolder;
import app.chat.handlers.ShowBottomDialogClickListener;
import app.chat.handlers.client.channels.ChannelController;
import app.chat.message.JoinedChannelItem;
import app.chat.message.LeftChannelItem;
import app.chat.message.MessageListAdapter;
import app.media.util.MediaUtils;
import app.service.NetworkClient;
import app.service.SessionManager;

/**
 * One channel's messages (the channel is MainActivity.selectedChannelSid): read them, send text
 * and images, edit and delete one's own, and the channel menu (members, leave, delete, invite and
 * remove members). The handlers under app.chat.handlers do the work of its buttons and dialogs.
 */
public class MessageListPage extends AppCompatActivity implements ChannelListener {
    /**
     * The picker intents must use these request codes for onActivityResult to accept their
     * results.
     */
    public static final int REQUEST_CAMERA = 101;
    public static final int REQUEST_GALLERY = 102;
    /**
     * How many of the newest messages each load and reload fetches.
     */
    public static final int MESSAGE_COUNT = 100;

    /** the channel whose messages are shown, and its messages */
    public static Channel currentChannel;
    public static Messages channelMessages;
    /**
     * Static so the static send and clear methods can reach the input; each onCreate sets it
     * again.
     */
    public static EditText messageEditText;

    public Context context;
    /**
     * Read by onDestroy, reloadMessages and showMembersDialog; showMembersDialog needs it to be
     * set.
     */
    public Channel activeChannel;
    public TextView actionBarTitle;
    /**
     * Stays empty until loadMessages stores the identity of the channel's creator.
     */
    public String channelCreator = "";
    /** the identity the invite dialog picked */
    public String placeholderText;
    /** true while a picked image waits in dummyBitmapFile to be sent */
    public boolean sendImageOnConfirm;
    public File dummyBitmapFile;
    /**
     * When true, RefreshTask also refills usersAdapter and stops the refresh spinner.
     */
    public boolean refreshRequested;
    /** remove mode of the members dialog */
    public boolean excludeSelf;
    public RecyclerView usersRecyclerView;
    public SwipeRefreshLayout usersSwipeRefreshLayout;
    public CameraListAdapter3 usersAdapter;
    /** the chat users as "name(identity)" labels, and their identities, in the same order */
    public ArrayList<String> userIdentities = new ArrayList<>();
    public List<String> channels = new ArrayList<>();
    public ChannelController channelManager;
    public MessageListAdapter messageListAdapter;
    public ListView messagesListView;
    public Button sendButton;
    public View attachButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_list_page);
        context = this;
        channelManager = ChannelController.instance;
        // One cache file holds the picked image, and each new pick overwrites it.
        dummyBitmapFile = new File(getCacheDir(), "chat_image.jpg");
        actionBarTitle = findViewById(R.id.action_bar_title);
        messageEditText = findViewById(R.id.messageInput);
        sendButton = findViewById(R.id.buttonSend);
        attachButton = findViewById(R.id.buttonAttach);
        messagesListView = findViewById(R.id.listViewMessages);
        messageListAdapter = new MessageListAdapter(this, messagesListView);
        messagesListView.setAdapter(messageListAdapter);
        findViewById(R.id.action_bar_back).setOnClickListener(new FinishClickListener(this));
        findViewById(R.id.buttonOptions).setOnClickListener(new OptionsMenuClickListener(this));
        attachButton.setOnClickListener(new ShowBottomDialogClickListener(this));
        sendButton.setOnClickListener(new ActionClickListener(this));
        messageEditText.setOnKeyListener(new BackspaceKeyListener(this));
        // Input stays disabled until loadMessages has shown the channel's messages.
        setInputEnabled(false);
        // The invite list loads right away, whether or not the chat client is connected.
        new RefreshTask(null).execute();
        // With no client, ChatAccessTask gets a token and has the application's holder create a
        // client; with one, the channel lookup starts at once.
        if (CalvivexApplication.instance.chatClientHolder.chatClient == null) {
            new ChatAccessTask(this).execute();
        } else {
            MediaUtils.showLoadingDialog(this);
            initChannelListener();
        }
    }

    @Override
    public void onDestroy() {
        // Detaches this page so channel events stop reaching it once it is destroyed; if no
        // channel was attached, there is nothing to remove.
        if (activeChannel != null) {
            activeChannel.removeListener(this);
        }
        super.onDestroy();
    }

    /** Finds the selected channel with the connected client and shows it. */
    public void initChannelListener() {
        // The client must already exist. The lookup uses MainActivity.selectedChannelSid; on an
        // error the loading dialog closes and the SDK's message is shown.
        CalvivexApplication.instance.chatClientHolder.chatClient.getChannels().getChannel(MainActivity.selectedChannelSid, new CallbackListener<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                postChannelToUi(MessageListPage.this, channel);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                MediaUtils.dismissLoading();
                MediaUtils.showMessageDialog(errorInfo.getMessage(), MessageListPage.this);
            }
        });
    }

    public static void postChannelToUi(MessageListPage page, Channel channel) {
        // Moves the channel onto the UI thread, where ChannelSelectRunnable takes it over.
        page.runOnUiThread(new ChannelSelectRunnable(page, channel));
    }

    /** Shows the channel's newest messages; the listener hears when they are shown. */
    public void loadMessages(Channel channel, final StatusListener listener) {
        // The static fields are set before the fetch, so sends use this channel's Messages even
        // while the first load is still pending.
        currentChannel = channel;
        channelMessages = channel.getMessages();
        channelCreator = channel.getCreatedBy();
        channelMessages.getLastMessages(MESSAGE_COUNT, new CallbackListener<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                showMessages(messages);
                setInputEnabled(true);
                // The caller hears of success only after the list and the input are ready; on
                // error the input stays disabled.
                listener.onSuccess();
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                listener.onError(errorInfo);
            }
        });
    }

    public final void showMessages(List<Message> messages) {
        messageListAdapter.setMessages(messages);
        // Selecting the last row scrolls to the newest message; with 100 rows that is row 99.
        messagesListView.setSelection(messageListAdapter.getCount() - 1);
    }

    public void setInputEnabled(boolean enabled) {
        messageEditText.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        attachButton.setEnabled(enabled);
    }

    /** Sends the pending image, or else the typed text unless it is blank. */
    public static void sendPendingMessage(final MessageListPage page) {
        // A picked image goes first, and the typed text stays in the field for a later send.
        if (page.sendImageOnConfirm) {
            new SendImageTask(page).execute();
            return;
        }
        String text = messageEditText.getText().toString();
        // Input of only whitespace sends nothing; other text is sent untrimmed, so " hi " keeps
        // its spaces.
        if (text.trim().isEmpty()) {
            return;
        }
        // The success callback is empty because the new message arrives through onMessageAdded,
        // which reloads the list.
        channelMessages.sendMessage(Message.options().withBody(text), new CallbackListener<Message>() {
            @Override
            public void onSuccess(Message message) {
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                Toast.makeText(page.context, errorInfo.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // The field is emptied as soon as the send starts, before the callback reports back.
        clearMessageInput(page);
    }

    public static void clearMessageInput(MessageListPage page) {
        // Only the text is cleared; any image preview drawable stays on the field.
        messageEditText.setText("");
    }

    /** The channel's members; in remove mode without the user, and a tap offers removal. */
    public static void showMembersDialog(MessageListPage page) {
        String me = SessionManager.getInstance(page).getUsername();
        ArrayList<String> identities = new ArrayList<>();
        // In remove mode the user's own identity is left out, so the user cannot pick themselves
        // for removal.
        for (Member member : page.activeChannel.getMembers().getMembersList()) {
            if (!(page.excludeSelf && member.getIdentity().equals(me))) {
                identities.add(member.getIdentity());
            }
        }
        Dialog dialog = new Dialog(page);
        dialog.setContentView(R.layout.simple_listview__dialog);
        dialog.setTitle(page.getResources().getString(R.string.action_group_members));
        ListView list = dialog.findViewById(R.id.List);
        list.setAdapter(new CameraNameAdapter(page, R.layout.cameras_list_raw, identities));
        // The click listener gets the same identities list the adapter shows, so a tapped position
        // maps to its identity.
        list.setOnItemClickListener(new MemberItemClickListener(page, dialog, identities));
        dialog.show();
    }

    /** A picked image: kept as a JPEG in dummyBitmapFile and shown in the input until sent. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only camera and gallery results that carry data are used; a cancelled pick changes
        // nothing.
        if (resultCode != RESULT_OK || data == null || (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY)) {
            return;
        }
        try {
            // A camera result is the Bitmap in the intent's "data" extra; a gallery result is
            // decoded from its content Uri. A missing extra or a stream that won't decode reaches
            // the catch as a RuntimeException.
            Bitmap bitmap = requestCode == REQUEST_CAMERA ? (Bitmap) data.getExtras().get("data")
                    : BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
            // Saved as JPEG at quality 90, overwriting any earlier pick; try-with-resources closes
            // the file even when compress throws.
            try (OutputStream out = new FileOutputStream(dummyBitmapFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            BitmapDrawable preview = new BitmapDrawable(getResources(), bitmap);
            // The preview is a 48 dp square, converted to pixels and placed on the left side of
            // the input.
            int size = MediaUtils.dpToPx(48, this);
            preview.setBounds(0, 0, size, size);
            messageEditText.setCompoundDrawables(preview, null, null, null);
            // Set last, so that any failure above leaves no pending image.
            sendImageOnConfirm = true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
        }
    }

    /** Shows the active channel's newest messages again. */
    public final void reloadMessages(Message message) {
        // Events for other channels are ignored. For this channel the whole list is fetched again
        // rather than patched with the one message.
        if (activeChannel != null && activeChannel.getSid().equals(message.getChannelSid())) {
            channelMessages.getLastMessages(MESSAGE_COUNT, new CallbackListener<List<Message>>() {
                @Override
                public void onSuccess(List<Message> messages) {
                    showMessages(messages);
                }
            });
        }
    }

    @Override
    public void onMessageAdded(Message message) {
        reloadMessages(message);
    }

    @Override
    public void onMessageUpdated(Message message, Message.UpdateReason reason) {
        reloadMessages(message);
    }

    @Override
    public void onMessageDeleted(Message message) {
        reloadMessages(message);
    }

    @Override
    public void onMemberAdded(Member member) {
        // Join and leave notices are added as rows alongside the messages.
        messageListAdapter.addItem(new JoinedChannelItem(member.getIdentity()));
    }

    @Override
    public void onMemberUpdated(Member member, Member.UpdateReason reason) {
    }

    @Override
    public void onMemberDeleted(Member member) {
        messageListAdapter.addItem(new LeftChannelItem(member.getIdentity()));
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

    /**
     * Gets a chat access token when none is cached, then connects the chat client; the page then
     * opens the channel.
     */
    public static class ChatAccessTask extends AsyncTask<Void, Void, String> {
        public final MessageListPage page;

        public ChatAccessTask(MessageListPage page) {
            this.page = page;
        }

        @Override
        public void onPreExecute() {
            page.runOnUiThread(new ChannelPageRunnable(this));
        }

        @Override
        public String doInBackground(Void... voids) {
            // A token cached in SharedStringHolder.value skips the request, so once a token is
            // stored, later tasks reuse it without asking the server.
            if (SharedStringHolder.value == null) {
                SessionManager session = SessionManager.getInstance(page);
                String url = MediaUtils.getApiBaseUrl(page) + "/chataccess?type=android";
                String reply = new NetworkClient().getRequest(url, session.getUsername(), session.getPassword());
                try {
                    JSONObject json = new JSONObject(reply);
                    // Only an httpCode of 200 in the body stores the token; any other code or a
                    // reply that won't parse leaves it null.
                    if (json.getInt("httpCode") == 200) {
                        SharedStringHolder.value = json.getJSONObject("detail").getString("accesstoken");
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
            return SharedStringHolder.value;
        }

        @Override
        public void onPostExecute(String token) {
            // Without a token no client can be made, so the loading dialog closes and a toast
            // reports the failure.
            if (token == null || token.isEmpty()) {
                MediaUtils.dismissLoading();
                Toast.makeText(page, page.getString(R.string.unable_to_process_your_request), Toast.LENGTH_SHORT).show();
                return;
            }
            // The application's holder creates the client, and ClientConnectionCallback receives
            // the outcome for this page.
            CalvivexApplication.instance.chatClientHolder.createClient(new ClientConnectionCallback(page));
        }
    }

    /** Sends the picked image (dummyBitmapFile) as a JPEG media message. */
    public static class SendImageTask extends AsyncTask<Void, Void, Void> {
        public final MessageListPage page;

        public SendImageTask(MessageListPage page) {
            this.page = page;
        }

        @Override
        public void onPreExecute() {
            MediaUtils.showLoadingDialog(page);
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // The file opened here is the image onActivityResult wrote; the progress listener
                // and the send callback both receive this task.
                Message.Options options = Message.options()
                        .withMedia(new FileInputStream(page.dummyBitmapFile), "image/jpeg")
                        .withMediaFileName(page.dummyBitmapFile.getName())
                        .withMediaProgressListener(new FileDownloadProgressListener(this));
                channelMessages.sendMessage(options, new MessageSendCallback(this));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                page.runOnUiThread(MediaUtils::dismissLoading);
                page.runOnUiThread(new ClearDrawableRunnable(this));
            }
            // There is no onPostExecute; MessageSendCallback receives the outcome of the send.
            return null;
        }
    }

    /**
     * Loads the chat users (for the invite dialog) as labels and identities, leaving out the user;
     * on a pull to refresh it refills the invite list.
     */
    public class RefreshTask extends AsyncTask<Void, Void, String> {
        /** The argument is not used. */
        public RefreshTask(Void unused) {
        }

        @Override
        public String doInBackground(Void... voids) {
            SessionManager session = SessionManager.getInstance(context);
            List<BasicNameValuePair> fields = new ArrayList<>();
            // The server receives the user's uuid as a form field.
            fields.add(new BasicNameValuePair("useruuid", session.getUserUuid()));
            String url = MediaUtils.getApiBaseUrl(context) + "/getUsersListForChat";
            return new NetworkClient().postFormRequest(url, session.getUsername(), session.getPassword(), fields);
        }

        @Override
        public void onPostExecute(String result) {
            try {
                JSONArray users = new JSONObject(result).getJSONArray("detail");
                String me = SessionManager.getInstance(context).getUsername();
                // Both lists are cleared first and then filled together, so each user's label and
                // identity share an index; a parse error partway through leaves only the users
                // read so far.
                userIdentities.clear();
                channels.clear();
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    String identity = user.getString("email");
                    // A user whose email equals the session username is the current user and is
                    // left out.
                    if (!identity.equals(me)) {
                        channels.add(identity);
                        userIdentities.add(user.getString("displayname") + "(" + identity + ")");
                    }
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            // Only after a pull to refresh, and only when the dialog's adapter exists, are the new
            // labels pushed into it; it is then filtered with an empty query and the spinner
            // stops.
            if (refreshRequested && usersAdapter != null) {
                usersAdapter.allNames.clear();
                usersAdapter.allNames.addAll(userIdentities);
                usersAdapter.filterCameras("");
                usersSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }
}
