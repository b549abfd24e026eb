/*
 * Runs the Go Live tab end to end against the stub server: an admin's request dialog with its '@'
 * mention picker, the request the server records, the live list reached from a notice intent,
 * playback, refresh, and the offer to post a finished recording. signIn writes the session fields
 * a sign-in reply carries and grants the camera permissions. goLiveTab waits for the chat list,
 * clicks the Go Live tab and waits for its fragment. request and send are two halves of one
 * request: request types the text and answers each '@' picker, and send presses the send button
 * and drains the main looper so the posted results can be asserted.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.AppRun;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.service.SessionManager;
import stubserver.GoLiveData;
import stubserver.Store;
import stubserver.StubServer;

/** The Go Live tab: an admin asks members to go live; everyone sees who is live now. */
public class GoLiveTabTest extends AppRun {
    /**
     * Granted all together in signIn; no test here covers a denied permission.
     */
    private static final String[] PERMISSIONS = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /** Signs the user in as the sign-in reply would, with the camera permissions the tab asks for granted. */
    public static void signIn(StubServer server, Store.User user) throws Exception {
        // The JSON holds the reply fields the session keeps; isAdmin decides, as the tests show,
        // whether the request button is visible, and the streaming server is the stub's own host.
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).saveSignIn(user.email, user.password, server.host(),
                new JSONObject().put("uuid", user.uuid).put("email", user.email).put("displayName", user.displayName)
                        .put("isAdmin", user.admin).put("streamingServer", server.host()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** The home screen on its Go Live tab. */
    public static GoLiveFragment goLiveTab(MainActivity home) {
        // Waiting for the chat list first means the tab bar is set up before the click, and the
        // second wait then sees the Go Live fragment take the container's place.
        waitFor(() -> shown(home) instanceof ChatFragment);
        ((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(MainActivity.TAB_GO_LIVE).performClick();
        waitFor(() -> shown(home) instanceof GoLiveFragment);
        return (GoLiveFragment) shown(home);
    }

    /**
     * Typed as Object because callers only test it with instanceof or cast it; null before any
     * fragment is in the container.
     */
    private static Object shown(MainActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Opens the request dialog and types the text; "@" picks the user at that place in the picker. */
    private static Dialog request(GoLiveFragment tab, String text, int... picks) {
        tab.sendRequestButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.edtTxtAddNote);
        int pick = 0;
        // The lookbehind split cuts just after each '@' and keeps it on the left piece, so '@Cat
        // and @' becomes '@' and 'Cat and @', while text without '@' stays one piece and uses no
        // picks; appending a piece that ends in '@' opens the mention picker.
        for (String part : text.split("(?<=@)")) {
            input.append(part);
            if (part.endsWith("@")) {
                // The picker is the latest AlertDialog, and clicking item picks[pick] inserts that
                // user; picks needs one index per '@', or the array index fails.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(picks[pick++]);
            }
        }
        return dialog;
    }

    private static void send(Dialog dialog) {
        dialog.findViewById(R.id.notes_send_button).performClick();
        // Idling the main looper runs the work the click posted, such as the toast, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAdminsRequestNeedsAMentionAndReachesTheServer() throws Exception {
        // Ann is the only admin among three users, so the picker should list the two members.
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann", true);
        Store.User bob = server.store.addUser("bob@example.com", "pw", "Bob", false);
        server.store.addUser("cat@example.com", "pw", "Cat", false);
        signIn(server, ann);
        GoLiveFragment tab = goLiveTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The button shows for an admin, and the names load asynchronously; two names for three
        // users means the signed-in admin is left out.
        waitFor(() -> tab.sendRequestButton.getVisibility() == View.VISIBLE && tab.displayNames.size() == 2);

        // With no mention in the text, the send is refused with the select_one_user toast and
        // nothing reaches the server.
        send(request(tab, "Please go live at the gate"));
        assertEquals(tab.getString(R.string.select_one_user), ShadowToast.getTextOfLatestToast());
        assertTrue(server.store.goLive.requests.isEmpty());

        // Picking item 0 turns the trailing '@' into '@Bob ', and the server later receives
        // exactly that text.
        Dialog dialog = request(tab, "Please go live at the gate @", 0);
        assertEquals("Please go live at the gate @Bob ", ((EditText) dialog.findViewById(R.id.edtTxtAddNote)).getText().toString());
        send(dialog);
        // The request leaves the main thread, so the test waits for the stub store to record it;
        // it holds the admin's uuid and only the mentioned member.
        waitFor(() -> server.store.goLive.requests.size() == 1);
        GoLiveData.Request sent = server.store.goLive.requests.get(0);
        assertEquals(ann.uuid, sent.adminUuid);
        assertEquals(Arrays.asList(bob.uuid), sent.memberUuids);
        assertEquals("Please go live at the gate @Bob ", sent.message);
        waitFor(() -> tab.getString(R.string.request_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aMentionTakenOutOfTheTextIsNotAskedAndTheOthersAre() throws Exception {
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann", true);
        server.store.addUser("bob@example.com", "pw", "Bob", false);
        Store.User cat = server.store.addUser("cat@example.com", "pw", "Cat", false);
        Store.User dan = server.store.addUser("dan@example.com", "pw", "Dan", false);
        signIn(server, ann);
        GoLiveFragment tab = goLiveTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Three members for one admin among four users, so picker items 0, 1 and 2 are Bob, Cat
        // and Dan.
        waitFor(() -> tab.displayNames.size() == 3);

        // Bob is mentioned, then the text is cleared; Cat and Dan are mentioned in the new text
        Dialog dialog = request(tab, "@", 0);
        EditText input = dialog.findViewById(R.id.edtTxtAddNote);
        // Clearing the text drops the Bob mention, so members come from mentions still present at
        // send time, not from every pick ever made.
        input.setText("");
        input.append("@");
        // Cat is picked and the text is then cleared again, yet she is still sent because '@Cat'
        // is typed back before sending.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        input.setText("");
        input.append("@Cat and @");
        // Item 2 is Dan; the request lists the members in the order of their mentions, for uuids
        // and names alike.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        send(dialog);
        waitFor(() -> server.store.goLive.requests.size() == 1);
        assertEquals(Arrays.asList(cat.uuid, dan.uuid), server.store.goLive.requests.get(0).memberUuids);
        assertEquals(Arrays.asList("Cat", "Dan"), server.store.goLive.requests.get(0).memberNames);
    }

    @Test
    public void aGoLiveNoticeOpensTheTabThatListsWhoIsLiveAndPlaysThem() throws Exception {
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        Store.User bob = server.store.addUser("bob@example.com", "pw", "Bob", false);
        // begin() opens a broadcast on the stub server; its user, display name and streaming id
        // feed the live list and the player URL.
        GoLiveData.Broadcast live = server.store.goLive.begin();
        live.userUuid = bob.uuid;
        live.displayName = "Bob";
        live.streamingId = "android_bob_1";
        signIn(server, ann);
        // The notice extras make the home screen open with an alert, and its positive button leads
        // to the Go Live tab.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("request_live_broadcasting_notification", true).putExtra("DisplayName", "Admin")).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(home) instanceof GoLiveFragment);
        GoLiveFragment tab = (GoLiveFragment) shown(home);

        RecyclerView list = tab.usersList;
        // The list loads from the server asynchronously and should hold one row, for Bob's
        // broadcast.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // RecyclerView creates row views only after it is measured and laid out, so both happen
        // before visible texts or view holders are read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(visibleTexts(home).contains("Bob"));
        // only admins may ask others to go live
        assertEquals(View.GONE, tab.sendRequestButton.getVisibility());
        // Tapping the camera name in row 0 starts the player with the stub server's stream URL for
        // that streaming id.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textview_camera_name).performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals("com.calvivex.app.EGS.PlayerActivity", player.getComponent().getClassName());
        assertEquals(server.store.goLive.streamUrl("android_bob_1"), player.getDataString());

        // Bob stops: pulling the list down shows nobody
        live.live = false;
        // The spinner is set and the listener called directly, as a pull would do; with the only
        // broadcast no longer live, the list empties.
        tab.swipeRefresh.setRefreshing(true);
        new SwipeRefreshListener2(tab).onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void declinedToPostTheRecordingTheTabForgetsTheBroadcastAndListsWhoIsLive() throws Exception {
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        // Someone else's broadcast, which the live list should show once the offer is dismissed.
        GoLiveData.Broadcast bob = server.store.goLive.begin();
        bob.displayName = "Bob";
        bob.streamingId = "android_bob_1";
        signIn(server, ann);
        // as the broadcaster leaves the session when it stops
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        // These session values describe a broadcast of Ann's that ended with a draft pending, the
        // state in which the tab offers to post the video.
        session.setLive(true);
        session.setStreamingUrl("rtmp://127.0.0.1:1935/live/android_ann_1");
        session.setStreamingId("android_ann_1");
        session.setDraftPending(true);
        ActivityController<MainActivity> homeScreen = Robolectric.buildActivity(MainActivity.class).setup();
        GoLiveFragment tab = goLiveTab(homeScreen.get());
        // The offer is the latest dialog, and while it shows the live list stays empty.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(tab.getString(R.string.post_video), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, tab.adapter.getItemCount());
        ((androidx.appcompat.app.AlertDialog) offer).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(session.isLive());
        assertEquals("", session.getStreamingUrl() + session.getStreamingId());

        // back on the tab: no offer, the list of who is live
        homeScreen.pause().resume();
        waitFor(() -> tab.adapter.getItemCount() == 1);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof androidx.appcompat.app.AlertDialog).count());
    }
}
