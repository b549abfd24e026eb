/*
 * Checks the incident map that the home screen opens for a feed-item intent carrying a 'GoTo' of
 * Map and a feed position. openMap seeds the stub location store with one report and three users,
 * one of them visible only to admins. It then opens the map at the feed position, hands it a
 * MapsHost map and moves the camera so that the visible region's items load; two of them lie near
 * the start. The tests then drive marker taps, info windows, the pull-to-refresh status bar that
 * lists tracked users, and the sync button, and read the results from MapsHost's recorded markers
 * and the fragment's fields.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.calvivex.app.AppRun;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;
import java.util.TreeSet;

import app.service.SessionManager;
import playservices.MapsHost;
import stubserver.LocationData;
import stubserver.Store;

/**
 * The incident map: what the visible region holds, what a marker and its info window do, the
 * tracked users its status bar shows and its sync button.
 */
public class IncidentMapTest extends AppRun {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity home;
    private PermissionFragment map;
    private MapsHost host;
    private Store.User ann;

    @Before
    public void openMap() throws Exception {
        // Ann starts as a plain user; the admin test changes her flags and calls signIn again.
        ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        signIn();
        LocationData data = server.store.location;
        // Only the report and Bob lie near the start; Far and Boss sit far off, so they show up
        // only through a pan or a pull.
        data.mapItems.add(new LocationData.MapItem("report", "r-1", "Flooded road", "", 37.771, -122.41));
        data.mapItems.add(new LocationData.MapItem("user", "u-bob", "Bob", "", 37.775, -122.405));
        data.mapItems.add(new LocationData.MapItem("user", "u-far", "Far", "", 40.0, -100.0));
        // a user whose position only admins may see
        data.mapItems.add(new LocationData.MapItem("user", "u-boss", "Boss", "admin", 41.0, -90.0));
        // The feed coordinates are passed as strings, and the map centres on them, as the camera
        // check below shows.
        Intent feedItem = new Intent(app, MainActivity.class).putExtra("GoTo", "Map")
                .putExtra("feed_latitude", "37.772").putExtra("feed_longitude", "-122.409");
        home = Robolectric.buildActivity(MainActivity.class, feedItem).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        map = (PermissionFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        host = new MapsHost();
        map.onMapReady(host.map());
        // Moving the camera to where it already is fires the camera move that loads the visible
        // region's items.
        assertEquals(37.772, host.camera.target.latitude, 1e-9);
        host.moveCamera(host.camera.target);
        // Two markers: the report and Bob, the items near 37.772, -122.409.
        waitFor(() -> host.shownMarkers().size() == 2);
    }

    /**
     * Rewrites the session from Ann's current fields, so a change to userTrackingViewable or admin
     * takes effect on the next pull.
     */
    private void signIn() throws Exception {
        SessionManager.getInstance(app).saveSignIn(ann.email, ann.password, server.host(), new JSONObject()
                .put("authToken", ann.authToken).put("uuid", ann.uuid).put("isAdmin", ann.admin)
                .put("userTrackingViewable", ann.userTrackingViewable));
    }

    /**
     * A TreeSet sorts the titles and drops duplicates, so comparisons ignore marker order.
     */
    private Set<String> shownTitles() {
        Set<String> titles = new TreeSet<>();
        for (MapsHost.HostMarker marker : host.shownMarkers()) {
            titles.add(marker.options.getTitle());
        }
        return titles;
    }

    /**
     * Throws when no shown marker has the title, so a missing marker fails the test right there.
     */
    private MapsHost.HostMarker marker(String title) {
        for (MapsHost.HostMarker marker : host.shownMarkers()) {
            if (marker.options.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void theVisibleRegionsItemsAreShownAndAMarkerTapShowsItsInfoWindow() {
        // minLatitude comes from the region around the 37.772 centre; its first six characters
        // read 37.722, 0.05 below it.
        assertEquals("37.722", map.minLatitude.substring(0, 6));
        // TRUE from the tap means the fragment handled it and showed the info window itself.
        assertEquals(Boolean.TRUE, host.tapMarker(marker("Bob")));
        assertTrue(marker("Bob").infoWindowShown);

        // Panning far away reloads: the old markers go, the new region's come.
        host.moveCamera(new LatLng(40.0, -100.0));
        waitFor(() -> host.shownMarkers().size() == 1);
        assertEquals("Far", host.shownMarkers().get(0).options.getTitle());
    }

    @Test
    public void aUsersInfoWindowSendsAGoLiveRequest() {
        // A user's info window opens the note dialog; the stub store keeps each request as an
        // array whose index 1 is the target user id and index 2 the note.
        host.tapInfoWindow(marker("Bob"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtTxtAddNote)).setText("Please stream the road");
        dialog.findViewById(R.id.notes_send_button).performClick();
        waitFor(() -> !server.store.location.goLiveRequests.isEmpty());
        String[] request = server.store.location.goLiveRequests.get(0);
        assertEquals("u-bob", request[1]);
        assertEquals("Please stream the road", request[2]);
    }

    @Test
    public void aReportsInfoWindowOpensTheReport() {
        // A report's info window puts its id in the static MainActivity.selectedIncidentId and
        // starts the report details activity.
        host.tapInfoWindow(marker("Flooded road"));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals("com.calvivex.app.Feeds.DemoReportDetails", opened.getComponent().getClassName());
        assertEquals("r-1", MainActivity.selectedIncidentId);
    }

    @Test
    public void pullingTheStatusBarShowsTheTrackedUsers() throws Exception {
        // A pull shows only tracked users, both non-admin-only ones, and drops the report; the
        // status counts them, and keyValuesById maps each marker id to an entry holding the user
        // id.
        MapScreensTest.pull(map.refreshLayout);
        waitFor(() -> !map.refreshLayout.isRefreshing());
        assertEquals(Set.of("Bob", "Far"), shownTitles());
        assertEquals("2 on the map", map.statusText.getText().toString());
        assertEquals("u-far", map.keyValuesById.get(marker("Far").id).value);
    }

    @Test
    public void anAdminAloneSeesTheUsersOnlyAdminsMaySee() throws Exception {
        // Where only admins may see tracked users, a pull shows another user none and hides the status.
        ann.userTrackingViewable = "admin";
        signIn();
        // With tracking viewable only by admins and a non-admin signed in, the pull hides the
        // status bar and leaves the region's markers, report included, as they were.
        MapScreensTest.pull(map.refreshLayout);
        assertEquals(View.GONE, map.statusText.getVisibility());
        assertEquals(Set.of("Bob", "Flooded road"), shownTitles());

        // The same pull as admin shows every tracked user, the admin-only Boss included.
        ann.admin = true;
        signIn();
        MapScreensTest.pull(map.refreshLayout);
        waitFor(() -> !map.refreshLayout.isRefreshing());
        assertEquals(Set.of("Bob", "Boss", "Far"), shownTitles());
    }

    @Test
    public void theSyncButtonReloadsTheRegionsItems() {
        // The new report lies inside the current region, so only a reload can bring it onto the
        // map.
        server.store.location.mapItems.add(new LocationData.MapItem("report", "r-2", "Fallen tree", "", 37.773, -122.408));
        map.requireView().findViewById(R.id.incident_map_sync).performClick();
        // The click sets syncRequested and the finished reload clears it, which the wait below
        // relies on.
        assertTrue(map.syncRequested);
        waitFor(() -> !map.syncRequested);
        assertEquals(Set.of("Bob", "Fallen tree", "Flooded road"), shownTitles());
        assertFalse(map.reportsById.isEmpty());
    }
}
