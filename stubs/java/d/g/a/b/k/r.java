package d.g.a.b.k;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for the Play services maps library's internal wrapper (not public API under this name)
 * that hands the map's my-location click call to the app's listener j, through the stub it extends.
 */
public final class r extends d.g.a.b.k.h.q {
    public final GoogleMap.OnMyLocationClickListener j;

    public r(GoogleMap.OnMyLocationClickListener j) {
        this.j = j;
    }
}
