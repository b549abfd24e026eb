/*
 * Checks background location in three steps. First, the home screen starts ForegroundService only
 * when fine location is granted. Second, that service posts its notification once started. Third,
 * LocationUpdatesBroadcastReceiver writes a delivered batch into the session and default
 * preferences. Each test begins already signed in through SessionManager, with a user added to the
 * StubServer's store. Batches are sent as ordinary broadcasts, and the main looper is idled so the
 * receiver runs before anything is checked.
 */
package com.calvivex.app.BackgroundBatchedUpdates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calvivex.app.AppRun;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;
import com.google.android.gms.location.LocationResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.service.SessionManager;
import stubserver.Store;

/** Background location: the home screen starts the foreground service; delivered batches are stored. */
public class BackgroundLocationTest extends AppRun {
    /**
     * Permissions, broadcasts and preferences all go through this one Application, so shadow state
     * set on it is what the activity, service and receiver see.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        // Saving the sign-in directly skips the sign-in screen; the auth token is the one the
        // store issued to the user.
        SessionManager.getInstance(app).saveSignIn(ann.email, ann.password, server.host(),
                new JSONObject().put("authToken", ann.authToken));
    }

    private static Location fix(double latitude, double longitude) {
        // Only latitude and longitude are set; the other fields keep their defaults.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void homeStartsTheForegroundServiceWhichPostsItsNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first service the activity started must be ForegroundService, and its intent is
        // reused to build the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());

        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, and the
        // notification is read only after that call.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The exact id and channel under which the service went foreground are both checked.
        assertEquals(8, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("ForegroundServiceChannel", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        // Title and text come from string resources, so they are compared through getString rather
        // than literals.
        assertEquals(app.getString(R.string.location_updates_running), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void withoutLocationPermissionNoServiceStarts() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Without the grant, setting up the home screen starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDeliveredBatchIsStoredInTheSession() {
        // The action must equal MainActivity.PROCESS_UPDATES. The batch of two fixes travels as a
        // LocationResult extra.
        Intent delivered = new Intent(app, LocationUpdatesBroadcastReceiver.class).setAction(MainActivity.PROCESS_UPDATES)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Arrays.asList(fix(37.5, -122.25), fix(37.6, -122.3))));
        app.sendBroadcast(delivered);
        shadowOf(Looper.getMainLooper()).idle();

        SessionManager session = SessionManager.getInstance(app);
        // The session keeps the batch's first fix: (37.5, -122.25) is stored, not (37.6, -122.3).
        assertEquals("37.5", session.getLatitude());
        assertEquals("-122.25", session.getLongitude());
        String report = PreferenceManager.getDefaultSharedPreferences(app).getString("location-update-result", "");
        // The report begins with the batch size, two here, and ends with one line per fix in
        // delivery order; the text between them is not checked.
        assertTrue(report, report.startsWith("2 locations reported: "));
        assertTrue(report, report.endsWith("(37.5, -122.25)\n(37.6, -122.3)\n"));
    }

    @Test
    public void otherBroadcastsLeaveThePositionAlone() {
        Intent other = new Intent(app, LocationUpdatesBroadcastReceiver.class).setAction("other")
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(fix(1, 2))));
        app.sendBroadcast(other);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty latitude shows that nothing was written for a broadcast with another action.
        assertEquals("", SessionManager.getInstance(app).getLatitude());
    }
}
