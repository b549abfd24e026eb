/*
 * Binder contract for a map-fragment delegate, covering setup with an activity and options (Z),
 * view creation (f0), argument-free notices, saving state into a bundle (t0) and registering a
 * map-ready callback (p); b0 implements it.
 */
package d.g.a.b.k.h;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

public interface c_2 extends IInterface {
    void V() throws RemoteException;

    void Z(com.google.android.gms.dynamic.IObjectWrapper activity, GoogleMapOptions options, Bundle bundle) throws RemoteException;

    /**
     * Inflater, container and result cross the boundary as wrapped binders rather than as view
     * objects.
     */
    com.google.android.gms.dynamic.IObjectWrapper f0(com.google.android.gms.dynamic.IObjectWrapper inflater, com.google.android.gms.dynamic.IObjectWrapper container, Bundle bundle) throws RemoteException;

    void g() throws RemoteException;

    void i() throws RemoteException;

    void l0() throws RemoteException;

    void m() throws RemoteException;

    void m0() throws RemoteException;

    void onLowMemory() throws RemoteException;

    void p(k_2 callback) throws RemoteException;

    /**
     * Fills the given bundle in place from the remote reply rather than returning a new one.
     */
    void t0(Bundle bundle) throws RemoteException;

    void x0(Bundle bundle) throws RemoteException;
}
