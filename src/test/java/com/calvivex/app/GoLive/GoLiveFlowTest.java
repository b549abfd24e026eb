/*
 * Two Robolectric tests of going live. The first goes from the Go Live tab's button, through the
 * note dialog and SelectChannelsForGoLive, to the broadcaster intent. It then runs
 * MainActivityGLES and checks that the stub RTMP ingest gets a publish command for that streaming
 * id. The second starts a broadcast directly in the store and runs the broadcaster until it is
 * stopped. It then accepts the Go Live tab's offer and supplies video metadata for the downloaded
 * file. Finally it checks that PostIncidentForGoLive posts a video report whose media is the
 * recorded bytes.
 */
package com.calvivex.app.GoLive;

import static com.calvivex.app.LarixBroadCast.GoLiveTest.broadcastDevice;
import static com.calvivex.app.LarixBroadCast.GoLiveTest.clockRunning;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.AppRun;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.LarixBroadCast.MainActivityGLES;
import com.calvivex.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import app.chat.GoLiveFragment;
import app.chat.GoLiveTabTest;
import app.service.SessionManager;
import stubserver.GoLiveData;
import stubserver.ReportData;
import stubserver.Store;
import stubserver.rtmp.RtmpServer;

/** Going live from the Go Live tab on picked channels, and posting the broadcast's recording. */
public class GoLiveFlowTest extends AppRun {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void goingLiveOnPickedChannelsPublishesToTheStreamingServersUrl() throws Exception {
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        ReportData.Channel gate = server.store.reports.addChannel("Gate", "Entrance", ann);
        // A second channel, Parks, exists so the test can show that only the picked channel is
        // sent.
        server.store.reports.addChannel("Parks", "Green spaces", ann);
        GoLiveTabTest.signIn(server, ann);
        broadcastDevice(app, false);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoLiveFragment tab = GoLiveTabTest.goLiveTab(home);

        tab.getView().findViewById(R.id.go_live).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.edtTxtAddNote)).setText("Live from the gate");
        note.findViewById(R.id.notes_send_button).performClick();
        SelectChannelsForGoLive channels = (SelectChannelsForGoLive) follow(home);
        waitFor(() -> channels.adapter != null);
        // Pressing next with no channel picked shows an alert instead of moving on.
        channels.findViewById(R.id.action_bar_next).performClick();
        assertEquals(app.getString(R.string.please_select_atleast_one_channel),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ExpandableListView list = channels.lv;
        // The list must be measured and laid out before it has child views for performItemClick to
        // tap.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // a second tap unpicks the channel, a third picks it again
        for (int tap = 0; tap < 3; tap++) {
            list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
            // The list is laid out again after every tap, so that getChildAt(1) gives the current
            // row on the next tap.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            // listAll holds the picked channels. The three taps take its size to 1, then 0, then
            // 1.
            assertEquals(tap % 2 == 0 ? 1 : 0, channels.listAll.size());
        }
        assertEquals(gate.uuid, channels.listAll.get(0).channelId);
        channels.findViewById(R.id.action_bar_next).performClick();

        // The broadcaster starts only after the server replies, so the test polls for the started
        // activity.
        waitFor(() -> shadowOf(channels).peekNextStartedActivity() != null);
        Intent broadcaster = shadowOf(channels).getNextStartedActivity();
        String streamingId = broadcaster.getStringExtra("streamingid");
        GoLiveData.Broadcast broadcast = server.store.goLive.byStreamingId(streamingId);
        // The streaming id ends in a part that changes from run to run. Only the prefix up to and
        // including the last underscore is compared: for example "android_u1_42" becomes
        // "android_u1_".
        assertEquals("android_" + ann.uuid + "_", streamingId.substring(0, streamingId.lastIndexOf('_') + 1));
        // The channel list holds the Gate uuid alone, so the unpicked Parks channel was never
        // sent.
        assertEquals(gate.uuid, broadcast.channels);
        assertEquals("Live from the gate", broadcast.message);
        assertEquals(broadcast.uniqueId, broadcaster.getStringExtra("UniqueIdGoLive"));
        assertEquals(server.store.goLive.streamUrl(streamingId), broadcaster.getStringExtra("streamingurl"));

        // The broadcaster is built from the captured intent, because Robolectric records started
        // activities but does not launch them.
        Robolectric.buildActivity(MainActivityGLES.class, broadcaster).setup();
        RtmpServer ingest = server.store.goLive.ingest();
        // Two messages of type 8 reaching the ingest show that publishing is under way. The wait
        // is wrapped in GoLiveTest's clockRunning.
        waitFor(clockRunning(() -> ingest.messages(8).size() >= 2));
        // The second argument of the publish command carries the streaming id the broadcaster was
        // given.
        assertEquals(streamingId, ingest.commands("publish").get(0).args.get(1));
    }

    @Test
    public void afterTheBroadcastItsRecordingIsPostedAsAReport() throws Exception {
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        ReportData.Channel gate = server.store.reports.addChannel("Gate", "Entrance", ann);
        GoLiveTabTest.signIn(server, ann);
        // These session values stand where a go-live request would have stored its location and
        // message.
        SessionManager.getInstance(app).setLatitude("51.52020");
        SessionManager.getInstance(app).setLongitude("-0.09770");
        SessionManager.getInstance(app).setGoLiveMessage("Live from the gate");
        broadcastDevice(app, false);
        ActivityController<MainActivity> homeScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = homeScreen.get();
        GoLiveTabTest.goLiveTab(home);

        // the broadcaster, as picking channels starts it, publishes until it is stopped
        GoLiveData.Broadcast broadcast = server.store.goLive.begin();
        // Ann's uuid and a fixed streaming id tie the store's broadcast and its recording to her.
        // The same id is used for the stream URL and for recording().
        broadcast.userUuid = ann.uuid;
        broadcast.streamingId = "android_ann_1";
        // The home screen is paused, as starting another activity over it would do.
        homeScreen.pause();
        ActivityController<MainActivityGLES> broadcaster = Robolectric.buildActivity(MainActivityGLES.class, new Intent()
                .putExtra("streamingurl", server.store.goLive.streamUrl("android_ann_1"))
                .putExtra("UniqueIdGoLive", broadcast.uniqueId).putExtra("streamingid", "android_ann_1")).setup();
        RtmpServer ingest = server.store.goLive.ingest();
        // The test waits for five type 8 messages, so that there is recorded content to compare.
        waitFor(clockRunning(() -> ingest.messages(8).size() >= 5));
        // The order follows the lifecycle when an activity finishes: stop, pause the broadcaster,
        // resume home, then stop and destroy the broadcaster.
        broadcaster.get().findViewById(R.id.btn_stop).performClick();
        broadcaster.pause();
        homeScreen.resume();
        broadcaster.stop().destroy();
        // The store clears live once the stream has ended, and only then is the recording read.
        waitFor(() -> !broadcast.live);
        byte[] recording = server.store.goLive.recording("android_ann_1");

        // the Go Live tab offers to post the recording
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // what the media framework reads from the downloaded video: a 64x48 picture
        DataSource video = DataSource.toDataSource(app.getFileStreamPath("CalvivexVideo.mp4").getPath());
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        // The frame at time 0 goes with the duration of 0, so a frame request inside the video's
        // length finds this bitmap.
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        PostIncidentForGoLive post = (PostIncidentForGoLive) follow(home);
        // base64Data being set shows that the video has been read and encoded for upload.
        waitFor(() -> post.channelAdapter != null && post.base64Data != null);
        RecyclerView channels = post.channelRecycler;
        channels.measure(0, 0);
        channels.layout(0, 0, 480, 200);
        // Tapping the cover image on the first channel row picks Gate for the report.
        channels.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.coverImageView).performClick();
        // the description starts from the go-live request's text; the user's edit is what goes out
        post.descriptionInput.setText("Gate closed after the broadcast");
        post.findViewById(R.id.action_bar_next).performClick();

        waitFor(() -> !server.store.reports.incidents.isEmpty());
        ReportData.Report report = server.store.reports.incidents.get(0);
        assertEquals("video", report.type);
        assertEquals("Gate closed after the broadcast", report.description);
        // The report goes to Gate alone, and its media must match the bytes the ingest recorded,
        // byte for byte.
        assertEquals(Arrays.asList(gate.uuid), report.channels);
        assertArrayEquals(recording, report.media);
    }
}
