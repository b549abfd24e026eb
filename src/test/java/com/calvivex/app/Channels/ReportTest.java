/*
 * Checks posting reports from the channel grid through the composer to the StubServer. The seed
 * signs a user in, adds three channels that user has joined, and sets AppConstants' default
 * coordinates so the composer's location is predictable. composer taps the first two tiles and
 * follows Next into DemoPostIncident. Each test then attaches a photo or video through a simulated
 * library pick, fills in the description and presses Next. It waits until the server holds an
 * incident and the outbox is empty. Other cases cover a fix from the live location listener, an
 * offline send retried from the outbox, and Next with nothing picked.
 */
package com.calvivex.app.Channels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.Outbox.OutboxScreen;
import com.calvivex.app.R;
import com.calvivex.app.ReportRun;
import com.google.android.gms.tasks.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import app.chat.AppConstants;
import app.chat.ChatFragment;
import app.chat.LocationResultListener2;
import app.chat.ReportFragment;
import stubserver.ReportData;
import stubserver.Store;

/** Posting a report: the channel grid (NewDemoChannelPage), then the composer (DemoPostIncident). */
public class ReportTest extends ReportRun {
    private Store.User ann;
    /**
     * Kept so assertions can compare report channels against these channels' uuids in the order
     * they were added.
     */
    private ReportData.Channel roads, parks;

    @Before
    public void seed() throws Exception {
        ann = signIn("ann@example.com", "Ann");
        roads = server.store.reports.addChannel("Roads", "Potholes and signs", ann);
        parks = server.store.reports.addChannel("Parks", "Green spaces", ann);
        server.store.reports.addChannel("Water", "Leaks", ann);
        // Where the location tracker has put the user: London, 173 m up.
        AppConstants.defaultLatitude = 51.5202;
        AppConstants.defaultLongitude = -0.0977;
        // The elevation is later expected back as the string "173.0".
        AppConstants.defaultElevation = 173.0;
    }

    private NewDemoChannelPage channelGrid() {
        NewDemoChannelPage page = Robolectric.buildActivity(NewDemoChannelPage.class).setup().get();
        // channelAdapter is set only after the channels have loaded, so a non-null value means the
        // grid is ready.
        waitFor(() -> page.channelAdapter != null);
        return page;
    }

    private static void tapTile(NewDemoChannelPage page, int position) {
        GridView grid = page.findViewById(R.id.demo_channel_gridview);
        // A fresh tile is built from the adapter for the position and its grid_item is clicked,
        // instead of relying on the GridView's own laid-out children.
        View tile = page.channelAdapter.getView(position, null, grid);
        tile.findViewById(R.id.grid_item).performClick();
    }

    /** The composer opened with the Roads and Parks channels picked on the grid. */
    private DemoPostIncident composer() {
        NewDemoChannelPage page = channelGrid();
        tapTile(page, 0);
        tapTile(page, 1);
        // With two tiles picked, Next starts the composer, which follow then opens.
        page.findViewById(R.id.action_bar_next).performClick();
        DemoPostIncident post = (DemoPostIncident) follow(page);
        // The composer is used only after it has set mediaFilePath.
        waitFor(() -> !post.mediaFilePath.isEmpty());
        return post;
    }

    private static void pickFromLibrary(DemoPostIncident post, File file) {
        post.findViewById(R.id.cameraroll_icon).performClick();
        // The pick is the next activity started for result. Answering it with RESULT_OK and the
        // file's URI as data is how a library reply reaches the composer.
        ShadowActivity.IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
        shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static File photo(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The fixed seed gives the same pixel colours on every run.
        Random random = new Random(7);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, random.nextInt(0xFFFFFF));
            }
        }
        // Written as PNG to a temporary file, so the pick can hand over a file URI.
        File file = File.createTempFile("photo", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void aPhotoReportToTwoChannelsReachesTheServerWithItsFields() throws Exception {
        // Putting the user in severityGroup is what the wait below expects to reveal the severity
        // layout.
        server.store.reports.severityGroup.add(ann.uuid);
        DemoPostIncident post = composer();
        waitFor(() -> post.severityLayout.getVisibility() == View.VISIBLE
                && post.locationView.getText().toString().equals("London, England, United Kingdom"));
        TextView date = post.findViewById(R.id.currentDate);
        // The shown date is AppConstants.formatDate applied to the current time.
        assertEquals(AppConstants.formatDate(System.currentTimeMillis()), date.getText().toString());

        post.findViewById(R.id.cameraroll_icon).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
        // The library button must start an ACTION_PICK intent for result.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(64, 48))));
        post.descriptionField.setText("Fallen tree on the path");
        // This click marks the report anonymous, and severityLevel2Box picks severity "2"; both
        // are asserted below.
        post.findViewById(R.id.anonymus_status).performClick();
        post.severityLevel2Box.performClick();
        post.findViewById(R.id.action_bar_next).performClick();

        // Both conditions matter: the incident must have reached the server and nothing may be
        // left queued in the outbox.
        waitFor(() -> !server.store.reports.incidents.isEmpty() && outbox().isEmpty());
        // The composer closes itself once the report is sent.
        assertTrue(post.isFinishing());
        ReportData.Report report = server.store.reports.incidents.get(0);
        assertEquals("photo", report.type);
        assertEquals("Fallen tree on the path", report.description);
        // Channels go out in tile order: Roads, then Parks.
        assertEquals(Arrays.asList(roads.uuid, parks.uuid), report.channels);
        assertEquals("2", report.severity);
        assertTrue(report.anonymous);
        // Coordinates arrive as the text of the seeded doubles, so 51.5202 becomes "51.5202".
        assertEquals("51.5202", report.latitude);
        assertEquals("-0.0977", report.longitude);
        assertEquals("173.0", report.elevation);
        assertEquals(ann.uuid, report.uploadedBy);
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(report.media));
        // The uploaded photo keeps its 64×48 size.
        assertArrayEquals(new int[]{64, 48}, new int[]{sent.getWidth(), sent.getHeight()});
    }

    @Test
    public void aReportWithoutItsOwnLocationGoesOutAtTheDevicesFix() {
        // Both location permissions are granted so the home screen sets up location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ChatFragment);
        ((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(MainActivity.TAB_NEW_REPORT).performClick();
        // Idling commits the fragment change before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        ReportFragment tab = (ReportFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The device's fix, as Play services (absent here) hands it to the tab: San Francisco, 16 m up.
        Location fix = new Location("fused");
        fix.setLatitude(37.7726);
        fix.setLongitude(-122.4099);
        fix.setAltitude(16.0);
        // The listener receives an already completed Task holding the fix. The report must then
        // use this fix rather than the seeded defaults.
        new LocationResultListener2(tab).onComplete(Tasks.forResult(fix));

        home.findViewById(R.id.report_photo_video).performClick();
        // The chooser dialog's photo option starts the channel grid from the home screen.
        home.dialog.findViewById(R.id.image_source_photo).performClick();
        NewDemoChannelPage page = (NewDemoChannelPage) follow(home);
        waitFor(() -> page.channelAdapter != null);
        tapTile(page, 0);
        page.findViewById(R.id.action_bar_next).performClick();
        DemoPostIncident post = (DemoPostIncident) follow(page);
        waitFor(() -> !post.mediaFilePath.isEmpty()
                && post.locationView.getText().toString().equals("San Francisco, California, United States"));
        post.descriptionField.setText("Graffiti on the wall");
        post.findViewById(R.id.action_bar_next).performClick();

        waitFor(() -> !server.store.reports.incidents.isEmpty() && outbox().isEmpty());
        ReportData.Report report = server.store.reports.incidents.get(0);
        assertEquals("37.7726", report.latitude);
        assertEquals("-122.4099", report.longitude);
        // The altitude 16.0 reaches the server as elevation "16.0".
        assertEquals("16.0", report.elevation);
    }

    @Test
    public void aPickedVideoReachesTheServerWholeAsAVideoWithItsStill() throws Exception {
        DemoPostIncident post = composer();
        // A 4 s clip of 64×48 (an MP4 header, then its data), as the device's media framework reads it.
        File clip = File.createTempFile("clip", ".mp4");
        byte[] bytes = new byte[40_000];
        new Random(3).nextBytes(bytes);
        // Only the first 16 bytes are replaced by the header; the rest stay random, so the upload
        // can be compared byte for byte.
        System.arraycopy(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0}, 0, bytes, 0, 16);
        Files.write(clip.toPath(), bytes);
        // The shadow retriever answers by file path: a duration of 4000 ms and a size of 64×48.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The blue frame is registered at 2,000,000 microseconds, the middle of the 4000 ms clip;
        // MediaMetadataRetriever frame times are in microseconds.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 2_000_000, frame);

        pickFromLibrary(post, clip);
        post.descriptionField.setText("Flooded underpass");
        post.findViewById(R.id.action_bar_next).performClick();

        waitFor(() -> !server.store.reports.incidents.isEmpty() && outbox().isEmpty());
        ReportData.Report report = server.store.reports.incidents.get(0);
        assertEquals("video", report.type);
        assertEquals("Flooded underpass", report.description);
        // The clip must arrive unchanged, every byte equal.
        assertArrayEquals(bytes, report.media);
        BufferedImage still = ImageIO.read(new ByteArrayInputStream(report.still));
        assertArrayEquals(new int[]{64, 48}, new int[]{still.getWidth(), still.getHeight()});
        int middle = still.getRGB(32, 24);
        // The blue channel must be above 200 and the red below 50 at the centre pixel, showing the
        // registered blue frame became the still; the hex value is the failure message.
        assertTrue(Integer.toHexString(middle), (middle & 0xFF) > 200 && (middle >> 16 & 0xFF) < 50);
    }

    @Test
    public void aPickedVideoWhoseFramesCannotBeReadStillReachesTheServerWhole() throws Exception {
        DemoPostIncident post = composer();
        // An MP4 the device's media framework can take no frame from.
        File clip = File.createTempFile("clip", ".mp4");
        byte[] bytes = new byte[20_000];
        new Random(5).nextBytes(bytes);
        System.arraycopy(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0}, 0, bytes, 0, 16);
        Files.write(clip.toPath(), bytes);

        pickFromLibrary(post, clip);
        post.descriptionField.setText("Blocked drain");
        post.findViewById(R.id.action_bar_next).performClick();

        waitFor(() -> !server.store.reports.incidents.isEmpty() && outbox().isEmpty());
        ReportData.Report report = server.store.reports.incidents.get(0);
        assertEquals("video", report.type);
        assertEquals("Blocked drain", report.description);
        // Only the media is checked here; no still is expected.
        assertArrayEquals(bytes, report.media);
    }

    @Test
    public void aReportSentOfflineWaitsInTheOutboxUntilRetried() throws Exception {
        DemoPostIncident post = composer();
        setOnline(false);
        post.descriptionField.setText("Broken bench");
        post.findViewById(R.id.action_bar_next).performClick();
        // The toast still reports sending while offline, but the report stays in the outbox and
        // the server has no incident.
        assertEquals(post.getString(R.string.sending_report), ShadowToast.getTextOfLatestToast());
        assertEquals("Broken bench", outbox().get(0).description);
        assertTrue(server.store.reports.incidents.isEmpty());

        setOnline(true);
        // A new home screen is opened after going back online; the retry starts from its Settings
        // tab.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first tab (the chat list) opens once its request returns; the Settings tab is tapped after that.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ChatFragment);
        ((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(MainActivity.TAB_SETTINGS).performClick();
        // Idling lets the Settings fragment attach before its outbox row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.outbox_layout).performClick();
        OutboxScreen outboxScreen = (OutboxScreen) follow(home);
        RecyclerView list = outboxScreen.findViewById(R.id.outbox_list);
        // Measuring and laying out at 480×800 makes the RecyclerView create its rows; without
        // this, getChildAt(0) would have no row to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The second visible text on the outbox screen must be the queued report's description.
        assertEquals(Arrays.asList("Broken bench"), visibleTexts(outboxScreen).subList(1, 2));
        list.getChildAt(0).performClick();
        // Confirming the dialog resends the queued report.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> !server.store.reports.incidents.isEmpty() && outbox().isEmpty());
        assertEquals("Broken bench", server.store.reports.incidents.get(0).description);
        // The retried report keeps the channels picked before going offline.
        assertEquals(Arrays.asList(roads.uuid, parks.uuid), server.store.reports.incidents.get(0).channels);
        // After the retry, the outbox screen's adapter is empty.
        assertEquals(0, outboxScreen.adapter.getItemCount());
    }

    @Test
    public void nextWithNoChannelPickedAsksForOne() {
        NewDemoChannelPage page = channelGrid();
        tapTile(page, 0);
        // Tapping the same tile twice unpicks it again, leaving no channel picked.
        tapTile(page, 0);
        page.findViewById(R.id.action_bar_next).performClick();
        assertEquals(page.getString(R.string.please_select_atleast_one_channel), ShadowToast.getTextOfLatestToast());
        // The grid shows its toast and starts no activity.
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }
}
