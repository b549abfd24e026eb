package d.g.a.b.k.h;

import android.os.IInterface;

/**
 * Marker interface for the camera-idle listener that c0 implements and b_2.W accepts.
 */
public interface d0 extends IInterface {
}
