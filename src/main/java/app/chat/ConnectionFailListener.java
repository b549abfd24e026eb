/*
 * Passes an info-window click to PermissionFragment.deliver with the clicked marker. deliver wraps
 * the marker in a MarkerBinder, so the receiving side can read its id and show its window; no int
 * argument is sent.
 */
package app.chat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * The incident map's info-window click: opens the report, asks the user for a GoLive stream, or
 * opens the camera, by the marker. Its body is in the maps stub f_2, which runs it.
 */
public final class ConnectionFailListener implements GoogleMap.OnInfoWindowClickListener {
    public final PermissionFragment fragment;

    public ConnectionFailListener(PermissionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        PermissionFragment.deliver(new d.g.a.b.k.o(this), marker, null);
    }
}
