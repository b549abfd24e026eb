/*
 * Client proxy for the remote camera-update factory. G writes the CameraPosition as a parcelable,
 * sends transaction 7 and wraps the strong binder from the reply as an IObjectWrapper. The reply
 * is recycled only after the binder has been read from it.
 */
package d.g.a.b.k.h;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;

public final class p extends d.g.a.b.i.i.a_2 implements a_2 {
    public p(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
    }

    @Override
    public final com.google.android.gms.dynamic.IObjectWrapper G(CameraPosition position) throws RemoteException {
        Parcel parcel = A0();
        d.g.a.b.i.i.c_2.b(parcel, position);
        Parcel reply = s0(7, parcel);
        com.google.android.gms.dynamic.IObjectWrapper wrapper = com.google.android.gms.dynamic.IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }
}
