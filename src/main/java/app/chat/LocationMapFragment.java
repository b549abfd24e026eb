package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.calvivex.app.R;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import app.service.LocationTracker;
import app.service.SessionManager;

/**
 * The location map: centred on the device (LocationTaskListener2: a fresh fix, else the stored
 * position, else GPS tracking), with the my-location button (GpsToggleListener, menu item 3 the
 * location toggle) and the map-style picker (MapStyleClickListener).
 */
public class LocationMapFragment extends Fragment implements OnMapReadyCallback {
    public Context context;
    public Menu menu;
    public LocationManager locationManager;
    public boolean locationEnabled = true;
    public Dialog gpsDialog;
    public GoogleMap map;
    public int selectedMapStyle;
    public String[] mapStyleOptions;
    public LocationTracker locationTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationTracker = new LocationTracker(context);
        mapStyleOptions = new String[]{getString(R.string.satellite), getString(R.string.dynamicfloorplans), getString(R.string.staticfloorplans)};
        gpsDialog = new AlertDialog.Builder(context).setTitle(R.string.gps_setting).setMessage(R.string.gps_enable)
                .setPositiveButton(R.string.settings, (dialog, which) -> startActivity(new android.content.Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.cancel, null).create();
        View view = inflater.inflate(R.layout.map_feed, container, false);
        Toolbar toolbar = view.findViewById(R.id.map_toolbar);
        toolbar.inflateMenu(R.menu.location_map);
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        menu = toolbar.getMenu();
        view.findViewById(R.id.map_style_button).setOnClickListener(new MapStyleClickListener(this));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_feed)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMyLocationButtonClickListener(new GpsToggleListener(this));
        try {
            map.setMyLocationEnabled(true);
            LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnCompleteListener(new LocationTaskListener2(this));
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /** Follows the device with GPS updates. */
    public void startLocationTracking() {
        locationTracker.startTracking();
        SessionManager.getInstance(context).setTracking(locationTracker.isTracking);
    }

    public void moveToLocation(LatLng position) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
    }
}
