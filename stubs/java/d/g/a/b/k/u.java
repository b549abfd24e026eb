package d.g.a.b.k;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for the Play services maps library's internal wrapper (not public API under this name)
 * that hands the map's map long click call to the app's listener j, through the stub it extends.
 */
public final class u extends d.g.a.b.k.h.h_2 {
    public final GoogleMap.OnMapLongClickListener j;

    public u(GoogleMap.OnMapLongClickListener j) {
        this.j = j;
    }
}
