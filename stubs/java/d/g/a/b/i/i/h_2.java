package d.g.a.b.i.i;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the Play services maps library's internal marker delegate stub (not public API under
 * this name): A0 gives the marker delegate a binder stands for, local or through a proxy.
 */
public final class h_2 {
    public static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IMarkerDelegate";

    private h_2() {
    }

    public static i_2 A0(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof i_2 ? (i_2) local : new Proxy(binder);
    }

    /** A marker delegate in another process: getId is call 2, showInfoWindow call 11. */
    static final class Proxy extends a_2 implements i_2 {
        Proxy(IBinder binder) {
            super(binder, DESCRIPTOR);
        }

        @Override
        public String h() throws RemoteException {
            Parcel reply = s0(2, A0());
            String id = reply.readString();
            reply.recycle();
            return id;
        }

        @Override
        public void o() throws RemoteException {
            B0(11, A0());
        }
    }
}
