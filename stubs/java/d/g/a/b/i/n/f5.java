package d.g.a.b.i.n;

import android.os.RemoteException;

/**
 * Stand-in for Play services vision's native-handle holder (internal, not served): b is its lock,
 * h the loaded handle, c its log tag; b() tells whether the handle is loaded, c() returns it. The
 * vision host is absent here, so no handle is ever loaded.
 */
public class f5 {
    public final Object b = new Object();
    public Object h;
    public final String c = "NativeHandle";

    public boolean b() {
        return h != null;
    }

    public Object c() throws RemoteException {
        return h;
    }
}
