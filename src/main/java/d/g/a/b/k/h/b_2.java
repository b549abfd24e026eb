package d.g.a.b.k.h;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote map delegate. Every call crosses a process boundary and may throw RemoteException, which
 * c0 rethrows as an unchecked d.g.a.b.k.i.d_2.
 */
public interface b_2 extends IInterface {
    boolean A(boolean enabled) throws RemoteException;

    e_2 C() throws RemoteException;

    void I(o listener) throws RemoteException;

    void J(m_2 listener) throws RemoteException;

    d_2 Q() throws RemoteException;

    void S(r listener) throws RemoteException;

    void U(a0 listener) throws RemoteException;

    void W(d0 listener) throws RemoteException;

    void X(d.g.a.b.f.b_2 wrapper) throws RemoteException;

    void c0(i_2 listener) throws RemoteException;

    void clear() throws RemoteException;

    void d0(f0 listener) throws RemoteException;

    void i0(boolean enabled) throws RemoteException;

    void n(int value) throws RemoteException;

    d.g.a.b.i.i.i_2 r0(d.g.a.b.k.i.c_2 options) throws RemoteException;

    void v0(boolean enabled) throws RemoteException;

    void x(g_2 listener) throws RemoteException;
}
