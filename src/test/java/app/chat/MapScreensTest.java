/*
 * Tests the map feed, the location map and the survey report fragments outside the tab flow. For
 * the feed it covers the menu dialogs and the incident query built from a location fix. For the
 * location map it covers the my-location button, the satellite style, the camera list and search
 * box, the channel dialog and stream playback. It also checks the survey icons the report fragment
 * writes. Fragments are swapped into the frame container with show or opened from the tab bar with
 * tap, both only once the chat list is there. Reports reach the stub server through the app's own
 * NetworkClient, and location fixes are fed by calling LocationResultListener directly.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvivex.app.AppRun;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.LiveCameraMethods.CameraLiveScreen;
import com.calvivex.app.LiveCameraMethods.CameraLiveScreenTest;
import com.calvivex.app.R;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.lang.reflect.Field;

import app.service.ApiConstants;
import app.service.NetworkClient;
import app.service.SessionManager;
import playservices.MapsHost;
import stubserver.LocationData;
import stubserver.ReportData;
import stubserver.Store;

/**
 * The map feed's dialogs, query and list, the location map's button, styles, cameras and channel
 * filter, the survey report's groundwork.
 */
public class MapScreensTest extends AppRun {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity home;
    private Store.User ann;

    @Before
    public void signIn() throws Exception {
        // Ann is a non-admin, and her auth token is the only reply field saved in the session.
        ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        SessionManager.getInstance(app).saveSignIn(ann.email, ann.password, server.host(),
                new JSONObject().put("authToken", ann.authToken));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * commitNow runs the replacement at once; invalidating the options menu and idling the looper
     * let the new fragment build its menu before a test reads it.
     */
    private <T extends Fragment> T show(T fragment) {
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ChatFragment);
        home.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commitNow();
        home.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** The tab, opened from the tab bar once the first tab (the chat list) is there. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T tap(int tab) {
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ChatFragment);
        ((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast is unchecked, so a wrong tab fails with ClassCastException where the caller
        // assigns the result.
        return (T) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** A pull on the swipe layout: it spins and calls its listener, as a finger's pull makes it. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // mListener is read by reflection because SwipeRefreshLayout has no getter for its refresh
        // listener; a layout with no listener set fails the call with a NullPointerException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is turned on first, as a real pull does, so code that later ends the refresh
        // has a spinner to stop.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** A tap on a list row, as a finger gives it. */
    private static void tapRow(RecyclerView list, int position) {
        // Exact 480 by 800 specs give the list a size, so the layout manager creates row views;
        // without layout, findViewByPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getLayoutManager().findViewByPosition(position);
        // The touch goes to the centre of the row, in the list's coordinates.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // A down and an up 20 ms later at the same point reach the list's touch handling the way a
        // finger tap does, rather than calling the row's click directly.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void pick(String label) {
        // Options are matched by their label in the latest AlertDialog, so tests don't depend on
        // item order; an unknown label fails the test.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    @Test
    public void theFeedsDialogsStoreTheModeAndStateAndReloadTheMap() {
        MapHostFragment feed = show(new MapHostFragment());
        MapsHost host = new MapsHost();
        feed.onMapReady(host.map());
        // After onMapReady the fragment holds the options menu the steps below drive.
        assertNotNull(feed.menu);

        // Item 0 opens the feed-mode dialog; picking My world stores mode 2 in the session and
        // drops the cached feed items.
        feed.onOptionsItemSelected(feed.menu.getItem(0));
        pick(app.getString(R.string.my_world));
        assertEquals(2, SessionManager.getInstance(app).getFeedMode());
        assertNull(feed.feedItems);

        // Setting lastResponse lets the test see the state dialog clear it.
        feed.lastResponse = "{}";
        // Item 1 opens the state dialog; the pending choice stores state 2, drops the cached
        // response and clears the map once.
        feed.onOptionsItemSelected(feed.menu.getItem(1));
        pick(app.getString(R.string.pend_state));
        assertEquals(2, SessionManager.getInstance(app).getMapState());
        assertNull(feed.lastResponse);
        assertEquals(1, host.clears);
    }

    @Test
    public void theFeedQueryFollowsTheFixAndTheMapState() {
        // A one-slot array lets the anonymous subclass record the URL it was asked for instead of
        // sending a request.
        String[] requested = new String[1];
        MapHostFragment feed = new MapHostFragment() {
            @Override
            public void requestIncidents(String relativeUrl) {
                requested[0] = relativeUrl;
            }
        };
        // The context is set by hand because this fragment is never attached.
        feed.context = app;
        Location fix = new Location("fused");
        fix.setLatitude(37.5);
        fix.setLongitude(-122.25);

        SessionManager.getInstance(app).setMapState(1);
        // With state 1 and a fix at 37.5, -122.25, the query asks for 50 favourite-channel
        // incidents with near=lat,lng,10000 and feedstate=open; the third argument fills
        // viewuserreports.
        new LocationResultListener(feed, "50", "false").onComplete(Tasks.forResult(fix));
        assertEquals("incident?channels=FAVORITE&limit=50&near=37.5,-122.25,10000&feedstate=open&viewuserreports=false&usertype="
                + AppConstants.userType, requested[0]);

        SessionManager.getInstance(app).setMapState(0);
        // With state 0 and a null fix, the default coordinates stand in the fix's place and
        // feedstate is left out.
        new LocationResultListener(feed, "50", "true").onComplete(Tasks.forResult(null));
        assertEquals("incident?channels=FAVORITE&limit=50&near=" + AppConstants.defaultLatitude + "," + AppConstants.defaultLongitude
                + ",10000&viewuserreports=true&usertype=" + AppConstants.userType, requested[0]);

        requested[0] = null;
        // A failed location task sends no request at all.
        new LocationResultListener(feed, "50", "false").onComplete(Tasks.forException(new Exception("no fix")));
        assertNull(requested[0]);
    }

    @Test
    public void theMyLocationButtonStartsTrackingOrAsksForGps() {
        LocationMapFragment map = show(new LocationMapFragment());
        MapsHost host = new MapsHost();
        map.onMapReady(host.map());
        // With GPS on, the tap returns FALSE, letting the map's default button behaviour go ahead;
        // tracking is switched on in the session while locationEnabled stays false.
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(Boolean.FALSE, host.tapMyLocationButton());
        assertFalse(map.locationEnabled);
        assertTrue(SessionManager.getInstance(app).isTracking());

        // With GPS off, the tap opens the enable dialog instead, and its negative button just
        // closes it.
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.tapMyLocationButton();
        AlertDialog gpsDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(gpsDialog.isShowing());
        gpsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gpsDialog.isShowing());
    }

    @Test
    public void theNewReportTabWithGpsOffOffersTheLocationSettings() {
        // GPS is off before the tab opens, so the new-report tab shows the gps_enable dialog at
        // once; its positive button starts the location source settings screen.
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tap(MainActivity.TAB_NEW_REPORT);
        AlertDialog gpsDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gps_enable), shadowOf(gpsDialog).getMessage().toString());
        gpsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void theSatelliteStyleIsAppliedAndKept() {
        LocationMapFragment map = show(new LocationMapFragment());
        MapsHost host = new MapsHost();
        map.onMapReady(host.map());
        // The style button opens a dialog; the satellite choice sets map type 2, GoogleMap's
        // satellite type, and saves the label as the session's style.
        map.requireView().findViewById(R.id.map_style_button).performClick();
        pick(app.getString(R.string.satellite));
        assertEquals(2, host.mapType);
        assertEquals(app.getString(R.string.satellite), SessionManager.getInstance(app).getMapStyle());
    }

    @Test
    public void theSurveyIconsAreWrittenForThePassAndFailReports() {
        // Both slots are cleared so the wait sees only what the fragment writes; the pass and fail
        // images must differ.
        ApiConstants.passImageData = null;
        ApiConstants.failImageData = null;
        show(new ReportFragment());
        // The icons are written off the main thread, hence the wait for both slots and for the red
        // survey file.
        waitFor(() -> ApiConstants.passImageData != null && ApiConstants.failImageData != null
                && new java.io.File(app.getFilesDir(), "SurveyRed.PNG").exists());
        assertFalse(ApiConstants.passImageData.equals(ApiConstants.failImageData));
    }

    /** A report of Ann's near the fix, as the app's outbox sends it (text fields Base64, URL-safe). */
    private void send(String description) {
        // Keys stay plain, and base64Data is sent empty, so the report carries no picture; the
        // server's reply must contain 'Report received'.
        String body = "type=" + b64("photo") + "&latitude=" + b64("37.5") + "&longitude=" + b64("-122.25")
                + "&description=" + b64(description) + "&timestamp=" + b64("1700000000") + "&anonymous=" + b64("false")
                + "&severitylevel=" + b64("0") + "&base64Data=";
        assertTrue(new NetworkClient().postJsonRequest(ann.email, ann.password,
                "https://" + server.host() + "/api/mobile/incident", body).contains("Report received"));
    }

    private static String b64(String text) {
        // NO_WRAP keeps each value on one line, so no newline breaks up the form body.
        return Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The fix as Play services (absent here) hands it to the feed's query. */
    private static void fix(MapHostFragment feed) {
        Location fix = new Location("fused");
        fix.setLatitude(37.5);
        fix.setLongitude(-122.25);
        // The same fix as the query test, with the feed's own limit and without user reports.
        new LocationResultListener(feed, MapHostFragment.FEED_LIMIT, "false").onComplete(Tasks.forResult(fix));
    }

    @Test
    public void pullingTheFeedsListReloadsItFromTheServer() throws Exception {
        // One report sits on the server before the feed first loads.
        send("Flooded road");
        MapHostFragment feed = tap(MainActivity.TAB_MAP);
        MapsHost host = new MapsHost();
        feed.onMapReady(host.map());
        fix(feed);
        waitFor(() -> feed.adapter.getItemCount() == 1);
        assertEquals(1, host.shownMarkers().size());
        assertEquals("Flooded road", feed.incidents.get(0).latitude);

        send("Fallen tree");
        // The toast count is taken before the pull, so the wait can tell the reload's toast from
        // earlier ones.
        int toasts = ShadowToast.shownToastCount();
        pull(feed.swipeRefresh);
        // The pull empties the list and drops the cached response at once, before any reply
        // arrives.
        assertTrue(feed.incidents.isEmpty());
        assertNull(feed.lastResponse);
        // The reload asks Play services for a fix again (absent here, hence the toast); with it the list fills.
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("unable to get current location", ShadowToast.getTextOfLatestToast());
        fix(feed);
        waitFor(() -> feed.adapter.getItemCount() == 2);
        assertFalse(feed.swipeRefresh.isRefreshing());
        // One marker a report: the earlier load's are gone.
        assertEquals(2, host.shownMarkers().size());
    }

    /** Three cameras, the lobby's in the Roads channel and streaming, the dock's an MJPEG IP camera. */
    private ReportData.Channel seedCameras() {
        // Only the lobby carries a channel and a stream; Parking is stored first, yet the list
        // still sorts by name.
        ReportData.Channel roads = server.store.reports.addChannel("Roads", "Potholes and signs", ann);
        server.store.reports.addChannel("Parks", "Trees and paths", ann);
        LocationData.MapItem lobby = new LocationData.MapItem("camera", "c-lobby", "Lobby", "egs", 37.771, -122.41);
        lobby.channel = roads.uuid;
        lobby.stream = "live/lobby";
        // Dock has neither channel nor stream, and its row is the one whose map button opens the
        // MJPEG live view.
        LocationData.MapItem dock = new LocationData.MapItem("camera", "c-dock", "Dock", "", 37.773, -122.39);
        dock.createdAt = "2024-05-01T08:00:00Z";
        server.store.location.mapItems.add(new LocationData.MapItem("camera", "c-parking", "Parking", "", 37.772, -122.40));
        server.store.location.mapItems.add(lobby);
        server.store.location.mapItems.add(dock);
        return roads;
    }

    private LocationMapFragment locationTab(MapsHost host) {
        // Waits until the cameras have loaded and the search list shows every one of them.
        LocationMapFragment map = tap(MainActivity.TAB_LOCATION);
        map.onMapReady(host.map());
        waitFor(() -> map.searchAdapter.getItemCount() == map.cameras.size() && !map.cameras.isEmpty());
        return map;
    }

    private static String names(LocationMapFragment map) {
        // Labels in adapter order, separated by spaces, such as 'Dock Lobby Parking'.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < map.searchAdapter.getItemCount(); i++) {
            names.append(map.searchAdapter.cameras.get(i).label).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void theLocationTabListsTheCamerasByNameAndTheSearchBoxFiltersThem() {
        seedCameras();
        MapsHost host = new MapsHost();
        LocationMapFragment map = locationTab(host);
        // Rows come sorted by name whatever order the store holds, and each camera gets a marker.
        assertEquals("Dock Lobby Parking", names(map));
        assertEquals(3, host.shownMarkers().size());
        assertEquals("3 cameras", map.statusView.getText().toString());
        // The count status shows first, then hides by itself.
        waitFor(() -> map.statusView.getVisibility() == View.GONE);

        ((EditText) map.requireView().findViewById(R.id.location_search)).setText("PARK");
        assertEquals("Parking", names(map));
    }

    @Test
    public void aChannelPickedInTheDialogShowsItsCamerasAndResetShowsAllAgain() {
        seedCameras();
        MapsHost host = new MapsHost();
        LocationMapFragment map = locationTab(host);
        // Clicking the label opens the channel dialog, whose list is built asynchronously; the
        // wait therefore checks for the list view too.
        map.selectedLabel.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.location_channel_list) != null);
        android.app.Dialog channels = ShadowDialog.getLatestDialog();
        // The row is found by the channel's index in map.labels and tapped with a real touch,
        // which closes the dialog and filters to the lobby.
        tapRow(channels.findViewById(R.id.location_channel_list), map.labels.indexOf("Roads"));
        assertFalse(channels.isShowing());
        assertEquals("Roads", map.selectedLabel.getText().toString());
        waitFor(() -> names(map).equals("Lobby"));
        assertEquals(1, host.shownMarkers().size());

        map.selectedLabel.performClick();
        // The second dialog is a new instance, so the wait compares it against the first.
        waitFor(() -> ShadowDialog.getLatestDialog() != channels && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog again = ShadowDialog.getLatestDialog();
        // Reset closes the dialog, turns off the filter and restores the all-channels label.
        again.findViewById(R.id.location_channel_reset).performClick();
        assertFalse(again.isShowing());
        waitFor(() -> names(map).equals("Dock Lobby Parking"));
        assertFalse(map.isFilterEnabled);
        assertEquals(app.getString(R.string.location_all_channels), map.selectedLabel.getText().toString());
    }

    private void assertPlayerOpensTheLobby() throws Exception {
        // The player starts asynchronously; its data URL is the stub SLDP URL for the lobby's
        // stream followed by a token query.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals("com.calvivex.app.EGS.PlayerActivity", player.getComponent().getClassName());
        assertTrue(player.getDataString(), player.getDataString().startsWith(server.store.location.sldp().url("live/lobby") + "?token="));
    }

    @Test
    public void aCamerasInfoWindowAndItsRowPlayItsStream() throws Exception {
        seedCameras();
        MapsHost host = new MapsHost();
        LocationMapFragment map = locationTab(host);
        for (MapsHost.HostMarker marker : host.shownMarkers()) {
            if (marker.options.getTitle().equals("Lobby")) {
                host.tapInfoWindow(marker);
            }
        }
        assertPlayerOpensTheLobby();

        // Row 1 is Lobby in the name-sorted list, and its camera_click view plays the same stream
        // as the info window.
        map.cameraList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        map.cameraList.layout(0, 0, 480, 800);
        map.cameraList.getLayoutManager().findViewByPosition(1).findViewById(R.id.camera_click).performClick();
        assertPlayerOpensTheLobby();
    }

    @Test
    public void anIpCamerasMapButtonOpensItsLiveView() throws Exception {
        seedCameras();
        // One red 64 by 48 frame is queued on the stub MJPEG source; the live view must decode at
        // least two frames, and its current frame keeps the 64-pixel width.
        server.store.location.mjpeg().frames.add(CameraLiveScreenTest.jpeg(64, 48, Color.RED));
        LocationMapFragment map = locationTab(new MapsHost());
        map.cameraList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        map.cameraList.layout(0, 0, 480, 800);
        // Row 2 is Parking, whose map button is hidden; row 0 is Dock, whose button shows and
        // opens CameraLiveScreen.
        assertEquals(View.GONE, map.cameraList.getLayoutManager().findViewByPosition(2).findViewById(R.id.camera_on_map).getVisibility());
        View dockButton = map.cameraList.getLayoutManager().findViewByPosition(0).findViewById(R.id.camera_on_map);
        assertEquals(View.VISIBLE, dockButton.getVisibility());
        dockButton.performClick();

        CameraLiveScreen live = (CameraLiveScreen) follow(home);
        waitFor(() -> live.mjpegView.frameCount >= 2);
        assertEquals(64, live.mjpegView.currentFrame.getWidth());
        // The live screen is left through its own close button once the frames have been checked.
        live.findViewById(R.id.camera_close).performClick();
    }
}
