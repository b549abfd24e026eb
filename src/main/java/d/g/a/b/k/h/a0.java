/*
 * Marker interface for a binder listener that the map delegate accepts through b_2.U.
 */
package d.g.a.b.k.h;

import android.os.IInterface;

public interface a0 extends IInterface {
}
