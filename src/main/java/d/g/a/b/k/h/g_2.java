package d.g.a.b.k.h;

import android.os.IInterface;

/**
 * Marker interface for the info-window click listener that f_2 implements.
 */
public interface g_2 extends IInterface {
}
