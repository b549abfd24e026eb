package d.g.a.b.i.i;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the Play services maps library's internal binder stub base (not public API under
 * this name): the listener stubs under d/g/a/b/k/h extend it and handle each call in s0.
 */
public class b_2 extends Binder implements IInterface {
    protected b_2(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel in, Parcel out, int flags) throws RemoteException {
        if (code > FIRST_CALL_TRANSACTION + 0xffffff - 1) {
            return super.onTransact(code, in, out, flags);
        }
        in.enforceInterface(getInterfaceDescriptor());
        return s0(code, in, out, flags);
    }

    /** Handles one call; false for a code the stub does not know. */
    public boolean s0(int code, Parcel in, Parcel out, int flags) throws RemoteException {
        return false;
    }
}
