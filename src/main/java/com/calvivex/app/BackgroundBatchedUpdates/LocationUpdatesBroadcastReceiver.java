/*
 * Handles a batch of fused location updates delivered as a broadcast with the PROCESS_UPDATES
 * action. The first fix in the batch becomes the current position in SessionManager and
 * AppConstants, and the whole batch goes to LocationUpdateNotifier.saveReport.
 */
package com.calvivex.app.BackgroundBatchedUpdates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

import app.chat.AppConstants;
import app.location.LocationUpdateNotifier;
import app.service.SessionManager;

import java.util.List;

/**
 * Receiver for handling location updates.
 */
public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    /**
     * Hold the last handled fix; both are 0.0 until an update arrives.
     */
    public double latitude=0.0;
    public double longitude=0.0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.calvivex.app.BackgroundBatchedUpdates.action.PROCESS_UPDATES".equals(action)) {
                LocationResult result = LocationResult.extractResult(intent);
                // extractResult gives null when the intent carries no location result, and then
                // nothing is stored.
                if (result != null) {
                    List<Location> locations = result.getLocations();
                    LocationUpdateNotifier LocationUpdatesResultViewModel = new LocationUpdateNotifier(context,locations);
                    latitude = locations.get(0).getLatitude();
                    longitude = locations.get(0).getLongitude();
                    // Coordinates are stored as decimal strings, e.g. 52.52 becomes "52.52".
                    SessionManager.getInstance(context).setLatitude(String.valueOf(latitude));
                    SessionManager.getInstance(context).setLongitude(String.valueOf(longitude));
                    AppConstants.useDeviceFix(locations.get(0));
                    LocationUpdatesResultViewModel.saveReport();
                }
            }
        }
    }

}
