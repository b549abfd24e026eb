/*
 * Stub for the camera-move-started callback. On transaction 1 it takes the int argument off the
 * request, checks that the listener of its d.g.a.b.k.s subclass is non-null, and answers with only
 * the no-exception marker.
 */
package d.g.a.b.k.h;

import android.os.Parcel;

import app.chat.PermissionFragment;
import app.chat.SingletonCallback;

import java.util.Objects;

public abstract class e0 extends d.g.a.b.i.i.b_2 implements f0 {
    public e0() {
        super("com.google.android.gms.maps.internal.IOnCameraMoveStartedListener");
    }

    @Override
    public final boolean s0(int i, Parcel in, Parcel out, int i2) {
        if (i != 1) {
            return false;
        }
        // The int is read only to consume it from the request; its value is not used.
        in.readInt();
        Objects.requireNonNull((SingletonCallback) ((d.g.a.b.k.s) this).j);
        String tag = PermissionFragment.TAG;
        out.writeNoException();
        return true;
    }
}
