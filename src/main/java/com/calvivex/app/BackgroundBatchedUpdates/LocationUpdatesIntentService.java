/*
 * Handles the same PROCESS_UPDATES location intents as LocationUpdatesBroadcastReceiver, but as an
 * IntentService, which runs onHandleIntent on one worker thread, one intent at a time. Only the
 * batch is passed to LocationUpdateNotifier.saveReport; the session coordinates and AppConstants
 * are not updated here.
 */
package com.calvivex.app.BackgroundBatchedUpdates;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

import app.location.LocationUpdateNotifier;

import java.util.List;

/**
 * Handles incoming location updates.
 */
public class LocationUpdatesIntentService extends IntentService {

    public static final String tag = LocationUpdatesIntentService.class.getSimpleName();

    public LocationUpdatesIntentService() {
        // Name the worker thread.
        super(tag);
    }

    /**
     * Called when a new location update is available.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action, or none, are ignored.
            if ("com.calvivex.app.BackgroundBatchedUpdates.action.PROCESS_UPDATES".equals(action)) {
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    List<Location> locations = result.getLocations();
                    LocationUpdateNotifier LocationUpdatesResultViewModel = new LocationUpdateNotifier(this,locations);

                    LocationUpdatesResultViewModel.saveReport();
                }
            }
        }
    }
}
