package d.g.a.b.k.h;

import android.os.IInterface;

/**
 * Marker interface for the marker-click listener that l_2 implements.
 */
public interface m_2 extends IInterface {
}
