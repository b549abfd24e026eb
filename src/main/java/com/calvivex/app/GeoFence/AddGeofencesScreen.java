/*
 * Lets the user pick a place on a Google map and saves it to the server as a location filter,
 * either creating a new one or updating the one whose uuid came in the launching intent.
 * onMapReady builds the Play services client and checks or requests location permissions, then
 * fetchCurrentLocation either shows the place passed in the intent or centres on the last known
 * position and reverse-geocodes it through GeocodeTask. Long-pressing the map moves the single
 * marker and geocodes that point instead. GeocodeTask fills the coordinates, locationLevel and a
 * comma-joined name shared with the two stepper buttons, which shorten or restore the shown label,
 * and Save sends label and coordinates through CreateGeofenceTask or UpdateGeofenceTask, which end
 * the screen with RESULT_OK.
 */
package com.calvivex.app.GeoFence;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.calvivex.app.R;

import app.media.util.MediaUtils;
import app.core.base.listener.CancelListener;
import app.core.base.listener.OpenSettingsListener;
import app.service.LocationTracker;
import app.service.NetworkClient;
import app.service.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

public class AddGeofencesScreen extends AppCompatActivity
        implements GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener,
        OnMapReadyCallback,
        GoogleMap.OnMapLongClickListener,
        GoogleApiClient.ConnectionCallbacks,
        LocationListener
{

    public AddGeofencesScreen activity;
    public Button stepperUpButton,stepperDownButton;
    public TextView actionBarNext,locationText;
    public ImageView actionBarBack;
    /**
     * geoFenceName holds the full comma-joined place name and is only replaced by geocoding or the
     * intent, while currentName is the working copy the stepper buttons cut down from the front.
     * geoFenceUuid decides create versus update when saving: an empty string means create.
     */
    public String userUuid,currentName,geoFenceUuid,geoFenceName;

    public static final int DEFAULT_FLAG = 0;

    public LocationRequest locationRequest;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1234;
    public LocationTracker statusChecker;

    public GoogleMap googleMap;
    public Marker marker = null;
    public GoogleApiClient apiClient;
    public FusedLocationProviderClient locationClient;
    /**
     * Set once a fine-location grant or a first location fix is seen, and fetchCurrentLocation
     * asks for the last location only while it is true.
     */
    public Boolean locationAvailable = false;
    public android.app.AlertDialog gpsDialog;

    /**
     * Coordinates of the marker, written by the long-press handler or fetchCurrentLocation and
     * read by all three background tasks when they build their requests.
     */
    public double latitude,longitude;

    public String country,state,city,zipCode;
    /**
     * locationLevel is how specific the geocoded name is: 0 with a zip code, 1 with a city, 2 with
     * a state, 3 with only a country. commaCount is how many commas the stepper can still strip
     * before it wraps back to the full name.
     */
    public int locationLevel = 0,commaCount;

    public HashMap<String, String> requestParams;

    /**
     * Starts with an empty uuid so the create/update check has a value, though onCreate overwrites
     * it from the intent extra.
     */
    public AddGeofencesScreen() {
        geoFenceUuid = "";
        geoFenceName = null;
        commaCount = 0;
    }

    /*
     * Init the app after creation, but before it is visible to users
     * We set the content layout here, and initialise the Maps object
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_geofences_screen);

        activity = this;
        locationText = (TextView)findViewById(R.id.location);
        actionBarNext = (TextView) findViewById(R.id.action_bar_next);
        actionBarBack = (ImageView) findViewById(R.id.action_bar_back);
        stepperUpButton = (Button)findViewById(R.id.stepper_up);
        stepperDownButton = (Button)findViewById(R.id.stepper_down);

        // The launching intent must carry extras, since getExtras() is used directly here and
        // again in fetchCurrentLocation.
        geoFenceUuid = this.getIntent().getExtras().getString("geoFence_uuid");
        String user_name = SessionManager.getInstance(activity).getUsername();
        String password = SessionManager.getInstance(activity).getPassword();

        //Save user id for future use
        this.userUuid = SessionManager.getInstance(activity).getUserUuid();
        String userCredentials = user_name + ":" + password;
        String base64EncodedCredentials = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);

        actionBarNext.setVisibility(View.VISIBLE);

        actionBarNext.setText(getString(R.string.save));

        statusChecker = new LocationTracker(getApplicationContext());

        LocationManager locationManager = (LocationManager) this.getApplicationContext().getSystemService(LOCATION_SERVICE);

        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapInGeofences);
        // The map arrives later through onMapReady, which starts all location work, so googleMap
        // stays null until then.
        mapFragment.getMapAsync(this);

        actionBarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {
                Intent intent= new Intent();

                // Back ends the screen with RESULT_CANCELED and an empty intent, so the caller can
                // tell it apart from a save, which returns RESULT_OK.
                activity.setResult(RESULT_CANCELED, intent);
                activity.finish();

            }

        });

        //Handle next functionality

        actionBarNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {

                final ConnectivityManager conMgr = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);

                if(MediaUtils.isNetworkConnected(conMgr) == true)
                {
                    // Saving needs a non-empty label, and the label set by geocoding or the
                    // stepper is exactly what the tasks send as the name.
                    if(!locationText.getText().toString().isEmpty()) {

                        requestParams = new HashMap<String, String>();

                        requestParams.put("uuid", SessionManager.getInstance(activity).getUserUuid());
                        requestParams.put("name", locationText.getText().toString());
                        requestParams.put("type","location");
                        requestParams.put("latitude", "" + latitude);
                        requestParams.put("longitude", "" + longitude);
                        requestParams.put("locationLevel", "" + locationLevel);

                        // An empty uuid from the intent means a new filter is POSTed; any other
                        // value PUTs to that filter's address.
                        if(geoFenceUuid.equals("")) {

                            new CreateGeofenceTask().execute();
                        }
                        else {
                            new UpdateGeofenceTask().execute();
                        }
                    }
                    else {

                        Toast.makeText(activity, getResources().getString(R.string.select_any_location), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    final AlertDialog alertDialog = MediaUtils.createMessageDialog(getString(R.string.no_internet_access), activity);
                    alertDialog.show();

                }
            }

        });

        //Handle stepper down

        stepperDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {

                // currentName stays null until the first geocode or intent place is shown, so the
                // stepper does nothing before then.
                if(currentName != null) {

                    // Drops the leading part up to the first comma. For "a,b,c" with commaCount 2,
                    // one press gives "b,c" and count 1, the next gives "c" and count 0, and a
                    // third press takes the branch below.
                    if (commaCount > 0) {

                        int index = currentName.indexOf(",");

                        currentName = currentName.substring(index + 1).trim();

                        locationText.setText(currentName);

                        commaCount--;
                    }

                    else if(commaCount == 0){

                        // Wraps back to the full name and recounts its commas. commaCount is 0
                        // here, so counting up from it gives the true count, for example 2 for
                        // "a,b,c".
                        currentName = geoFenceName;
                        locationText.setText(currentName);

                        char[] charArray = currentName.toCharArray();

                        for (char anObjArr : charArray) {

                            if(anObjArr == ',' ) {
                                commaCount++;
                            }

                        }
                    }
                }
            }

        });

        //Handle stepper up

        stepperUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {

                if(currentName != null) {

                    // Shows only the text after the commaCount-th comma of currentName, without
                    // changing currentName. For "a,b,c" with count 2 the loop stops at the comma
                    // at index 3, so "c" shows and count becomes 1; the next press stops at index
                    // 1 and shows "b,c" with count 0.
                    if (commaCount > 0) {

                        //Preserve the original count to be used later

                        int count = commaCount;
                        int searchIndex = 0, lastIndex = 0;


                        // Each pass finds the next comma after the previous one and spends one
                        // count, so the loop ends on the commaCount-th comma; the -1 check stops
                        // it if fewer commas exist.
                        while (commaCount > 0 && searchIndex != -1) {

                            searchIndex = currentName.indexOf(',', lastIndex);

                            commaCount--;
                            lastIndex = searchIndex + 1;

                        }

                        // Skips past the comma found last so the shown text starts after it; trim
                        // removes the space that a ", " join would leave.
                        lastIndex = searchIndex + 1;

                        // Only the shown text changes; currentName keeps the full name
                        locationText.setText(currentName.substring(lastIndex).trim());

                        //Restore the value of commaCount from the saved value for future use.

                        commaCount = count - 1;
                    }

                    else if(commaCount == 0){

                        currentName = geoFenceName;
                        locationText.setText(currentName);

                        char[] charArray = currentName.toCharArray();

                        for (char anObjArr : charArray) {

                            if(anObjArr == ',' ) {
                                commaCount++;
                            }

                        }
                    }
                }
            }

        });
    }

    /*
     * The activity has been destroyed,
     * clean up references to the GoogleAPIClient
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Location updates are removed only while the client is connected, then the client is
        // always disconnected so no callbacks reach this activity after destruction.
        if(apiClient != null) {
            if(apiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }

        // Closes a loading dialog that a create or update task may still have open when the screen
        // goes away.
        MediaUtils.dismissLoading();
    }

    /*
     * The user has accepted (or denied) our permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case LOCATION_PERMISSION_REQUEST_CODE:
            {
                // An empty result array, as Android can deliver when the request is interrupted,
                // leaves everything unchanged.
                if(grantResults.length > 0)
                {
                    boolean fineLocationAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean coarseLocationAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    // Both fine and coarse location must be granted; anything less only shows a
                    // toast and leaves the map without the my-location layer.
                    if(fineLocationAccepted && coarseLocationAccepted)
                    {
                        // Build the Play services client for use by the Fused Location Provider.
                        if(apiClient == null)
                            buildGoogleApiClient();

                        locationAvailable = true;

                        // Android lint expects this explicit check before setMyLocationEnabled,
                        // which throws a SecurityException without a location grant.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        {
                            googleMap.setMyLocationEnabled(true);
                            googleMap.setOnMyLocationButtonClickListener(this);
                            googleMap.setOnMyLocationClickListener(this);
                            googleMap.setOnMapLongClickListener(this);
                            fetchCurrentLocation();
                        }
                    }
                    else
                        Toast.makeText(getApplicationContext(), "Permission Denied", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /*
     * The map is ready: configure it, then fetch the location
     * or ask for the location permissions first.
     */
    @Override
    public void onMapReady(GoogleMap map)
    {
        googleMap = map;

        // Build the Play services client for use by the Fused Location Provider.
        buildGoogleApiClient();

        // Hybrid imagery with traffic and zoom buttons is the fixed map style for picking a place.
        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.setTrafficEnabled(true);

        int fineLocation = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

        // Only the fine grant sets locationAvailable here, while enabling the my-location layer
        // below needs both grants.
        if (fineLocation == PackageManager.PERMISSION_GRANTED) {
            locationAvailable = true;
        }

        if (fineLocation == PackageManager.PERMISSION_GRANTED && coarseLocation == PackageManager.PERMISSION_GRANTED)
        {
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationButtonClickListener(this);
            googleMap.setOnMyLocationClickListener(this);
            googleMap.setOnMapLongClickListener(this);
            fetchCurrentLocation();
        }
        else
        {
            // The answer comes back in onRequestPermissionsResult under this request code, which
            // repeats the setup below when both are granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A fresh tracker is made on each resume so its gpsReady flag reflects settings changed
        // while away, for example after the GPS dialog sent the user to settings.
        statusChecker = new LocationTracker(getApplicationContext());
        if (statusChecker.gpsReady) {
            fetchCurrentLocation();
        }
    }

    @Override
    public void onMapLongClick(LatLng point)
    { final ConnectivityManager conMgr = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
        if(MediaUtils.isNetworkConnected(conMgr) == true) {
            // Only one marker is kept, so the previous one is removed before the new one is added.
            if (marker != null) {
                marker.remove();
            }

            // Creating an instance of MarkerOptions to set position
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_report_map);

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(point);
            markerOptions.icon(icon);

            marker = googleMap.addMarker(markerOptions);

            // The coordinates are updated before the geocode starts, so the task queries the new
            // point and a later save sends it.
            latitude = point.latitude;
            longitude = point.longitude;

            GeocodeTask gc = new GeocodeTask();
            gc.execute();
        }
        else {
            final AlertDialog alertDialog = MediaUtils.createMessageDialog(getString(R.string.no_internet_access), activity);
            alertDialog.show();

        }
    }


    /*
     * Creates the apps interaction with the Fused Location Provider.
     * Also requests connection, which results in a callback to onConnected()
     */
    public synchronized void buildGoogleApiClient()
    {
        // Only connection callbacks are registered, so onConnected fires after connect() succeeds
        // and no failure listener is attached.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);

        builder.addConnectionCallbacks(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
        apiClient.connect();
    }


    @Override
    public boolean onMyLocationButtonClick()
    {
        // Returning false lets the map run its default behaviour of moving the camera to the
        // user's location.
        return false;
    }

    @Override
    public void onMyLocationClick(Location location)
    {

    }

    /*
     * Initialise the map once we have the devices location,
     * set a zoom level and a marker on the users location
     */
    public final void fetchCurrentLocation()
    {
        // When the tracker does not report ready, no location is requested; a dialog instead
        // offers to open settings or cancel, and onResume tries again.
        if(statusChecker.gpsReady == true) {
            // The last known location is read through the fused provider client, separate from the
            // update stream started in onConnected.
            locationClient = LocationServices.getFusedLocationProviderClient(this);

            try {
                if (locationAvailable) {
                    locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            if(task.isSuccessful()) {
                                Location location = task.getResult();
                                // A null last location makes the method call itself again,
                                // repeating the request until the provider has a fix; a failed
                                // task only shows a toast.
                                if(location != null) {
                                    LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

                                    // Both intent coordinates present means an existing filter is
                                    // being edited, so its saved point and name are shown and no
                                    // geocode runs; the current location found above goes unused
                                    // on this path.
                                    if ((getIntent().getExtras().getString("geoFence_latitude") != null) && (getIntent().getExtras().getString("geoFence_longitude")) != null) {
                                        LatLng latLng = new LatLng(Double.parseDouble(getIntent().getExtras().getString("geoFence_latitude")), Double.parseDouble(getIntent().getExtras().getString("geoFence_longitude")));
                                        latitude = latLng.latitude;
                                        longitude = latLng.longitude;
                                        // Zoom 18 with zero tilt and bearing gives a close,
                                        // straight-down view of the point.
                                        CameraPosition position = new CameraPosition(latLng, 18.0f, 0.0f, 0.0f);

                                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));

                                        if (marker != null) {
                                            marker.remove();
                                        }

                                        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_report_map);
                                        MarkerOptions markerOptions = new MarkerOptions();
                                        markerOptions.position(latLng);
                                        markerOptions.icon(icon);

                                        marker = googleMap.addMarker(markerOptions);

                                        // The name from the intent becomes the stepper's full
                                        // name, and its comma count is rebuilt from zero so the
                                        // stepper starts at the full label.
                                        geoFenceName = getIntent().getExtras().getString("geoFence_name");

                                        currentName = geoFenceName;
                                        locationText.setText(currentName);


                                        char[] charArray = currentName.toCharArray();

                                        commaCount = 0;
                                        for (char anObjArr : charArray) {
                                            if(anObjArr == ',') {
                                                commaCount++;
                                            }
                                        }
                                    } else {
                                        // Without intent coordinates, the camera and marker go to
                                        // the device's last location, and that point is geocoded
                                        // to fill the label.
                                        CameraPosition position = new CameraPosition(currentLocation, 18.0f, 0.0f, 0.0f);

                                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                                        latitude = currentLocation.latitude;
                                        longitude = currentLocation.longitude;

                                        if (marker != null) {
                                            marker.remove();
                                        }

                                        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_report_map);

                                        MarkerOptions markerOptions = new MarkerOptions();
                                        markerOptions.position(new LatLng(latitude,longitude));
                                        markerOptions.icon(icon);


                                        marker = googleMap.addMarker(markerOptions);


                                        GeocodeTask gc = new GeocodeTask();
                                        gc.execute();
                                    }
                                }
                                else
                                    fetchCurrentLocation();
                            }
                            else
                                Toast.makeText(AddGeofencesScreen.this, "unable to get current location", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            catch(SecurityException exception) { }
        }

        else
        {
            try
            {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setMessage(getResources().getString(R.string.gps_enable));
                builder1.setTitle(getResources().getString(R.string.gps_setting));
                builder1.setPositiveButton(getResources().getString(R.string.settings),new OpenSettingsListener(this));
                builder1.setNegativeButton(getResources().getString(R.string.cancel),new CancelListener(this));
                gpsDialog = builder1.create();
                gpsDialog.show();

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Joins the non-null parts with the separator, so missing geocode parts leave no stray
     * separators: joinParts(", ", null, "B", "C") gives "B, C", and all-null parts give an empty
     * string.
     */
    private static String joinParts(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part == null) continue;
            if (builder.length() > 0) builder.append(separator);
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Reverse-geocodes the current latitude and longitude through the server's geocode endpoint
     * with the session's credentials, then on the UI thread sets the label, locationLevel,
     * geoFenceName, currentName and commaCount.
     */
    public class GeocodeTask extends AsyncTask<String, String, Object> {

        public String response = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(String... params) {
            SessionManager session = SessionManager.getInstance(getApplicationContext());
            String user_name = session.getUsername();
            String password = session.getPassword();

            NetworkClient client = new NetworkClient();
            // The coordinates are read when the background work runs, not when the task is
            // created.
            String requestUrl = MediaUtils.getApiBaseUrl(getApplicationContext()) + "/geocode?" + "latitude=" + latitude + "&longitude=" + longitude;

            response = client.getRequest(requestUrl, user_name, password);

            return response;
        }


        @Override
        public void onPostExecute(Object httpResponse) {
            String result = (String) httpResponse;
            // A null response leaves the label and level as they were; a body that fails to parse
            // only prints a stack trace.
            if (result != null) {
                JSONObject jsonObj1;
                try {
                    // The body must contain message, httpCode and a detail object. A part of the
                    // place (country, state, city, zipcode) the server leaves out stays null.
                    jsonObj1 = new JSONObject(response);
                    String message = jsonObj1.getString("message");

                    int httpCode = jsonObj1.getInt("httpCode");

                    JSONObject detail = jsonObj1.getJSONObject("detail");

                    country = detail.optString("country", null);
                    state = detail.optString("state", null);
                    city = detail.optString("city", null);
                    zipCode = detail.optString("zipcode", null);


                    // The most specific part present sets the level. With no zip code but city
                    // "X", state "Y" and country "Z", the level is 1.
                    if (zipCode != null) {
                        locationLevel = 0;

                    } else if (city != null) {

                        locationLevel = 1;
                    } else if (state != null) {

                        locationLevel = 2;
                    } else if (country != null) {

                        locationLevel = 3;
                    } else {
                        locationLevel = -1;
                    }
                    // Cleared first so every branch below sets a fresh full name for the stepper.
                    geoFenceName = null;

                    // The label joins parts with ", ". geoFenceName joins the same parts with a bare
                    // comma for the stepper.
                    if (locationLevel == 0) {
                        // For the example with level 1, the next branch shows "X, Y, Z" while
                        // geoFenceName becomes "X,Y,Z", which gives a commaCount of 2.
                        locationText.setText(joinParts(", ", zipCode, city, state, country));
                        geoFenceName = joinParts(",", zipCode, city, state, country);
                    } else if (locationLevel == 1) {
                        locationText.setText(joinParts(", ", city, state, country));
                        geoFenceName = joinParts(",", city, state, country);
                    } else if (locationLevel == 2) {
                        locationText.setText(joinParts(", ", state, country));
                        geoFenceName = joinParts(",", state, country);
                    } else if (locationLevel == 3) {
                        locationText.setText(country);
                        geoFenceName = country;
                    } else {

                        locationText.setText(getString(R.string.unknown_location));
                        // No part at all shows the unknown-location string, and the level is saved
                        // as 0 rather than -1.
                        locationLevel = 0;
                        geoFenceName = getString(R.string.unknown_location);
                    }

                    // The stepper restarts from the full name; commaCount is reset to zero before
                    // counting so an earlier count cannot carry over.
                    currentName = geoFenceName;
                    char[] charArray = currentName.toCharArray();

                    commaCount = 0;
                    for (char anObjArr : charArray) {

                        if(anObjArr == ',' ) {
                            commaCount++;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }

    }

    /**
     * POSTs the picked place as a new filter and, on a JSON reply, returns RESULT_OK to the caller
     * with the extra "result" set to "1".
     */
    public class CreateGeofenceTask extends AsyncTask<Void, Void, Object> {

        public String response = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The loading dialog opens before the request and is dismissed in onPostExecute on
            // every outcome, or in onDestroy if the screen closes first.
            MediaUtils.showLoadingDialog(activity);
        }

        @Override
        public Object doInBackground(Void... params) {
            SessionManager session = SessionManager.getInstance(getApplicationContext());
            String user_name = session.getUsername();
            String password = session.getPassword();

            String locationLatitude = String.valueOf(latitude);
            String locationLongitude = String.valueOf(longitude);
            // The name sent is the label as currently shown, so a name shortened with the stepper
            // is saved in that shortened form, while locationLevel keeps the value geocoding gave
            // it.
            String locationLong = locationText.getText().toString();
            String locLevel = String.valueOf(locationLevel);

            ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("uuid", userUuid));
            nameValuePairs.add(new BasicNameValuePair("name", locationLong));
            nameValuePairs.add(new BasicNameValuePair("type", "location"));
            nameValuePairs.add(new BasicNameValuePair("latitude", locationLatitude));
            nameValuePairs.add(new BasicNameValuePair("longitude", locationLongitude));
            nameValuePairs.add(new BasicNameValuePair("locationLevel", locLevel));

            NetworkClient client = new NetworkClient();
            // Creating posts to the collection address; UpdateGeofenceTask puts to the same path
            // with the filter uuid appended.
            String requestUrl = MediaUtils.getApiBaseUrl(getApplicationContext()) + "/notification/filter";

            response = client.postFormRequest(requestUrl, user_name, password, nameValuePairs);

            return response;
        }


        @Override
        public void onPostExecute(Object httpResponse) {
            String result = (String) httpResponse;
            runOnUiThread(new Runnable() {
                public void run() {
                    MediaUtils.dismissLoading();
                }

            });

            if (result != null) {

                JSONObject jsonObj1;
                try {

                    // The reply only has to parse as a JSON object; its contents are not checked
                    // before the screen finishes.
                    jsonObj1 = new JSONObject(response);

                    Intent intent = new Intent();
                    intent.putExtra("result", "1");

                    setResult(RESULT_OK, intent);
                    finish();


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            else {

                runOnUiThread(new Runnable() {
                    public void run() {
                        MediaUtils.dismissLoading();
                    }

                });
                // A null response, which is what this code treats as a failed request, keeps the
                // screen open with a toast so the user can retry.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();

            }
        }

    }

    /**
     * Same form as CreateGeofenceTask, but sent with PUT to the address of the filter named by
     * geoFenceUuid, and it finishes with the same RESULT_OK result.
     */
    public class UpdateGeofenceTask extends AsyncTask<Void, Void, Object> {

        public String response = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            MediaUtils.showLoadingDialog(activity);
        }

        @Override
        public Object doInBackground(Void... params) {
            SessionManager session = SessionManager.getInstance(getApplicationContext());
            String user_name = session.getUsername();
            String password = session.getPassword();

            String locationLatitude = String.valueOf(latitude);
            String locationLongitude = String.valueOf(longitude);
            String locationLong = locationText.getText().toString();
            String locLevel = String.valueOf(locationLevel);

            ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("uuid", userUuid));
            nameValuePairs.add(new BasicNameValuePair("name", locationLong));
            nameValuePairs.add(new BasicNameValuePair("type", "location"));
            nameValuePairs.add(new BasicNameValuePair("latitude", locationLatitude));
            nameValuePairs.add(new BasicNameValuePair("longitude", locationLongitude));
            nameValuePairs.add(new BasicNameValuePair("locationLevel", locLevel));

            NetworkClient client = new NetworkClient();
            String requestUrl = MediaUtils.getApiBaseUrl(getApplicationContext()) + "/notification/filter/" + geoFenceUuid;

            response = client.putFormRequest(requestUrl, user_name, password, nameValuePairs);

            return response;
        }


        @Override
        public void onPostExecute(Object httpResponse) {
            String result = (String) httpResponse;
            runOnUiThread(new Runnable() {
                public void run() {
                    MediaUtils.dismissLoading();
                }

            });

            if (result != null) {

                JSONObject jsonObj1;
                try {

                    jsonObj1 = new JSONObject(response);

                    Intent intent = new Intent();
                    intent.putExtra("result", "1");

                    setResult(RESULT_OK, intent);
                    finish();


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            else {
                // On a null response only a toast is shown; the dialog was already dismissed at
                // the top of onPostExecute.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_process_your_request), Toast.LENGTH_LONG).show();

            }
        }

    }

    @Override
    public void onConnected(Bundle bundle) {

        // Asks for a fix every 2000 ms, but onLocationChanged removes the updates after the first
        // call, so in practice one fix is used.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(2000L);

        // Updates are requested only when coarse location is granted; without it, the permission
        // callback drives the first fetch instead.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {

        // The first non-null fix seen while no location was available marks it available and
        // fetches the last location to place the camera and marker.
        if(location != null && !locationAvailable) {
            locationAvailable = true;

            fetchCurrentLocation();
        }

        //Stop the updates after the Map has loaded/updated first time

        if(apiClient != null)
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }
}
