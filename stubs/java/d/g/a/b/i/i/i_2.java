package d.g.a.b.i.i;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play services maps library's internal marker delegate (not public API under this
 * name), with the two calls the stubs under d/g/a/b/k/h make: h() gives the marker's id, o() shows
 * its info window.
 */
public interface i_2 extends IInterface {
    String h() throws RemoteException;

    void o() throws RemoteException;
}
