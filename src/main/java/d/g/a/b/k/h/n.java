/*
 * Stub for my-location button clicks; on transaction 1 it asks the listener of its d.g.a.b.k.q
 * subclass and writes its boolean answer back as an int.
 */
package d.g.a.b.k.h;

import android.os.Parcel;

public abstract class n extends d.g.a.b.i.i.b_2 implements o {
    public n() {
        super("com.google.android.gms.maps.internal.IOnMyLocationButtonClickListener");
    }

    @Override
    public final boolean s0(int i, Parcel in, Parcel out, int i2) {
        if (i != 1) {
            return false;
        }
        // The answer becomes 1 for true and 0 for false, written after the no-exception marker in
        // the order the caller reads the reply.
        int result = ((d.g.a.b.k.q) this).j.onMyLocationButtonClick() ? 1 : 0;
        out.writeNoException();
        int ignored = d.g.a.b.i.i.c_2.a;
        out.writeInt(result);
        return true;
    }
}
