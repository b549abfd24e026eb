/*
 * Client proxy for UI settings; q0 sends its flag as int 1 or 0 under transaction 1 and reads no
 * reply.
 */
package d.g.a.b.k.h;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class t extends d.g.a.b.i.i.a_2 implements e_2 {
    public t(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IUiSettingsDelegate");
    }

    @Override
    public final void q0(boolean z) throws RemoteException {
        Parcel obtain = A0();
        int ignored = d.g.a.b.i.i.c_2.a;
        obtain.writeInt(z ? 1 : 0);
        B0(1, obtain);
    }
}
