package d.g.a.b.k.h;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder contract for a projection delegate that reports the visible map region.
 */
public interface d_2 extends IInterface {
    com.google.android.gms.maps.model.VisibleRegion j0() throws RemoteException;
}
