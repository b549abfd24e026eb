/*
 * Stub for my-location dot clicks. Transaction 1 carries a Location, which is parsed with its
 * CREATOR and passed to the listener of the d.g.a.b.k.r subclass, and only the no-exception marker
 * is written back.
 */
package d.g.a.b.k.h;

import android.location.Location;
import android.os.Parcel;

public abstract class q extends d.g.a.b.i.i.b_2 implements r {
    public q() {
        super("com.google.android.gms.maps.internal.IOnMyLocationClickListener");
    }

    @Override
    public final boolean s0(int i, Parcel in, Parcel out, int i2) {
        if (i != 1) {
            return false;
        }
        Location location = d.g.a.b.i.i.c_2.a(in, Location.CREATOR);
        ((d.g.a.b.k.r) this).j.onMyLocationClick(location);
        out.writeNoException();
        return true;
    }
}
