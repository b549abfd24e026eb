/*
 * Client proxy for a remote projection delegate. j0 sends transaction 3 with no arguments, reads a
 * VisibleRegion parcelable from the reply, and recycles the reply once parsing is done.
 */
package d.g.a.b.k.h;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class s extends d.g.a.b.i.i.a_2 implements d_2 {
    public s(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IProjectionDelegate");
    }

    @Override
    public final com.google.android.gms.maps.model.VisibleRegion j0() throws RemoteException {
        Parcel obtain = s0(3, A0());
        com.google.android.gms.maps.model.VisibleRegion region = d.g.a.b.i.i.c_2.a(obtain, com.google.android.gms.maps.model.VisibleRegion.CREATOR);
        obtain.recycle();
        return region;
    }
}
