/*
 * Robolectric tests that drive the geofence list and the map screen for adding and editing
 * geofences against the stub server's store, with Ann signed in and location permissions granted
 * before each test. Each test opens the home screen, waits for the chat tab, then switches to the
 * geofence list through openGeofences. Long presses go through a MapsHost whose map withMap hands
 * to AddGeofencesScreen. Results are checked in the screen's text and also in
 * server.store.location.filters, which holds the geofences the server has saved.
 */
package com.calvivex.app.GeoFence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.AppRun;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import app.chat.ChatFragment;
import app.fragments.GeofenceFragment;
import app.service.SessionManager;
import playservices.MapsHost;
import stubserver.LocationData;
import stubserver.Store;

/** Geofences: picked on the map, named by the geocoder, saved, listed, edited and deleted. */
public class GeofenceTest extends AppRun {
    private final Application app = RuntimeEnvironment.getApplication();
    private Store.User ann;

    @Before
    public void signIn() throws Exception {
        ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        // The saved uuid is what the first test expects to find in the saved geofence's uuid
        // field.
        SessionManager.getInstance(app).saveSignIn(ann.email, ann.password, server.host(),
                new JSONObject().put("authToken", ann.authToken).put("uuid", ann.uuid));
        // Both location permissions are granted up front, so no permission prompt stands between
        // the tests and the map.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Waits for the chat tab first, because it is the home screen's first tab. Idling the main
     * looper lets the switch to the geofence fragment commit. Waiting for a non-null adapter means
     * callers can read item counts once the list has loaded.
     */
    private GeofenceFragment openGeofences(MainActivity home) {
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ChatFragment);
        home.openGeofences();
        shadowOf(Looper.getMainLooper()).idle();
        GeofenceFragment list = (GeofenceFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        waitFor(() -> list.adapter != null);
        return list;
    }

    /**
     * Gives the screen its map directly, then idles the main looper so any work posted from
     * onMapReady runs before the test presses on the map.
     */
    private static AddGeofencesScreen withMap(AddGeofencesScreen screen, MapsHost host) {
        screen.onMapReady(host.map());
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void geofenceIsCreatedListedAndDeleted() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GeofenceFragment list = openGeofences(home);
        // emptyText is a static field on GeofenceFragment, so it is read through the class, not
        // the instance.
        assertEquals(View.VISIBLE, GeofenceFragment.emptyText.getVisibility());

        list.requireView().findViewById(R.id.geofences_add).performClick();
        MapsHost host = new MapsHost();
        AddGeofencesScreen screen = withMap((AddGeofencesScreen) follow(home), host);
        host.longPress(new LatLng(37.7730, -122.4100));
        // The name comes back from the geocoder asynchronously, so the test waits for text before
        // comparing it.
        waitFor(() -> screen.locationText.getText().length() > 0);
        // At level 0 the name joins postal code, city, state and country with a comma and a space;
        // the stepper names in the edit test join their parts with bare commas.
        assertEquals("94103, San Francisco, California, United States", screen.locationText.getText().toString());
        assertEquals(1, host.shownMarkers().size());

        screen.actionBarNext.performClick();
        waitFor(screen::isFinishing);
        assertEquals("1", shadowOf(screen).getResultIntent().getStringExtra("result"));
        // The store holds exactly one filter at this point, so the first value is the geofence
        // just saved.
        LocationData.Filter saved = server.store.location.filters.values().iterator().next();
        assertEquals(ann.uuid, saved.fields.get("uuid"));
        // The pressed latitude 37.7730 comes back as the string "37.773", without the trailing
        // zero.
        assertEquals("37.773", saved.fields.get("latitude"));
        assertEquals("0", saved.fields.get("locationLevel"));

        // onResume is called directly so the list fetches again after the add screen has finished.
        list.onResume();
        waitFor(() -> list.adapter.getItemCount() == 1);
        RecyclerView rows = list.listView;
        // Measuring and laying out the RecyclerView makes it create row views; without this,
        // getChildAt(0) has nothing to return.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        ViewGroup row = (ViewGroup) rows.getChildAt(0);
        assertEquals(saved.fields.get("name"), ((TextView) row.findViewById(R.id.geofences_name)).getText().toString());
        assertEquals(View.GONE, GeofenceFragment.emptyText.getVisibility());

        row.findViewById(R.id.delete_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The empty text showing again is the signal that the confirmed delete has finished.
        waitFor(() -> GeofenceFragment.emptyText.getVisibility() == View.VISIBLE);
        assertTrue(server.store.location.filters.isEmpty());
        assertEquals(0, list.adapter.getItemCount());
    }

    @Test
    public void editingSendsTheStepperNameToTheSameGeofence() {
        LocationData.Filter filter = server.store.location.addFilter(ann.email, Map.of("name", "10001, New York, New York, United States",
                "type", "location", "latitude", "40.7506", "longitude", "-73.9972", "locationLevel", "0"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GeofenceFragment list = openGeofences(home);
        RecyclerView rows = list.listView;
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        // Tapping a row's name starts the edit screen, with that geofence's uuid as the
        // geoFence_uuid extra.
        rows.getChildAt(0).findViewById(R.id.geofences_name).performClick();
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(filter.uuid, edit.getStringExtra("geoFence_uuid"));
        AddGeofencesScreen screen = Robolectric.buildActivity(AddGeofencesScreen.class, edit).setup().get();
        MapsHost host = new MapsHost();
        withMap(screen, host);

        // Another point: the geocoder names it; the stepper widens it to the state, then narrows back.
        host.longPress(new LatLng(37.8085, -122.2700));
        // The test waits for the new point's postal code, not just any text, because any text at
        // all would not show that the new point had been named.
        waitFor(() -> screen.locationText.getText().toString().startsWith("94612"));
        screen.stepperDownButton.performClick();
        // Traced: the first down press drops the postal code, the second drops the city, and the
        // up press that follows leaves only the country.
        assertEquals("Oakland,California,United States", screen.locationText.getText().toString());
        screen.stepperDownButton.performClick();
        assertEquals("California,United States", screen.locationText.getText().toString());
        screen.stepperUpButton.performClick();
        assertEquals("United States", screen.locationText.getText().toString());

        screen.actionBarNext.performClick();
        waitFor(screen::isFinishing);
        // The count stays at one, so saving updated the existing filter instead of adding a new
        // one. Its name is whatever the stepper showed at save time.
        assertEquals(1, server.store.location.filters.size());
        assertEquals("United States", filter.fields.get("name"));
        assertEquals("37.8085", filter.fields.get("latitude"));
    }

    @Test
    public void aPointOutsideEveryKnownAreaIsNamedByWhatTheGeocoderKnows() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GeofenceFragment list = openGeofences(home);
        list.requireView().findViewById(R.id.geofences_add).performClick();
        MapsHost host = new MapsHost();
        AddGeofencesScreen screen = withMap((AddGeofencesScreen) follow(home), host);

        // The geocoder knows only the country for this point, so the name is the country alone and
        // locationLevel is 3, one step for each part dropped from postal code, city, state and
        // country.
        host.longPress(new LatLng(39.0, -100.0));
        waitFor(() -> screen.locationText.getText().length() > 0);
        assertEquals("United States", screen.locationText.getText().toString());
        assertEquals(3, screen.locationLevel);

        // For this point no name is known, so the screen shows the unknown_location string. The
        // marker count stays at one, which means the new marker replaced the old one.
        host.longPress(new LatLng(-40.0, -150.0));
        waitFor(() -> !screen.locationText.getText().toString().equals("United States"));
        assertEquals(app.getString(R.string.unknown_location), screen.locationText.getText().toString());
        assertEquals(1, host.shownMarkers().size());
    }
}
