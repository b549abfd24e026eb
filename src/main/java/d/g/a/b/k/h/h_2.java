/*
 * Stub for map long-click callbacks. Transaction 1 carries a LatLng, which is read through c_2.a
 * with its CREATOR and passed to the listener held by the d.g.a.b.k.u subclass, and the reply
 * carries no result.
 */
package d.g.a.b.k.h;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

public abstract class h_2 extends d.g.a.b.i.i.b_2 implements i_2 {
    public h_2() {
        super("com.google.android.gms.maps.internal.IOnMapLongClickListener");
    }

    @Override
    public final boolean s0(int i, Parcel in, Parcel out, int i2) {
        if (i != 1) {
            return false;
        }
        LatLng point = d.g.a.b.i.i.c_2.a(in, LatLng.CREATOR);
        ((d.g.a.b.k.u) this).j.onMapLongClick(point);
        out.writeNoException();
        return true;
    }
}
