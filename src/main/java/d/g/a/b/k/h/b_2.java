/*
 * Binder contract for a map delegate that hands out a UI-settings delegate (e_2) and a projection
 * delegate (d_2), adds markers, clears the map and registers listener stubs of the types defined
 * alongside it.
 */
package d.g.a.b.k.h;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote map delegate. Every call crosses a process boundary and may throw RemoteException, which
 * c0 rethrows as an unchecked com.google.android.gms.maps.model.RuntimeRemoteException.
 */
public interface b_2 extends IInterface {
    boolean A(boolean enabled) throws RemoteException;

    e_2 C() throws RemoteException;

    /**
     * Listener setters take the marker interfaces whose stubs receive the callbacks: o for n, m_2
     * for l_2, r for q, d0 for c0, f0 for e0, g_2 for f_2 and i_2 for h_2.
     */
    void I(o listener) throws RemoteException;

    void J(m_2 listener) throws RemoteException;

    d_2 Q() throws RemoteException;

    void S(r listener) throws RemoteException;

    void U(a0 listener) throws RemoteException;

    void W(d0 listener) throws RemoteException;

    void X(com.google.android.gms.dynamic.IObjectWrapper wrapper) throws RemoteException;

    void c0(i_2 listener) throws RemoteException;

    void clear() throws RemoteException;

    void d0(f0 listener) throws RemoteException;

    void i0(boolean enabled) throws RemoteException;

    void n(int value) throws RemoteException;

    /**
     * Returns the new marker's delegate, the same type that the marker and info-window click stubs
     * rebuild from their incoming binder.
     */
    d.g.a.b.i.i.i_2 r0(com.google.android.gms.maps.model.MarkerOptions options) throws RemoteException;

    void v0(boolean enabled) throws RemoteException;

    void x(g_2 listener) throws RemoteException;
}
