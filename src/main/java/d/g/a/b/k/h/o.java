package d.g.a.b.k.h;

import android.os.IInterface;

/**
 * Marker interface for the my-location button listener that n implements.
 */
public interface o extends IInterface {
}
