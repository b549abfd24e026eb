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
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.calvivex.app.AppRun;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.service.ApiConstants;
import app.service.SessionManager;
import playservices.MapsHost;
import stubserver.Store;

/** The map feed's dialogs and query, the location map's button and styles, the survey report's groundwork. */
public class MapScreensTest extends AppRun {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity home;

    @Before
    public void signIn() throws Exception {
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        SessionManager.getInstance(app).saveSignIn(ann.email, ann.password, server.host(),
                new JSONObject().put("authToken", ann.authToken));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private <T extends Fragment> T show(T fragment) {
        home.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commitNow();
        home.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private static void pick(String label) {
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
        assertNotNull(feed.menu);

        feed.onOptionsItemSelected(feed.menu.getItem(0));
        pick(app.getString(R.string.my_world));
        assertEquals(2, SessionManager.getInstance(app).getFeedMode());
        assertNull(feed.feedItems);

        feed.lastResponse = "{}";
        feed.onOptionsItemSelected(feed.menu.getItem(1));
        pick(app.getString(R.string.pend_state));
        assertEquals(2, SessionManager.getInstance(app).getMapState());
        assertNull(feed.lastResponse);
        assertEquals(1, host.clears);
    }

    @Test
    public void theFeedQueryFollowsTheFixAndTheMapState() {
        String[] requested = new String[1];
        MapHostFragment feed = new MapHostFragment() {
            @Override
            public void requestIncidents(String relativeUrl) {
                requested[0] = relativeUrl;
            }
        };
        feed.context = app;
        Location fix = new Location("fused");
        fix.setLatitude(37.5);
        fix.setLongitude(-122.25);

        SessionManager.getInstance(app).setMapState(1);
        new LocationResultListener(feed, "50", "false").onComplete(Tasks.forResult(fix));
        assertEquals("incident?channels=FAVORITE&limit=50&near=37.5,-122.25,10000&feedstate=open&viewuserreports=false&usertype="
                + AppConstants.userType, requested[0]);

        SessionManager.getInstance(app).setMapState(0);
        new LocationResultListener(feed, "50", "true").onComplete(Tasks.forResult(null));
        assertEquals("incident?channels=FAVORITE&limit=50&near=" + AppConstants.defaultLatitude + "," + AppConstants.defaultLongitude
                + ",10000&viewuserreports=true&usertype=" + AppConstants.userType, requested[0]);

        requested[0] = null;
        new LocationResultListener(feed, "50", "false").onComplete(Tasks.forException(new Exception("no fix")));
        assertNull(requested[0]);
    }

    @Test
    public void theMyLocationButtonStartsTrackingOrAsksForGps() {
        LocationMapFragment map = show(new LocationMapFragment());
        MapsHost host = new MapsHost();
        map.onMapReady(host.map());
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(Boolean.FALSE, host.tapMyLocationButton());
        assertFalse(map.locationEnabled);
        assertTrue(SessionManager.getInstance(app).isTracking());

        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.tapMyLocationButton();
        assertTrue(map.gpsDialog.isShowing());
    }

    @Test
    public void theSatelliteStyleIsAppliedAndKept() {
        LocationMapFragment map = show(new LocationMapFragment());
        MapsHost host = new MapsHost();
        map.onMapReady(host.map());
        map.requireView().findViewById(R.id.map_style_button).performClick();
        pick(app.getString(R.string.satellite));
        assertEquals(2, host.mapType);
        assertEquals(app.getString(R.string.satellite), SessionManager.getInstance(app).getMapStyle());
    }

    @Test
    public void theSurveyIconsAreWrittenForThePassAndFailReports() {
        ApiConstants.passImageData = null;
        ApiConstants.failImageData = null;
        show(new ReportFragment());
        waitFor(() -> ApiConstants.passImageData != null && ApiConstants.failImageData != null
                && new java.io.File(app.getFilesDir(), "SurveyRed.PNG").exists());
        assertFalse(ApiConstants.passImageData.equals(ApiConstants.failImageData));
    }
}
