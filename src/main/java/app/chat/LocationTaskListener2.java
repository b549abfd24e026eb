/*
 * Handles a finished location request for the map fragment. A fresh fix is saved to the session
 * and the map moves there. Without one, the last saved coordinates are used. With neither,
 * location tracking is started.
 */
package app.chat;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.service.LocationTracker;
import app.service.SessionManager;

public final class LocationTaskListener2 implements OnCompleteListener<Location> {
    public final LocationMapFragment owner;

    public LocationTaskListener2(LocationMapFragment locationMapFragment) {
        this.owner = locationMapFragment;
    }

    @Override
    public final void onComplete(Task<Location> task) {
        LocationMapFragment owner = this.owner;
        // Nothing happens unless the task succeeded.
        if (task.isSuccessful()) {
            Location location = task.getResult();
            // The saved values are read before the overwrite below, so the fallback uses the
            // previous position.
            String savedLatitude = SessionManager.getInstance(owner.context).getLatitude();
            String savedLongitude = SessionManager.getInstance(owner.context).getLongitude();
            if (location != null) {
                // Coordinates are stored as strings, so 12.5 becomes "12.5", which parseDouble
                // reads back in the fallback branch.
                SessionManager.getInstance(owner.context).setLatitude(String.valueOf(location.getLatitude()));
                SessionManager.getInstance(owner.context).setLongitude(String.valueOf(location.getLongitude()));
                AppConstants.useDeviceFix(location);
                owner.moveToLocation(new LatLng(location.getLatitude(), location.getLongitude()));
            } else if (!savedLatitude.isEmpty() && !savedLongitude.isEmpty()) {
                // No fresh fix: fall back to the last stored position
                owner.moveToLocation(new LatLng(Double.parseDouble(savedLatitude), Double.parseDouble(savedLongitude)));
            } else {
                LocationTracker locationTracker = owner.locationTracker;
                // Tracking is started only when it is not already running, so repeated empty
                // results do not start it twice.
                if (!locationTracker.isTracking) {
                    locationTracker.startTracking();
                }
            }
        }
    }
}
