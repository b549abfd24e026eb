package d.g.a.b.k.h;

import android.os.IInterface;

/**
 * Marker interface for the map long-click listener that h_2 implements.
 */
public interface i_2 extends IInterface {
}
