package d.g.a.b.k.h;

import android.os.IInterface;

/**
 * Marker interface for the camera-move-started listener that e0 implements.
 */
public interface f0 extends IInterface {
}
