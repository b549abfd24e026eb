/*
 * Shows where a note was written. onCreate parses the latitude and longitude text extras into
 * position, then asks the map fragment for its map. The later onMapReady callback reads position,
 * so it must be set before getMapAsync.
 */
package com.calvivex.app.Feeds;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Where a note was written: one marker on a map; extras latitude and longitude (text).
 */
public class NoteDetailonMap extends AppCompatActivity implements OnMapReadyCallback {
    public LatLng position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_detail_map);
        // Both extras must be decimal text: "52.5" parses to 52.5. A missing extra or non-numeric
        // text throws here, before the map is requested.
        position = new LatLng(Double.parseDouble(getIntent().getStringExtra("latitude")),
                Double.parseDouble(getIntent().getStringExtra("longitude")));
        findViewById(R.id.action_bar_back).setOnClickListener(view -> finish());
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        map.addMarker(new MarkerOptions().position(position).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory
                .fromResource(R.drawable.marker_report_map)));
        // Jumps at once, without animating, to zoom 16, centred on the marker.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
    }
}
