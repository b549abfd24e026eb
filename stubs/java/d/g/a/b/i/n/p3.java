package d.g.a.b.i.n;

import android.os.RemoteException;

/**
 * Stand-in for Play services vision's native detector interface (internal, not served): a() frees
 * the native detector.
 */
public interface p3 {
    void a() throws RemoteException;
}
