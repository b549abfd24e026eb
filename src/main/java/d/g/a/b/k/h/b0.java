/*
 * Client-side proxy that forwards map-fragment setup, view creation and argument-free notices to a
 * remote IMapFragmentDelegate over binder. Each method starts from the parcel that A0 returns. It
 * writes its arguments through the c_2 helpers in the order the remote side reads them, and sends
 * the parcel under a fixed transaction code. Calls that need no answer go through B0, while f0 and
 * t0 go through s0 and read a reply parcel, which they recycle after reading.
 */
package d.g.a.b.k.h;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

public final class b0 extends d.g.a.b.i.i.a_2 implements c_2 {
    public b0(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IMapFragmentDelegate");
    }

    @Override
    public final void V() throws RemoteException {
        // Calls without arguments send the A0 parcel unchanged; only the code differs between them
        // (5 here, and 6, 7, 8, 9, 15 and 16 below), and each code must match the remote
        // interface's numbering.
        B0(5, A0());
    }

    @Override
    public final void Z(com.google.android.gms.dynamic.IObjectWrapper activity, GoogleMapOptions options, Bundle bundle) throws RemoteException {
        Parcel parcel = A0();
        // Transaction 2 carries the wrapped activity as a binder, then options and bundle as
        // parcelables; swapping the order would misalign what the remote side reads.
        d.g.a.b.i.i.c_2.c(parcel, activity);
        d.g.a.b.i.i.c_2.b(parcel, options);
        d.g.a.b.i.i.c_2.b(parcel, bundle);
        B0(2, parcel);
    }

    @Override
    public final com.google.android.gms.dynamic.IObjectWrapper f0(com.google.android.gms.dynamic.IObjectWrapper inflater, com.google.android.gms.dynamic.IObjectWrapper container, Bundle bundle) throws RemoteException {
        Parcel parcel = A0();
        d.g.a.b.i.i.c_2.c(parcel, inflater);
        d.g.a.b.i.i.c_2.c(parcel, container);
        d.g.a.b.i.i.c_2.b(parcel, bundle);
        // The created view comes back as a strong binder in the reply; it is wrapped as an
        // IObjectWrapper before the reply is recycled, since reading after recycle is not allowed.
        Parcel parcel1 = s0(4, parcel);
        com.google.android.gms.dynamic.IObjectWrapper wrapper = com.google.android.gms.dynamic.IObjectWrapper.Stub.asInterface(parcel1.readStrongBinder());
        parcel1.recycle();
        return wrapper;
    }

    @Override
    public final void g() throws RemoteException {
        B0(15, A0());
    }

    @Override
    public final void i() throws RemoteException {
        B0(16, A0());
    }

    @Override
    public final void l0() throws RemoteException {
        B0(6, A0());
    }

    @Override
    public final void m() throws RemoteException {
        B0(8, A0());
    }

    @Override
    public final void m0() throws RemoteException {
        B0(7, A0());
    }

    @Override
    public final void onLowMemory() throws RemoteException {
        B0(9, A0());
    }

    @Override
    public final void p(k_2 callback) throws RemoteException {
        Parcel parcel = A0();
        // The callback is written as a binder so the remote side can call back into it later; k_2
        // stubs such as j_2 receive that call.
        d.g.a.b.i.i.c_2.c(parcel, callback);
        B0(12, parcel);
    }

    @Override
    public final void t0(Bundle bundle) throws RemoteException {
        Parcel parcel = A0();
        d.g.a.b.i.i.c_2.b(parcel, bundle);
        Parcel parcel1 = s0(10, parcel);
        // A zero int means the remote side wrote no bundle; otherwise its contents are read into
        // the caller's bundle, so t0 fills its argument in place instead of returning one.
        if (parcel1.readInt() != 0) {
            bundle.readFromParcel(parcel1);
        }
        parcel1.recycle();
    }

    @Override
    public final void x0(Bundle bundle) throws RemoteException {
        Parcel parcel = A0();
        d.g.a.b.i.i.c_2.b(parcel, bundle);
        B0(3, parcel);
    }
}
