/*
 * Lets the user pick a report location on a Google map, then opens PostFeedScreen. onCreate asks
 * for coarse location permission if it is missing and requests the map asynchronously. onMapReady,
 * or onRequestPermissionsResult once permission is granted, turns on the my-location layer and the
 * click listeners, and builds a GoogleApiClient. Once connected, onConnected asks for updates
 * every 2000 ms. onLocationChanged starts a single last-location lookup through
 * LastLocationSuccessListener and then stops the updates. A tap on the my-location dot or a long
 * press on the map places the one marker and writes the static coordinates that later screens read
 * through AppConstants.
 */
package com.calvivex.app.PostReportPages;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calvivex.app.R;

import app.chat.AppConstants;
import app.report.listeners.LastLocationSuccessListener;
import app.service.LocationTracker;

public class SelectLocationScreen extends AppCompatActivity implements GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener, OnMapReadyCallback, GoogleMap.OnMapLongClickListener, GoogleApiClient.ConnectionCallbacks, LocationListener {


    /**
     * Static so the chosen point outlives this screen. onMyLocationClick and onMapLongClick always
     * set both together and refresh AppConstants.latitudeText and longitudeText with them.
     */
    public static double latitude, longitude;
    /**
     * Created in onLocationChanged on the first non-null fix; null before that.
     */
    public FusedLocationProviderClient fusedLocationClient;
    public ImageView backButton;
    public TextView nextButton;
    /**
     * Null until buildGoogleApiClient runs; onDestroy removes updates and disconnects it.
     */
    public GoogleApiClient googleApiClient;
    public LocationRequest locationRequest;
    public GoogleMap googleMap;

    /**
     * The single marker on the map. It stays null until the user first picks a point, and the Next
     * button checks it.
     */
    public Marker marker = null;

    /**
     * Set to true on the first non-null fix and never reset, so at most one last-location lookup
     * runs per screen instance.
     */
    public Boolean locationRequested = false;

    /**
     * Holds the most recently created screen; onCreate assigns it.
     */
    public static SelectLocationScreen instance = null;

    @Override
    public void onMyLocationClick(Location location) {
        // The location comes from the map's my-location dot. This listener is only registered once
        // googleMap is set, so the addMarker call below has a map to draw on.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        if (marker != null) {
            // removes the previous marker from the map
            marker.remove();
        }
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_report_map);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(latitude, longitude));
        markerOptions.icon(bitmap);
        marker = googleMap.addMarker(markerOptions);

        // Stored as text, for example 51.5 becomes "51.5".
        AppConstants.latitudeText = String.valueOf(latitude);
        AppConstants.longitudeText = String.valueOf(longitude);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);

        instance = this;
        nextButton = findViewById(R.id.action_bar_next);
        backButton = findViewById(R.id.action_bar_back);
        nextButton.setVisibility(View.VISIBLE);

        LocationTracker locationTracker = new LocationTracker(getApplicationContext());

        LocationManager locationManager = (LocationManager)getApplicationContext().getSystemService(LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        
        // Request code 1234 must match the case in onRequestPermissionsResult. Without permission,
        // onMapReady skips all location setup.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    1234);
        }

        // onMapReady is called later with the map, and googleMap is null until then.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // if user presses on back button
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Leaves without storing anything beyond what a marker already set.
                finish();

            }
        });


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // marker is set only by those two, so Next stays blocked until a fix arrives or the
                // user presses on the map.
                if (marker == null) {
                    Toast.makeText(SelectLocationScreen.this, getString(R.string.select_location_first), Toast.LENGTH_LONG).show();
                } else {
                    /** this block is for the case when the flow has initiated
                     *  from the DatePicker Screen
                     * */
                    if (DatePickerScreen.fromDatePicker) {
                        // Date-picker flow: only the AppConstants extra is forwarded, with no date
                        // or time extras.
                        Intent intent = new Intent(SelectLocationScreen.this, PostFeedScreen.class);
                        String anon = AppConstants.extraValue;
                        intent.putExtra(AppConstants.extraKey, anon);
                        startActivity(intent);
                        // Clearing the flag makes a later visit take the else branch.
                        DatePickerScreen.fromDatePicker = false;
                    }
                    /** this block is for the case when the flow has initiated
                     *  from any other screen
                     * */
                    else {
                        Intent intent = new Intent(SelectLocationScreen.this, PostFeedScreen.class);
                        // Assumes the launching intent carries extras; a null getExtras() would
                        // throw here.
                        String currentTime = getIntent().getExtras().getString("current_time");
                        String currentDate = getIntent().getExtras().getString("current_date");

                        intent.putExtra("current_time",  currentTime);
                        intent.putExtra("current_date",  currentDate);
                        String anon = AppConstants.extraValue;
                        intent.putExtra(AppConstants.extraKey, anon);

                        startActivity(intent);
                    }
                    // Finishing means going back from PostFeedScreen skips this screen.
                    finish();
                }
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {

        // Only the first non-null fix triggers the lookup, and later callbacks skip this block.
        if (null != location && !locationRequested) {
            locationRequested = true;
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // A SecurityException, raised when location permission is missing, is caught and
            // ignored, so no lookup happens.
            try {
                if (locationRequested){
                    // asks for the last known location
                    fusedLocationClient.getLastLocation()
                            .addOnCompleteListener(new LastLocationSuccessListener(this));
                }
            } catch (java.lang.SecurityException ex) {
            }
        }

        // Runs on every callback, whether or not the location was null, so updates stop after the
        // first delivered callback.
        if (googleApiClient != null) {
            // stops the location updates
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    googleApiClient, this);
        }
    }

    /**
     * Same marker replacement as onMyLocationClick, but from a long press on the map. Whichever of
     * press or fix happens last decides the stored coordinates.
     */
    @Override
    public void onMapLongClick(LatLng point) {
        if (marker != null) {
            marker.remove();
        }
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_report_map);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(point);
        markerOptions.icon(bitmap);
        marker = googleMap.addMarker(markerOptions);

        latitude = point.latitude;
        longitude = point.longitude;

        AppConstants.latitudeText = String.valueOf(latitude);
        AppConstants.longitudeText = String.valueOf(longitude);
    }

    /**
     * Each call replaces googleApiClient. onRequestPermissionsResult checks for null first, but onMapReady
     * builds it without checking.
     */
    public synchronized void buildGoogleApiClient() {
        // Registering this activity as ConnectionCallbacks is what leads to onConnected and the
        // update request.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addApi(LocationServices.API);
        googleApiClient = builder.build();
        googleApiClient.connect();
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false keeps the map's default behaviour of moving the camera to the user's
        // location.
        return false;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept so the marker methods and onRequestPermissionsResult can reach the map.
        this.googleMap = googleMap;

        // If permission is not held yet, the map stays without the my-location layer or listeners
        // until onRequestPermissionsResult adds them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            //Location Permission already granted
            buildGoogleApiClient();
            // map type 4: hybrid
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            // Zoom controls and traffic are turned on only here, not in the permission-result
            // path.
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.setTrafficEnabled(true);
            // Requires location permission, which the surrounding check ensures.
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.setOnMyLocationButtonClickListener(this);
            this.googleMap.setOnMyLocationClickListener(this);
            this.googleMap.setOnMapLongClickListener(this);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // The interval is in milliseconds, so a fix is requested about every 2 seconds.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(2000L);

        // Checked again because requestLocationUpdates throws a SecurityException without
        // permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            // starts the location updates
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches the code passed to requestPermissions in onCreate.
            case 1234: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        //Request location updates:
                        if (googleApiClient == null) {
                            // Built only when absent, so an existing client from onMapReady is not
                            // replaced.
                            buildGoogleApiClient();
                        }
                        // If the map is not ready yet, onMapReady does this setup itself, since
                        // permission is now granted.
                        if (googleMap != null) {
                            googleMap.setMyLocationEnabled(true);
                            googleMap.setOnMyLocationButtonClickListener(this);
                            googleMap.setOnMyLocationClickListener(this);
                            googleMap.setOnMapLongClickListener(this);
                        }
                    }

                }
                return;
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates are removed only while the client is connected, and the client is then
        // disconnected either way.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        googleApiClient, this);
            }
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
