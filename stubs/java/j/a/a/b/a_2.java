/*
 * Each whole preview frame is decoded as it arrives with a fresh MultiFormatReader and no hints,
 * without the dm7 view's framing rectangle or its rotation of portrait frames.
 */
package j.a.a.b;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Stand-in for the ZXing scanner view of the dm7 barcode scanner library (not served; the app
 * calls it j.a.a.b.a): each camera preview frame (NV21, the camera's preview size) is read with the
 * real ZXing core; the first code found goes to the result handler on the main thread.
 */
public class a_2 extends j.a.a.a.a_2 {
    /** Gets the code read from the camera. */
    public interface b_2 {
        void handleResult(Result result);
    }

    private b_2 resultHandler;

    public a_2(Context context) {
        super(context);
    }

    public void setResultHandler(b_2 handler) {
        resultHandler = handler;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        b_2 handler = resultHandler;
        if (handler == null) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                size.width, size.height, false);
        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return; // no code in this frame: wait for the next one
        }
        // One code per scan: later frames are dropped until a handler is set again.
        resultHandler = null;
        new Handler(Looper.getMainLooper()).post(() -> handler.handleResult(result));
    }
}
