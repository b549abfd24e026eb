package d.g.a.b.k;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for the Play services maps library's internal wrapper (not public API under this name)
 * that hands the map's marker click call to the app's listener j, through the stub it extends.
 */
public final class j_2 extends d.g.a.b.k.h.l_2 {
    public final GoogleMap.OnMarkerClickListener j;

    public j_2(GoogleMap.OnMarkerClickListener j) {
        this.j = j;
    }
}
