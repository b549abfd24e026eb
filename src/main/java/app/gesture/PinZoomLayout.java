/*
 * ViewGroup that holds a ready flag and a CameraPreview; its layout pass looks up the preview size
 * when a preview is attached.
 */
package app.gesture;

import android.view.ViewGroup;

public class PinZoomLayout extends ViewGroup {
    public boolean ready;
    public CameraPreview cameraPreview;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLayout(boolean changesMade, int left, int top, int right, int bottom) {
        if (cameraPreview != null) {
            d.g.a.b.e.o.a_2 size = cameraPreview.previewSize;
        }
        throw null;
    }

    protected PinZoomLayout() {
        super(null);
    }
}
