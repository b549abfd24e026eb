package d.g.a.b.k;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for the Play services maps library's internal wrapper (not public API under this name)
 * that hands the map's camera idle call to the app's listener j, through the stub it extends.
 */
public final class t extends d.g.a.b.k.h.c0 {
    public final GoogleMap.OnCameraIdleListener j;

    public t(GoogleMap.OnCameraIdleListener j) {
        this.j = j;
    }
}
