/*
 * Unlike the dm7 view, it adds no child views, so neither the camera image nor a viewfinder is
 * drawn.
 */
package j.a.a.a;

import android.content.Context;
import android.hardware.Camera;
import android.widget.FrameLayout;

/**
 * Stand-in for the camera view of the dm7 barcode scanner library (not served; the app calls it
 * j.a.a.a.a): the camera is opened on the view's own thread (c_2, b_2) and its preview frames come
 * to onPreviewFrame, which the subclass reads.
 */
public abstract class a_2 extends FrameLayout implements Camera.PreviewCallback {
    /** the thread the camera is opened on; made by the host on resume */
    public c_2 n;
    public Camera camera;

    public a_2(Context context) {
        super(context);
    }

    /** On the main thread, once the camera is open: its frames come to this view. */
    void startPreview(Camera opened) {
        camera = opened;
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    /** Stops the camera and its thread. */
    public void a() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (n != null) {
            n.quit();
            n = null;
        }
    }
}
