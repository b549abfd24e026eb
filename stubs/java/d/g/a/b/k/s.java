package d.g.a.b.k;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for the Play services maps library's internal wrapper (not public API under this name)
 * that hands the map's camera move started call to the app's listener j, through the stub it extends.
 */
public final class s extends d.g.a.b.k.h.e0 {
    public final GoogleMap.OnCameraMoveStartedListener j;

    public s(GoogleMap.OnCameraMoveStartedListener j) {
        this.j = j;
    }
}
