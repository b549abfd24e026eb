package d.g.a.b.k;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for the Play services maps library's internal wrapper (not public API under this name)
 * that hands the map's info-window click call to the app's listener j, through the stub it extends.
 */
public final class o extends d.g.a.b.k.h.f_2 {
    public final GoogleMap.OnInfoWindowClickListener j;

    public o(GoogleMap.OnInfoWindowClickListener j) {
        this.j = j;
    }
}
