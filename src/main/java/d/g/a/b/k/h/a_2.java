/*
 * Binder contract that turns a CameraPosition into a wrapped object from the remote camera-update
 * factory; p implements it with one remote call.
 */
package d.g.a.b.k.h;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;

public interface a_2 extends IInterface {
    com.google.android.gms.dynamic.IObjectWrapper G(CameraPosition position) throws RemoteException;
}
