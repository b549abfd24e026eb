package app.chat;

import android.location.Location;
import android.location.LocationManager;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.service.SessionManager;

import java.util.Objects;

/**
 * Completion listener for a ReportFragment location request.
 *
 * Behavior:
 * - caches latitude and longitude from the location result
 * - requests further GPS updates through the fragment's location manager
 * - shows a toast if the request did not succeed
 */
public class LocationResultListener2 implements OnCompleteListener<Location> {

    public final ReportFragment fragment;

    /**
     * Constructor to initialize the listener with the ReportFragment reference.
     *
     * @param fragment The ReportFragment that uses this listener
     */
    public LocationResultListener2(ReportFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Called when the location request task completes.
     *
     * Steps:
     * 1. check if the task was successful
     * 2. cache lat and lon in SessionManager if a location is available
     * 3. request GPS location updates
     *
     * @param task The completed location request task
     */
    @Override
    public void onComplete(Task<Location> task) {
        if (task.isSuccessful()) {
            Location location = task.getResult();
            // A null location skips caching, but GPS updates are still requested below.
            if (location != null) {
                // Cache location for future use
                SessionManager.getInstance(fragment.context).setLatitude(String.valueOf(location.getLatitude()));
                SessionManager.getInstance(fragment.context).setLongitude(String.valueOf(location.getLongitude()));
                AppConstants.useDeviceFix(location);
            }
            ReportFragment fragment = this.fragment;
            Objects.requireNonNull(fragment);
            startGettingLocation();
        } else {
            // No updates are requested after a failed task.
            Toast.makeText(fragment.context, "unable to get current location", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests GPS location updates every 10 seconds with no distance filter.
     */
    private void startGettingLocation() {
        try {
            // Updates arrive at most every 10000 ms with no distance filter; the first element of
            // providers receives them.
            fragment.locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                10000, // 10 seconds
                0,     // 0 meters (no distance filter)
                fragment.providers[0]
            );
        } catch (SecurityException e) {
            // Location permission not granted
        } catch (IllegalArgumentException e) {
            // GPS provider or listener rejected
        }
    }
}
