package d.g.a.b.k;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for the Play services maps library's internal wrapper (not public API under this name)
 * that hands the map's my-location button call to the app's listener j, through the stub it extends.
 */
public final class q extends d.g.a.b.k.h.n {
    public final GoogleMap.OnMyLocationButtonClickListener j;

    public q(GoogleMap.OnMyLocationButtonClickListener j) {
        this.j = j;
    }
}
