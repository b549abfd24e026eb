/*
 * Tracks the device position through the GPS provider. Built with a context, it fetches the
 * location manager and, when GPS is enabled and a location permission is granted, registers itself
 * for updates and seeds lastLocation, latitude and longitude from the last known GPS fix. Each
 * update callback re-reads that cached fix into the same public fields, which the getters return.
 * startTracking registers again under fine permission only, stopLocationUpdates unregisters, and
 * showGpsSettingsDialog offers the system location settings.
 */
package app.service;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calvivex.app.R;

public class LocationTracker extends Service implements LocationListener {

    /**
     * Services, permission checks, resources and the settings activity all go through this
     * context; only an Activity lets onLocationChanged ask for fine location.
     */
    public final Context context;


    // flag for GPS status
    public boolean gpsEnabled = false;

    // set once GPS was found enabled
    public boolean gpsReady = false;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    // The minimum time between updates in milliseconds
    private static final int MIN_TIME_BET_UPDATES = 10000;

    // Declaring a Location Manager
    public LocationManager locationManager;

    // Location
    public Location lastLocation; // location
    /**
     * Zero until a fix is read; a later read that finds no cached fix leaves the previous values
     * in place.
     */
    public double latitude; // latitude
    public double longitude; // longitude
    public double altitude;

    // set while this tracker receives GPS updates (startTracking)
    public boolean isTracking = false;

    public LocationTracker(Context context) {
        this.context = context;
        try {

            // The manager comes from the passed context, not from this Service object itself.
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            // If the manager is null these calls throw, the catch logs it, and gpsEnabled stays
            // false, so nothing below runs.
            try{
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            } catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            // With GPS off at construction nothing is registered here, and the coordinates stay
            // zero until startTracking and an update set them.
            if (gpsEnabled) {

                gpsReady = true;
                // get location using GPS
                if (lastLocation == null) {

                    // Either location permission is enough here, while startTracking requires fine
                    // location.
                    if (ContextCompat.checkSelfPermission(this.context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(this.context, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        // Registers this listener for GPS fixes at least 10 000 ms apart with no
                        // distance threshold; they arrive in onLocationChanged.
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BET_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        //  for GPS Provider

                        if (locationManager != null) {
                            // Seeds the fields from the cached GPS fix so the getters have values
                            // before the first update; the result is null when nothing is cached.
                            lastLocation = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (lastLocation != null) {
                                latitude = lastLocation.getLatitude();
                                longitude = lastLocation.getLongitude();
                                double bearing = lastLocation.getBearing(); // direction
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures here, such as a SecurityException from the registration, are only logged
            // and leave the fields as far as they got.
            e.printStackTrace();
        }

    }
    /**
     * Refreshes the cached latitude from the stored fix when there is one; without a fix it
     * returns the last value held, 0.0 if none was ever read.
     */
    public double getLatitude() {
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
        }
        // return latitude
        return latitude;
    }

    /**
     * Returning null means no client can bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    public double getLongitude() {
        if (lastLocation != null) {
            longitude = lastLocation.getLongitude();
        }
        // return longitude
        return longitude;
    }

    /**
     * Builds the dialog from resource strings: the positive button opens the system location
     * source settings through the context, and the negative one cancels the dialog.
     */
    public void showGpsSettingsDialog() {

        // alert dialog and set title
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(context.getResources().getString(R.string.gps_setting));

        // alert dialog and set message
        builder.setMessage(context.getResources().getString(R.string.gps_enable));

        // On pressing settings button
        builder.setPositiveButton(context.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                });
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });

        // On pressing cancel button
        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }


    /**
     * Asks for GPS updates (every 10 s, no distance threshold) when fine location is granted.
     */
    public void startTracking() {
        if (locationManager != null && ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BET_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            // Set only here; stopLocationUpdates leaves it true.
            isTracking = true;
        }
    }

    /**
     * removeUpdates drops every registration of this listener, whether it was made in the
     * constructor or in startTracking.
     */
    public void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(LocationTracker.this);
        }
    }

    /**
     * The location passed in is not read: the last known GPS fix is fetched instead, and the
     * fields change only when that fix is non-null.
     */
    @Override
    public void onLocationChanged(final Location location) {
        if (locationManager != null) {

            // When fine location is not granted, an Activity context asks for it; 10 is the request
            // code.
            if (context instanceof Activity && ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(((Activity) context), new String[]{ACCESS_FINE_LOCATION}, 10);
            }
            // This local shadows the field; a non-null fix is also stored in the lastLocation field.
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation != null) {
                this.lastLocation = lastLocation;
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                double bearing = lastLocation.getBearing(); // direction
            }
        }
    }

    /**
     * Status changes and provider on/off changes are ignored, so gpsEnabled reflects only the
     * check made in the constructor.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }



}
