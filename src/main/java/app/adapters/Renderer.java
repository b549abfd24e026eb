/*
 * Click handler for one geofence row. At click time it reads the AttachmentInfo at the stored
 * position from the adapter's list and starts AddGeofencesScreen with four extras: the item's id,
 * filePath, mimeType and fileName as the geofence uuid, latitude, longitude and name.
 */
package app.adapters;

import android.content.Intent;
import android.view.View;

import com.calvivex.app.GeoFence.AddGeofencesScreen;

import app.model.AttachmentInfo;

/**
 * A geofence row's name: opens the geofence on the map for editing (its uuid, position and name).
 */
public final class Renderer implements View.OnClickListener {
    public final GeofenceAdapter adapter;
    public final int position;

    public Renderer(GeofenceAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The item is looked up when the click happens, so the adapter's list must still hold an
        // entry at this position.
        AttachmentInfo geofence = adapter.items.get(position);
        Intent intent = new Intent(adapter.context, AddGeofencesScreen.class);
        intent.putExtra("geoFence_uuid", geofence.id);
        intent.putExtra("geoFence_latitude", geofence.filePath);
        intent.putExtra("geoFence_longitude", geofence.mimeType);
        intent.putExtra("geoFence_name", geofence.fileName);
        adapter.context.startActivity(intent);
    }
}
