/*
 * Drives the chat screens with two users in one process. The first user is signed into the app.
 * Helpers such as clientOf and group build a separate chat client so the other user can create
 * channels and send messages. The app keeps chat state in static fields, so signIn resets them
 * before each sign-in. Most tests open a screen, act, then wait through waitFor or settle for
 * asynchronous chat callbacks. The tests cover group and one-to-one creation, delivery, search,
 * edit and delete, images, membership, leaving and deleting.
 */
package com.calvivex.app.TwilioChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.AppRun;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.Member;
import com.twilio.chat.Message;
import com.twilio.chat.StatusListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import app.chat.ChatFragment;
import app.chat.handlers.SharedStringHolder;
import app.chat.handlers.client.channels.ChannelController;
import app.chat.message.ChatItem;
import app.chat.message.ImageCache;
import app.chat.message.ImageDownloadProgressListener;
import app.service.SessionManager;
import stubserver.Store;

/**
 * Chat through the app's screens, as Ann, against the server stand-in and the in-process chat
 * stand-in; Bob is a second chat client in the same process.
 */
public class ChatTest extends AppRun {
    /**
     * Created fresh for each test by users(); only ann is signed into the app at first.
     */
    private Store.User ann;
    private Store.User bob;

    @Before
    public void users() {
        // Both users exist before sign-in, so the contacts list has someone to show.
        ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        bob = server.store.addUser("bob@example.com", "secret2", "Bob", false);
        signIn(ann);
    }

    /** Signs the user in, as a fresh start of the app (no chat token or client yet). */
    private void signIn(Store.User user) {
        // JSONObject.put declares JSONException; it is rethrown as an AssertionError so a set-up
        // failure fails the test at once.
        try {
            JSONObject detail = new JSONObject().put("uuid", user.uuid).put("email", user.email).put("displayName", user.displayName);
            SessionManager.getInstance(RuntimeEnvironment.getApplication()).saveSignIn(user.email, user.password, server.host(), detail);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Clearing these statics makes the next screen build a fresh chat client for the user who
        // just signed in. Otherwise it could reuse the previous user's client, channel list,
        // listener or group selection.
        SharedStringHolder.value = null;
        ChatFragment.chatClientHolder = null;
        ChatFragment.channelList = new ArrayList<>();
        ChannelController.instance.listener = null;
        CreateGroupPage.selectedUsers.clear();
    }

    /** The chat tab, as the home screen opens it (its Reports tab), once its channels are shown. */
    private ChatFragment openChatList() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ChatFragment);
        ChatFragment fragment = (ChatFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The wait covers chat client creation, the channel load and the new-chat button
        // appearing. settle then lets queued updates land, so callers see a stable list.
        waitFor(() -> ChatFragment.chatClientHolder != null && ChatFragment.chatClientHolder.chatClient != null
                && ChatFragment.channels != null && fragment.newChatButton.getVisibility() == View.VISIBLE);
        settle();
        return fragment;
    }

    private static List<String> names(List<Channel> channels) {
        List<String> names = new ArrayList<>();
        for (Channel channel : channels) {
            names.add(channel.getFriendlyName());
        }
        return names;
    }

    /** Runs what is queued on the main looper for a while (chat events, reloads). */
    private static void settle() {
        // The condition turns true only after 300 ms of wall time, so this acts as a fixed pause
        // of that length.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Lays the list out on a phone-sized screen, as a frame would. */
    private static void layOut(View list) {
        // Exact specs give the rows real bounds, which the touch coordinates in tapRow depend on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** A tap on a list row, as a finger gives it. */
    private static void tapRow(RecyclerView list, int position) {
        layOut(list);
        View row = list.getLayoutManager().findViewByPosition(position);
        // Aims at the row's centre. For example, a 480 by 100 row at y 200 gives (240, 250).
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // A down event and an up event at the same point, 20 ms apart, go through the list's own
        // touch handling as a finger's tap would.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A chat client of the user's own, with the token the server stand-in gives the user. */
    private ChatClient clientOf(Store.User user) {
        // The result is handed over through an AtomicReference and waited for, since creation
        // completes through a callback.
        AtomicReference<ChatClient> client = new AtomicReference<>();
        // The token comes from the server store's chat part for this user's email, so the client
        // acts as this user and not as the one signed into the app.
        ChatClient.create(RuntimeEnvironment.getApplication(), server.store.chat.token(user.email),
                new ChatClient.Properties.Builder().createProperties(), new CallbackListener<ChatClient>() {
                    @Override
                    public void onSuccess(ChatClient result) {
                        client.set(result);
                    }
                });
        waitFor(() -> client.get() != null);
        return client.get();
    }

    private static void await(Consumer<StatusListener> operation) {
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        // Only onSuccess is overridden, so done is set only when the operation succeeds.
        operation.accept(new StatusListener() {
            @Override
            public void onSuccess() {
                done.set(true);
            }
        });
        waitFor(done::get);
    }

    /** Bob makes a private group "Team" with Ann in it. */
    private Channel bobsGroupWithAnn() {
        return group(clientOf(bob), "Team", ann.email);
    }

    /** The client's user makes a private group of that name with the others in it. */
    private static Channel group(ChatClient creator, String name, String... others) {
        AtomicReference<Channel> channel = new AtomicReference<>();
        // The creator joins the new private channel before adding anyone. Each addByIdentity is
        // awaited in turn, so members are added in the order given.
        creator.getChannels().channelBuilder().withFriendlyName(name).withType(Channel.ChannelType.PRIVATE)
                .build(new CallbackListener<Channel>() {
                    @Override
                    public void onSuccess(Channel result) {
                        channel.set(result);
                    }
                });
        waitFor(() -> channel.get() != null);
        await(channel.get()::join);
        for (String identity : others) {
            await(listener -> channel.get().getMembers().addByIdentity(identity, listener));
        }
        return channel.get();
    }

    private static List<String> identities(Channel channel) {
        List<String> identities = new ArrayList<>();
        // Identities come back in getMembersList order; the tests compare them to lists with the
        // creator first.
        for (Member member : channel.getMembers().getMembersList()) {
            identities.add(member.getIdentity());
        }
        return identities;
    }

    private static List<Message> messages(Channel channel) {
        AtomicReference<List<Message>> messages = new AtomicReference<>();
        // Asks for up to the last 100 messages, more than any test here sends, so the list is
        // complete.
        channel.getMessages().getLastMessages(100, new CallbackListener<List<Message>>() {
            @Override
            public void onSuccess(List<Message> result) {
                messages.set(result);
            }
        });
        waitFor(() -> messages.get() != null);
        return messages.get();
    }

    /** Ann opens the channel's messages the way a chat notice does: no chat client yet. */
    private MessageListPage openChannel(Channel channel) {
        // The page takes the channel to open from MainActivity.selectedChannelSid, so that value
        // must be set before the activity is built.
        MainActivity.selectedChannelSid = channel.getSid();
        MessageListPage page = Robolectric.buildActivity(MessageListPage.class).setup().get();
        waitFor(() -> page.sendButton.isEnabled());
        settle();
        return page;
    }

    private static void send(MessageListPage page, String text) {
        // messageEditText is a static field, so it is reached through the class rather than
        // through the page.
        MessageListPage.messageEditText.setText(text);
        page.sendButton.performClick();
    }

    private static List<String> bodies(MessageListPage page) {
        List<String> bodies = new ArrayList<>();
        for (ChatItem item : page.messageListAdapter.items) {
            bodies.add(item.getBody());
        }
        return bodies;
    }

    /** The message's bubble as the list shows it. */
    private static View bubble(MessageListPage page, int position) {
        layOut(page.messagesListView);
        // ListView children cover only the visible rows, so the position is turned into a child
        // index. For example, position 5 with first visible position 3 is child 2.
        return page.messagesListView.getChildAt(position - page.messagesListView.getFirstVisiblePosition()).findViewById(R.id.textViewMessageLayout);
    }

    /** Presses a button of the alert dialog shown last; the dialog hears it through the looper. */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the bubble and picks Edit; returns the edit dialog's text field. */
    private static EditText startEdit(MessageListPage page, int position) {
        // The long press opens the message menu, whose positive button is Edit. The edit dialog it
        // opens then becomes the latest dialog.
        bubble(page, position).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        return ShadowDialog.getLatestDialog().findViewById(R.id.edittxt_dia);
    }

    @Test
    public void groupCreatedByOneIsSeenByBoth() {
        ChatFragment chatList = openChatList();
        chatList.newChatButton.performClick();
        ContactsPage contacts = (ContactsPage) follow(chatList.requireActivity());
        // With two users, the contacts list shows one label, so the signed-in user is not among
        // them.
        waitFor(() -> contacts.chatLabels.size() == 1);
        assertEquals("Bob(bob@example.com)", contacts.chatLabels.get(0));
        contacts.newGroupButton.performClick();
        CreateGroupPage create = (CreateGroupPage) follow(contacts);
        waitFor(() -> create.userListItems.size() == 1);
        // Tapping the row adds the user's display name to the static selectedUsers, which signIn
        // clears between users.
        tapRow(create.usersRecyclerView, 0);
        assertEquals(List.of("Bob"), CreateGroupPage.selectedUsers);
        create.groupNameEditText.setText("Team");
        create.createButton.performClick();
        // Group creation is asynchronous, so the next activity appears only once it completes.
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        MessageListPage page = (MessageListPage) follow(create);
        waitFor(() -> page.sendButton.isEnabled());
        assertEquals("Team", page.actionBarTitle.getText().toString());
        waitFor(() -> names(chatList.channelAdapter.channels).contains("Team"));
        // The creator comes first, then the member picked in the list.
        assertEquals(List.of(ann.email, bob.email), identities(MessageListPage.currentChannel));

        signIn(bob);
        ChatFragment bobsList = openChatList();
        // After switching users, the other member's chat list shows the same group.
        assertEquals(List.of("Team"), names(bobsList.channelAdapter.channels));
    }

    @Test
    public void textSentByOneArrivesForTheOther() {
        Channel bobsChannel = bobsGroupWithAnn();
        ChatFragment chatList = openChatList();
        assertEquals(List.of("Team"), names(chatList.channelAdapter.channels));
        // The channel row is tapped through touch events, and the home activity then starts the
        // message page.
        tapRow(chatList.channelRecyclerView, 0);
        MessageListPage page = (MessageListPage) follow(chatList.requireActivity());
        waitFor(() -> page.sendButton.isEnabled());

        send(page, "Hello Bob");
        // The text box is cleared as soon as the message is sent, before delivery is confirmed.
        assertEquals("", MessageListPage.messageEditText.getText().toString());
        waitFor(() -> messages(bobsChannel).size() == 1);
        Message received = messages(bobsChannel).get(0);
        assertEquals("Hello Bob", received.getMessageBody());
        assertEquals("ann@example.com", received.getAuthor());

        // The second user replies through their own client; the empty callback ignores the result.
        bobsChannel.getMessages().sendMessage(Message.options().withBody("Hi Ann"), new CallbackListener<Message>() {
            @Override
            public void onSuccess(Message result) {
            }
        });
        waitFor(() -> bodies(page).equals(List.of("Hello Bob", "Hi Ann")));
        // Row 1 is built directly from the adapter. A message from another user shows on the left
        // side only.
        View bobsRow = page.messageListAdapter.getView(1, null, page.messagesListView);
        assertEquals(View.VISIBLE, bobsRow.findViewById(R.id.leftsideView).getVisibility());
        assertEquals(View.GONE, bobsRow.findViewById(R.id.rightsideView).getVisibility());
    }

    @Test
    public void searchNarrowsTheShownChannelsOnly() {
        ChatClient bobsClient = clientOf(bob);
        Channel team = group(bobsClient, "Team", ann.email);
        group(bobsClient, "Other", ann.email);
        ChatFragment chatList = openChatList();
        assertEquals(View.GONE, chatList.logoutButton.getVisibility());
        assertEquals(2, chatList.channelAdapter.channels.size());
        // A lowercase query still matches Team, so matching ignores case; Other is hidden.
        chatList.searchText.setText("tea");
        assertEquals(List.of("Team"), names(chatList.channelAdapter.channels));

        // A new message arriving while the list is filtered must not lose the hidden channel.
        // After the search is cleared, both the adapter and the static channelList hold two
        // channels again.
        team.getMessages().sendMessage(Message.options().withBody("Hi Ann"), new CallbackListener<Message>() {
            @Override
            public void onSuccess(Message result) {
            }
        });
        settle();
        chatList.searchText.setText("");
        assertEquals(2, chatList.channelAdapter.channels.size());
        assertEquals(2, ChatFragment.channelList.size());
    }

    @Test
    public void ownMessageIsEditedThenDeleted() {
        Channel bobsChannel = bobsGroupWithAnn();
        MessageListPage page = openChannel(bobsChannel);
        // The first body differs from the edited one, so the edit's effect can be seen on both
        // sides.
        send(page, "Helo");
        waitFor(() -> bodies(page).equals(List.of("Helo")));

        EditText edit = startEdit(page, 0);
        assertEquals("Helo", edit.getText().toString());
        edit.setText("Hello");
        // btn_yes saves the edit. The new body must reach the other user's view of the channel and
        // then the adapter.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitFor(() -> "Hello".equals(messages(bobsChannel).get(0).getMessageBody()));
        waitFor(() -> bodies(page).equals(List.of("Hello")));

        bubble(page, 0).performLongClick();
        // In the message menu the negative button is Delete; the confirmation dialog's positive
        // button carries the delete out.
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> messages(bobsChannel).isEmpty());
        waitFor(() -> page.messageListAdapter.getCount() == 0);
    }

    @Test
    public void emptyEditIsRefusedAndOthersMessagesOfferNoMenu() {
        Channel bobsChannel = bobsGroupWithAnn();
        MessageListPage page = openChannel(bobsChannel);
        send(page, "Hello");
        waitFor(() -> bodies(page).size() == 1);

        EditText edit = startEdit(page, 0);
        // A text of only spaces counts as empty. The toast shows, the dialog stays open and the
        // message keeps its body.
        edit.setText("   ");
        Dialog editDialog = ShadowDialog.getLatestDialog();
        editDialog.findViewById(R.id.btn_yes).performClick();
        settle();
        assertEquals(page.getString(R.string.message_elipses), ShadowToast.getTextOfLatestToast());
        assertTrue(editDialog.isShowing());
        assertEquals("Hello", messages(bobsChannel).get(0).getMessageBody());
        editDialog.dismiss();

        bobsChannel.getMessages().sendMessage(Message.options().withBody("Mine"), new CallbackListener<Message>() {
            @Override
            public void onSuccess(Message result) {
            }
        });
        waitFor(() -> bodies(page).size() == 2);
        bubble(page, 1).performLongClick();
        // Long-pressing another user's message opens no dialog, so the latest dialog is still the
        // dismissed edit dialog and isShowing is false.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingRemovesTheChannelFromTheLeaversList() {
        Channel bobsChannel = bobsGroupWithAnn();
        ChatFragment chatList = openChatList();
        assertEquals(List.of("Team"), names(chatList.channelAdapter.channels));
        MessageListPage page = openChannel(bobsChannel);

        page.findViewById(R.id.buttonOptions).performClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.List);
        int leave = indexOf(menu, page.getString(R.string.action_leave_channel));
        // A member who did not create the channel is offered Leave but not Delete.
        assertEquals(-1, indexOf(menu, page.getString(R.string.action_delete_channel)));
        // A null view is enough here: performItemClick still runs the list's item listener for
        // that position.
        menu.performItemClick(null, leave, leave);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitFor(page::isFinishing);
        waitFor(() -> chatList.channelAdapter.channels.isEmpty());
        // After leaving, only the creator is still a member, and the leaver's chat list drops the
        // channel.
        assertEquals(1, bobsChannel.getMembers().getMembersList().size());
    }

    /** Picks the item from the message screen's options menu. */
    private static void choose(MessageListPage page, int item) {
        page.findViewById(R.id.buttonOptions).performClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.List);
        int position = indexOf(menu, page.getString(item));
        menu.performItemClick(null, position, position);
    }

    /** The row of a menu dialog that shows the text; -1 if none does. */
    private static int indexOf(ListView menu, String text) {
        // Items are compared with equals, so they must be the strings themselves; an item of any
        // other type never matches.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (text.equals(menu.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void imageMessageRoundTrips() throws Exception {
        Channel bobsChannel = bobsGroupWithAnn();
        MessageListPage page = openChannel(bobsChannel);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF336699);
        // A 64 by 48 bitmap saved as PNG in the page's cache directory serves as the picked
        // gallery file.
        File file = new File(page.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        page.attachButton.performClick();
        settle();
        // The attach button shows a bottom-sheet fragment tagged ActionBottomDialog; settle lets
        // its transaction run before the lookup.
        DialogFragment choice = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("ActionBottomDialog");
        choice.requireView().findViewById(R.id.action_gallery).performClick();
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returning the file URI as the pick result sets sendImageOnConfirm and puts a preview
        // drawable at the start of the text box.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(page.sendImageOnConfirm);
        assertNotNull(MessageListPage.messageEditText.getCompoundDrawables()[0]);
        page.sendButton.performClick();

        waitFor(() -> messages(bobsChannel).size() == 1);
        Message received = messages(bobsChannel).get(0);
        // An image message has no body. The media is sent as JPEG although a PNG was picked, and
        // it keeps the 64 by 48 size.
        assertNull(received.getMessageBody());
        assertEquals("image/jpeg", received.getMedia().getType());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Downloads the media into memory and waits for the status listener's success before
        // decoding.
        await(listener -> received.getMedia().download(bytes, listener, new ImageDownloadProgressListener(null)));
        Bitmap image = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
        assertEquals(64, image.getWidth());
        assertEquals(48, image.getHeight());
        // Once sent, the flag resets, the temporary dummyBitmapFile is deleted and the preview
        // drawable is removed.
        waitFor(() -> !page.sendImageOnConfirm && !page.dummyBitmapFile.exists());
        assertNull(MessageListPage.messageEditText.getCompoundDrawables()[0]);

        waitFor(() -> page.messageListAdapter.getCount() == 1);
        // Building the row starts loading the picture into ImageCache, keyed by the media sid,
        // which the wait below checks.
        page.messageListAdapter.getView(0, null, page.messagesListView);
        waitFor(() -> ImageCache.getCachedBitmap(received.getMedia().getSid()) != null);
        assertEquals(64, ImageCache.getCachedBitmap(received.getMedia().getSid()).getWidth());
    }

    @Test
    public void contactTapStartsAOneToOneChatThatBothThenReopen() {
        ChatFragment chatList = openChatList();
        chatList.newChatButton.performClick();
        ContactsPage contacts = (ContactsPage) follow(chatList.requireActivity());
        waitFor(() -> contacts.chatLabels.size() == 1);
        // Tapping a contact asks before creating a one-to-one channel named after both display
        // names, the signed-in user's first.
        tapRow(contacts.userList, 0);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(contacts.getString(R.string.channel_create_prompt_message) + " Ann : Bob?",
                ((TextView) prompt.findViewById(R.id.txt_dia)).getText().toString());
        prompt.findViewById(R.id.btn_yes).performClick();
        waitFor(() -> shadowOf(contacts).peekNextStartedActivity() != null);
        MessageListPage page = (MessageListPage) follow(contacts);
        waitFor(() -> page.sendButton.isEnabled());
        assertEquals("Ann : Bob", page.actionBarTitle.getText().toString());
        assertEquals(List.of(ann.email, bob.email), identities(MessageListPage.currentChannel));
        String sid = MessageListPage.currentChannel.getSid();

        // From the other user's side, the same tap must reopen the existing channel.
        // selectedChannelSid is cleared first, so its later value proves it was set to that
        // channel's sid. A single subscribed channel shows that no duplicate was made.
        signIn(bob);
        ChatFragment bobsList = openChatList();
        bobsList.newChatButton.performClick();
        ContactsPage bobsContacts = (ContactsPage) follow(bobsList.requireActivity());
        waitFor(() -> bobsContacts.chatLabels.size() == 1);
        MainActivity.selectedChannelSid = null;
        tapRow(bobsContacts.userList, 0);
        assertEquals(MessageListPage.class.getName(), shadowOf(bobsContacts).getNextStartedActivity().getComponent().getClassName());
        assertEquals(sid, MainActivity.selectedChannelSid);
        assertEquals(1, clientOf(bob).getChannels().getSubscribedChannels().size());
    }

    @Test
    public void tappingAContactWhoseNameBeginsWithAnEarlierOnesPicksThatContact() {
        server.store.addUser("bobby@example.com", "secret3", "Bobby", false);
        ChatFragment chatList = openChatList();
        chatList.newChatButton.performClick();
        ContactsPage contacts = (ContactsPage) follow(chatList.requireActivity());
        waitFor(() -> contacts.chatLabels.size() == 2);
        // The row is chosen by the label's index, and the prompt must name the tapped contact, not
        // the earlier one whose name it begins with.
        tapRow(contacts.userList, contacts.chatLabels.indexOf("Bobby(bobby@example.com)"));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(contacts.getString(R.string.channel_create_prompt_message) + " Ann : Bobby?",
                ((TextView) prompt.findViewById(R.id.txt_dia)).getText().toString());
    }

    @Test
    public void creatorAddsThenRemovesAMember() {
        Store.User carol = server.store.addUser("carol@example.com", "secret3", "Carol", false);
        Channel annsChannel = group(clientOf(ann), "Team", bob.email);
        MessageListPage page = openChannel(annsChannel);
        // Waits for the two-entry user list that the invite list draws from before tapping.
        waitFor(() -> page.userIdentities.size() == 2);

        choose(page, R.string.invite_member);
        tapRow(page.usersRecyclerView, page.userIdentities.indexOf("Carol(carol@example.com)"));
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The add prompt names the invitee by email, not by the row's label.
        assertEquals(page.getString(R.string.add_member_prompt_message) + " carol@example.com?",
                ((TextView) prompt.findViewById(R.id.txt_dia)).getText().toString());
        prompt.findViewById(R.id.btn_yes).performClick();
        waitFor(() -> identities(annsChannel).contains(carol.email));

        choose(page, R.string.remove_member);
        ListView members = ShadowDialog.getLatestDialog().findViewById(R.id.List);
        // The creator is not offered for removal.
        assertEquals(-1, indexOf(members, ann.email));
        int position = indexOf(members, carol.email);
        members.performItemClick(null, position, position);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // After the removal, the two original members remain in their original order.
        waitFor(() -> identities(annsChannel).equals(List.of(ann.email, bob.email)));
    }

    @Test
    public void creatorDeletesTheChannelForEveryone() {
        ChatClient bobsClient = clientOf(bob);
        MessageListPage page = openChannel(group(clientOf(ann), "Team", bob.email));
        // The other member's own client sees the channel before deletion and none after, so
        // deletion reaches every member, not only the creator's list.
        assertEquals(1, bobsClient.getChannels().getSubscribedChannels().size());
        choose(page, R.string.action_delete_channel);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitFor(page::isFinishing);
        assertTrue(bobsClient.getChannels().getSubscribedChannels().isEmpty());
    }
}
