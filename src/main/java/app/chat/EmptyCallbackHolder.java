package app.chat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Shared instance of this type. The incident map's marker click: its body (show the marker's info
 * window, the click handled) is in the maps stub l_2, which runs it.
 */
public final class EmptyCallbackHolder implements GoogleMap.OnMarkerClickListener {
    public static final EmptyCallbackHolder INSTANCE = new EmptyCallbackHolder();

    @Override
    public boolean onMarkerClick(Marker marker) {
        return PermissionFragment.deliver(new d.g.a.b.k.j_2(this), marker, null).readInt() != 0;
    }
}
