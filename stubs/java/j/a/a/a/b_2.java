package j.a.a.a;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in (dm7 barcode scanner library, see a_2): opens the camera on the view's thread and hands
 * it to the view on the main thread. A camera that can't be opened leaves the view empty.
 */
public class b_2 implements Runnable {
    public final c_2 thread;
    public final int cameraId;

    public b_2(c_2 thread, int cameraId) {
        this.thread = thread;
        this.cameraId = cameraId;
    }

    @Override
    public void run() {
        Camera opened;
        try {
            opened = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
        } catch (RuntimeException e) {
            return;
        }
        if (opened != null) {
            new Handler(Looper.getMainLooper()).post(() -> thread.view.startPreview(opened));
        }
    }
}
