/*
 * Robolectric checks of a user's feed and of report details against the stub server. Each starts
 * with two users, Ann signed in, and a Roads channel. Reports are posted either through the app's
 * report screens or directly with send, which calls NetworkClient. Feeds are opened by user uuid
 * and details through MainActivity.selectedIncidentId; each waits on its own loading field and is
 * laid out so its RecyclerView creates rows. The checks cover the feed list, its state filter and
 * delete menu, tagged and blank notes, the per-note map button, and opening photo and PDF notes.
 */
package com.calvivex.app.Feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.Channels.DemoPostIncident;
import com.calvivex.app.Channels.NewDemoChannelPage;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;
import com.calvivex.app.ReportRun;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.service.NetworkClient;
import app.service.SessionManager;
import stubserver.FeedData;
import stubserver.ReportData;
import stubserver.Store;

/** A user's feed (ShowPublicUserIncidents) and a report's details with its notes (DemoReportDetails). */
public class FeedTest extends ReportRun {
    private Store.User ann, bob;
    private ReportData.Channel roads;

    @Before
    public void seed() throws Exception {
        // Bob exists only on the server; Ann is signed in, so the app acts as her.
        bob = server.store.addUser("bob@example.com", "secret2", "Bob", false);
        ann = signIn("ann@example.com", "Ann");
        // Both users are passed to the channel. The note check expects Bob as the first tag
        // choice.
        roads = server.store.reports.addChannel("Roads", "Potholes and signs", ann, bob);
    }

    /** A report as the app's outbox sends it (text fields Base64, URL-safe). */
    private ReportData.Report send(Store.User from, String description) {
        // The channel field names Roads by its uuid, and base64Data is sent empty.
        String body = "type=" + b64("photo") + "&latitude=" + b64("51.5") + "&longitude=" + b64("-0.1")
                + "&description=" + b64(description) + "&timestamp=" + b64("1700000000") + "&anonymous=" + b64("false")
                + "&channels=" + b64(roads.uuid) + "&severitylevel=" + b64("0") + "&base64Data=";
        assertTrue(new NetworkClient().postJsonRequest(from.email, from.password,
                "https://" + server.host() + "/api/mobile/incident", body).contains("Report received"));
        // Relies on the store appending each report, so the last entry is the one just sent.
        return server.store.reports.incidents.get(server.store.reports.incidents.size() - 1);
    }

    private static String b64(String text) {
        // getBytes uses the default charset, and NO_WRAP keeps each value on one line in the form
        // body.
        return Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private ShowPublicUserIncidents feed(String userUuid) {
        ShowPublicUserIncidents feed = Robolectric.buildActivity(ShowPublicUserIncidents.class,
                new Intent().putExtra("UserUuid", userUuid)).setup().get();
        // loading turning false is taken as the feed reply having been handled; the list is then
        // laid out so its rows exist.
        waitFor(() -> !feed.loading);
        layOut(feed.feedList);
        return feed;
    }

    private static void layOut(RecyclerView list) {
        list.measure(0, 0);
        // Tall enough that every row of these short lists binds at once.
        list.layout(0, 0, 480, 4000);
    }

    private DemoReportDetails details(String incident) {
        // The incident is handed over through this static field, so it is set before the activity
        // is built.
        MainActivity.selectedIncidentId = incident;
        DemoReportDetails details = Robolectric.buildActivity(DemoReportDetails.class).setup().get();
        // feedType being set is taken as the sign that the details have loaded.
        waitFor(() -> details.feedType != null);
        return details;
    }

    @Test
    public void aSentReportShowsInTheFeedAndItsDetailsOpen() {
        NewDemoChannelPage grid = Robolectric.buildActivity(NewDemoChannelPage.class).setup().get();
        waitFor(() -> grid.channelAdapter != null);
        // Clicks the first channel's item view in the grid, then moves on to the post screen.
        grid.channelAdapter.getView(0, null, grid.findViewById(R.id.demo_channel_gridview)).findViewById(R.id.grid_item).performClick();
        grid.findViewById(R.id.action_bar_next).performClick();
        DemoPostIncident post = (DemoPostIncident) follow(grid);
        // Posting waits until the post screen has filled mediaFilePath.
        waitFor(() -> !post.mediaFilePath.isEmpty());
        post.descriptionField.setText("Pothole on Elm Street");
        post.findViewById(R.id.action_bar_next).performClick();
        // Done once the server holds the report and the app's outbox has emptied, so the report
        // went through the app's own send path.
        waitFor(() -> !server.store.reports.incidents.isEmpty() && outbox().isEmpty());

        ShowPublicUserIncidents feed = feed(ann.uuid);
        assertEquals(1, feed.incidents.size());
        // The feed shows the sender's name as "Reported by Ann".
        assertTrue(visibleTexts(feed).containsAll(Arrays.asList("Pothole on Elm Street", "Reported by Ann")));

        feed.feedList.getChildAt(0).findViewById(R.id.feed_click_layout).performClick();
        DemoReportDetails details = (DemoReportDetails) follow(feed);
        waitFor(() -> details.feedType != null);
        assertEquals(server.store.reports.incidents.get(0).uuid, details.feedUuid);
        assertTrue(visibleTexts(details).containsAll(Arrays.asList("Pothole on Elm Street", "Roads")));
    }

    @Test
    public void theFeedFiltersByStateAndOnlyTheSenderMayDelete() {
        ReportData.Report open = send(ann, "Open pothole");
        ReportData.Report cleared = send(ann, "Cleared pothole");
        // Only the second report is marked cleared on the server, for the state filter below.
        server.store.feeds.states.put(cleared.uuid, "clear");
        send(bob, "Bob's report");
        ShowPublicUserIncidents feed = feed(ann.uuid);
        // Newest comes first, and Bob's report is not in Ann's feed. The rows' reportType fields
        // are compared with the report uuids.
        assertEquals(Arrays.asList(cleared.uuid, open.uuid), Arrays.asList(feed.incidents.get(0).reportType, feed.incidents.get(1).reportType));

        feed.findViewById(R.id.action_bar_imageview_right1).performClick();
        ListView states = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Item 3 of the filter dialog is saved as map state 3 and reloads the feed with only the
        // cleared report, whose description is read from the latitude field.
        shadowOf(states).performItemClick(3);
        waitFor(() -> !feed.loading);
        assertEquals(3, SessionManager.getInstance(app).getMapState());
        assertEquals(1, feed.incidents.size());
        assertEquals("Cleared pothole", feed.incidents.get(0).latitude);
        layOut(feed.feedList);

        feed.feedList.getChildAt(0).findViewById(R.id.more_options_feed_list).performClick();
        ListView menu = popupList();
        // Ann's own report offers Share and Delete.
        assertEquals(Arrays.asList("Share", "Delete"), titles(menu));
        shadowOf(menu).performItemClick(1);
        // Deleting needs the confirmation, then the row leaves the list and the report leaves the
        // server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> feed.incidents.isEmpty());
        assertFalse(server.store.reports.incidents.contains(cleared));

        // The map state stays in the session, so it is reset to 0; otherwise state 3 would hide
        // Bob's report, which is not cleared.
        SessionManager.getInstance(app).setMapState(0);
        ShowPublicUserIncidents bobsFeed = feed(bob.uuid);
        assertEquals(1, bobsFeed.incidents.size());
        bobsFeed.feedList.getChildAt(0).findViewById(R.id.more_options_feed_list).performClick();
        // On Bob's report, Ann only gets Share.
        assertEquals(Arrays.asList("Share"), titles(popupList()));
    }

    /** The list of the popup menu shown last. */
    private ListView popupList() {
        // Idling lets the popup show before it is read from the application's shadow.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        // The content view can be the list itself or a group that holds it.
        return content instanceof ListView ? (ListView) content : find((android.view.ViewGroup) content);
    }

    /**
     * Depth-first search for the first ListView, returning null when the group holds none.
     */
    private static ListView find(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) {
                return (ListView) child;
            }
            if (child instanceof android.view.ViewGroup && find((android.view.ViewGroup) child) != null) {
                return find((android.view.ViewGroup) child);
            }
        }
        return null;
    }

    private static java.util.List<String> titles(ListView list) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item's toString gives its menu title.
            titles.add(list.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    @Test
    public void aNoteWithATagIsAddedAndListed() {
        ReportData.Report report = send(ann, "Broken light");
        DemoReportDetails details = details(report.uuid);
        details.findViewById(R.id.add_note_btn).performClick();
        EditText text = details.notesDialog.findViewById(R.id.edtTxtAddNote);
        text.setText("Fixed by ");
        // Typing @ after text opens a user picker dialog, which is awaited next.
        text.append("@");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ListView users = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("Bob", users.getItemAtPosition(0));
        shadowOf(users).performItemClick(0);
        // The pick replaces the @ with @Bob and a trailing space.
        assertEquals("Fixed by @Bob ", text.getText().toString());
        details.notesDialog.findViewById(R.id.notes_send_button).performClick();

        waitFor(() -> details.notes.size() == 1);
        FeedData.Note note = server.store.feeds.notes.get(0);
        // The note reaches the server trimmed, with Bob's uuid in its tagged list, and the static
        // reportUpdated flag is raised.
        assertEquals("Fixed by @Bob", note.description);
        assertEquals(Arrays.asList(bob.uuid), note.tagged);
        assertTrue(DemoReportDetails.reportUpdated);
        layOut(details.notesList);
        assertTrue(visibleTexts(details).containsAll(Arrays.asList("Ann", "Fixed by @Bob")));
    }

    @Test
    public void aBlankNoteShowsEnterNotesAndSendsNothing() {
        DemoReportDetails details = details(send(ann, "Broken light").uuid);
        details.findViewById(R.id.add_note_btn).performClick();
        ((EditText) details.notesDialog.findViewById(R.id.edtTxtAddNote)).setText("   ");
        // Spaces only count as blank, so the send is refused with the enter-notes toast.
        details.notesDialog.findViewById(R.id.notes_send_button).performClick();
        assertEquals(details.getString(R.string.enter_notes), ShadowToast.getTextOfLatestToast());
        // The dialog stays open for another try, and no note reaches the server.
        assertTrue(details.notesDialog.isShowing());
        assertTrue(server.store.feeds.notes.isEmpty());
    }

    @Test
    public void onlyANoteWithALocationShowsItsMapButtonAsTheNotesScroll() {
        ReportData.Report report = send(ann, "Flooded road");
        FeedData.Note placed = server.store.feeds.addNote(report.uuid, "Bob", "Water up to here");
        placed.latitude = "51.5";
        placed.longitude = "-0.1";
        // Twelve more notes make the list longer than its 300 px view, so scrolling recycles rows.
        for (int i = 1; i <= 12; i++) {
            server.store.feeds.addNote(report.uuid, "Bob", "Still rising " + i);
        }
        DemoReportDetails details = details(report.uuid);
        RecyclerView list = details.notesList;
        list.measure(0, 0);
        list.layout(0, 0, 480, 300);
        // 2000 px of scrolling rebinds recycled row views with other notes.
        for (int i = 0; i < 20; i++) {
            list.scrollBy(0, 100);
        }

        // Each bound row shows the map button only for the note with a location; a recycled row
        // must not keep another note's visible button.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String description = ((TextView) row.findViewById(R.id.notes_description)).getText().toString();
            assertEquals(description, description.equals("Water up to here") ? View.VISIBLE : View.GONE,
                    row.findViewById(R.id.notes_map).getVisibility());
        }
    }

    @Test
    public void aPhotoNoteOpensFullSizeAndAPdfNoteIsDownloaded() throws Exception {
        ReportData.Report report = send(ann, "Flooded road");
        FeedData.Note photo = server.store.feeds.addNote(report.uuid, "Bob", "Water level");
        photo.photo = new byte[]{1, 2, 3};
        FeedData.Note pdf = server.store.feeds.addNote(report.uuid, "Bob", "Work order");
        pdf.docType = "pdf";
        pdf.fileName = "order.pdf";
        pdf.pdf = "%PDF-1.4 order".getBytes();
        DemoReportDetails details = details(report.uuid);
        layOut(details.notesList);

        // Notes come in the order added: row 0 is the photo note and row 1 the PDF.
        details.notesList.getChildAt(0).findViewById(R.id.notes_image).performClick();
        Intent full = shadowOf(details).getNextStartedActivity();
        assertEquals(FeedIconScreen.class.getName(), full.getComponent().getClassName());
        // The full-size screen gets the note uuid under feed_icon.
        assertEquals(photo.uuid, full.getStringExtra("feed_icon"));

        details.notesList.getChildAt(1).findViewById(R.id.notes_image).performClick();
        // The PDF is saved under its file name in the app's private files.
        java.io.File saved = details.getFileStreamPath("order.pdf");
        Intent[] viewer = new Intent[1];
        // The download runs in the background, so the wait polls for the viewer intent; the array
        // lets the lambda store it.
        waitFor(() -> (viewer[0] = shadowOf(details).getNextStartedActivity()) != null);
        assertEquals("application/pdf", viewer[0].getType());
        assertEquals(pdf.pdf.length, saved.length());
        // the viewer may read the private file through a content URI
        assertEquals("content", viewer[0].getData().getScheme());
        assertTrue((viewer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the resolver returns the same bytes the server held.
        try (java.io.InputStream in = details.getContentResolver().openInputStream(viewer[0].getData())) {
            assertEquals(new String(pdf.pdf), new String(in.readAllBytes()));
        }
    }

    @Test
    public void aPdfNoteThatFailsToDownloadOpensNothing() {
        ReportData.Report report = send(ann, "Flooded road");
        // Unlike the previous check, this note is given no pdf bytes.
        FeedData.Note pdf = server.store.feeds.addNote(report.uuid, "Bob", "Work order");
        pdf.docType = "pdf";
        pdf.fileName = "order.pdf";
        DemoReportDetails details = details(report.uuid);
        layOut(details.notesList);
        // the download runs and ends before its result is handed back
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        details.notesList.getChildAt(0).findViewById(R.id.notes_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The file exists afterwards, yet no viewer is started.
        assertTrue(details.getFileStreamPath("order.pdf").exists());
        assertNull(shadowOf(details).getNextStartedActivity());
    }
}
