/*
 * Stub for marker clicks. On transaction 1 it wraps the clicked marker's binder, checks that
 * marker and listener are non-null, and calls o() on the marker delegate. It then replies with 1,
 * and a RemoteException from o() is rethrown unchecked as RuntimeRemoteException.
 */
package d.g.a.b.k.h;

import android.os.Parcel;
import android.os.RemoteException;

import app.chat.EmptyCallbackHolder;
import app.chat.PermissionFragment;

import java.util.Objects;

public abstract class l_2 extends d.g.a.b.i.i.b_2 implements m_2 {
    public l_2() {
        super("com.google.android.gms.maps.internal.IOnMarkerClickListener");
    }

    @Override
    public final boolean s0(int i, Parcel in, Parcel out, int i2) {
        if (i != 1) {
            return false;
        }
        d.g.a.b.i.i.i_2 markerDelegate = d.g.a.b.i.i.h_2.A0(in.readStrongBinder());
        com.google.android.gms.maps.GoogleMap.OnMarkerClickListener listener = ((d.g.a.b.k.j_2) this).j;
        Objects.requireNonNull(markerDelegate, "null reference");
        Objects.requireNonNull((EmptyCallbackHolder) listener);
        String tag = PermissionFragment.TAG;
        try {
            // The RemoteException must be converted because s0 declares no checked exceptions.
            markerDelegate.o();
        } catch (RemoteException e) {
            throw new com.google.android.gms.maps.model.RuntimeRemoteException(e);
        }
        out.writeNoException();
        int ignored = d.g.a.b.i.i.c_2.a;
        // The fixed 1 is the boolean result of the click listener; under the maps API a true
        // answer means the click is already handled, so the default marker behaviour is skipped.
        out.writeInt(1);
        return true;
    }
}
