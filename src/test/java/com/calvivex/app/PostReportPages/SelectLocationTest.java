/*
 * Tests for the report place screen, each reached by the same walk: sign-in, the given
 * permissions, the home activity, the new-report tab, then the date and time pickers. One test
 * hands the screen a fake map host and checks Next, the long-press marker and what the composer
 * gets. The other sends a GPS fix with only coarse permission granted.
 */
package com.calvivex.app.PostReportPages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;
import com.calvivex.app.ReportRun;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.chat.AppConstants;
import app.chat.ChatFragment;
import playservices.MapsHost;

/** The report's place, picked on the map of SelectLocationScreen (the dated report of the new-report tab). */
public class SelectLocationTest extends ReportRun {
    /** Signs Ann in with the location permissions given, and walks a dated report to its place screen. */
    private SelectLocationScreen placeScreen(String... permissions) throws Exception {
        signIn("ann@example.com", "Ann");
        // Permissions are granted before the home activity is built, so every screen reached from
        // it is created with them already held.
        shadowOf(app).grantPermissions(permissions);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab is clicked only once the chat fragment fills the frame container, so the home
        // screen has settled first.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ChatFragment);
        ((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(MainActivity.TAB_NEW_REPORT).performClick();
        // Idling the main looper runs the work posted by the tab click before the dated-report
        // button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.report_dated).performClick();
        // Each follow returns the screen started from the given one, and the cast fails at once if
        // the walk lands elsewhere.
        DatePickerScreen datePicker = (DatePickerScreen) follow(home);
        datePicker.nextButton.performClick();
        TimePickerScreen timePicker = (TimePickerScreen) follow(datePicker);
        timePicker.nextButton.performClick();
        return (SelectLocationScreen) follow(timePicker);
    }

    @Test
    public void aLongPressPicksThePlaceThatNextHandsToTheComposer() throws Exception {
        SelectLocationScreen screen = placeScreen(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MapsHost host = new MapsHost();
        screen.onMapReady(host.map());

        // With no place picked yet, Next shows the toast and leaves the screen open.
        screen.nextButton.performClick();
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.select_location_first)));
        assertFalse(screen.isFinishing());

        // The my-location dot, then a long press elsewhere: the press replaces the dot's marker.
        Location here = new Location("fused");
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        host.tapMyLocation(here);
        host.longPress(new LatLng(-33.8688, 151.2093));
        assertEquals(1, host.shownMarkers().size());
        // The marker sits at the pressed point, not at the fix of 51.5, -0.12.
        assertEquals(new LatLng(-33.8688, 151.2093), host.shownMarkers().get(0).options.getPosition());

        screen.nextButton.performClick();
        PostFeedScreen post = (PostFeedScreen) follow(screen);
        assertEquals(AppConstants.extraValue, post.getIntent().getStringExtra(AppConstants.extraKey));
        // The point is shown as latitude, comma and space, longitude.
        assertEquals("-33.8688, 151.2093", post.locationView.getText().toString());
    }

    @Test
    public void aGpsFixWithApproximateLocationOnlyKeepsTheScreen() throws Exception {
        SelectLocationScreen screen = placeScreen(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        shadowOf(screen.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Idling the looper delivers the simulated fix before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
    }
}
