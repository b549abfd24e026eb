package d.g.a.b.k.h;

import android.os.IInterface;

/**
 * Marker interface for the map-ready callback that b0.p sends over binder.
 */
public interface k_2 extends IInterface {
}
