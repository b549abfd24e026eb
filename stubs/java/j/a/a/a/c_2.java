package j.a.a.a;

import android.os.HandlerThread;

/**
 * Stand-in (dm7 barcode scanner library, see a_2): the thread the view's camera is opened on,
 * started when it is made.
 */
public class c_2 extends HandlerThread {
    public final a_2 view;

    public c_2(a_2 view) {
        super("CameraHandlerThread");
        this.view = view;
        start();
    }
}
