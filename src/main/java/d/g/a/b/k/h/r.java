package d.g.a.b.k.h;

import android.os.IInterface;

public interface r extends IInterface {
}
