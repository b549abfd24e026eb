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
        com.google.android.gms.maps.internal.IGoogleMapDelegate googleMapDelegate = null;
        if (binder != null) {
            // A binder from the same process yields its local object directly. The served maps
            // library keeps its proxy for a remote delegate to itself, so only a local one is had.
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IGoogleMapDelegate");
            googleMapDelegate = (com.google.android.gms.maps.internal.IGoogleMapDelegate) queryLocalInterface;
        }
        ((d.g.a.b.k.l_2) this).j.onMapReady(new com.google.android.gms.maps.GoogleMap(googleMapDelegate));
        out.writeNoException();
        return true;
    }
}
