package d.g.a.b.k;

import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Stand-in for the Play services maps library's internal wrapper (not public API under this name)
 * that hands the map's map ready call to the app's listener j, through the stub it extends.
 */
public final class l_2 extends d.g.a.b.k.h.j_2 {
    public final OnMapReadyCallback j;

    public l_2(OnMapReadyCallback j) {
        this.j = j;
    }
}
