package d.g.a.b.k.h;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder contract for a UI-settings delegate with a single boolean setter, q0.
 */
public interface e_2 extends IInterface {
    void q0(boolean enabled) throws RemoteException;
}
