package d.g.a.b.k.h;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class j_2 extends d.g.a.b.i.i.b_2 implements k_2 {
    public j_2() {
        super("com.google.android.gms.maps.internal.IOnMapReadyCallback");
    }

    @Override
    public final boolean s0(int i, Parcel in, Parcel out, int i2) {
        if (i != 1) {
            return false;
        }
        IBinder binder = in.readStrongBinder();
        b_2 googleMapDelegate = null;
        if (binder != null) {
            // A binder from the same process yields its local object directly; otherwise y wraps
            // the remote binder.
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IGoogleMapDelegate");
            googleMapDelegate = queryLocalInterface instanceof b_2 ? (b_2) queryLocalInterface : new y(binder);
        }
        ((d.g.a.b.k.l_2) this).j.n(new d.g.a.b.k.b_2(googleMapDelegate));
        out.writeNoException();
        return true;
    }
}
