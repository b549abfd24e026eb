/*
 * Turns a raw pixel buffer into an ARGB_8888 Bitmap on whatever thread runs it, then flips the
 * image. It then either hands the Bitmap to the callback or compresses it into outFile using the
 * shared static format and quality. When a callback is set, the file is never written.
 */
package app.stream;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class EventDispatcher implements Runnable {

    public static Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    public static int quality = 90;

    public int height;
    public int width;
    public File outFile;
    public Callback callback;
    public ByteBuffer pixels;

    public boolean mirror;

    public EventDispatcher(ByteBuffer pixels, Callback callback, File outFile, int width, int height, boolean mirror) {
        this.pixels = pixels;
        this.outFile = outFile;
        this.callback = callback;
        this.width = width;
        this.height = height;
        this.mirror=mirror;
    }

    @Override
    public void run() {
        BufferedOutputStream out = null;
        try {
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // pixels must hold at least width × height × 4 bytes from its current position.
            bmp.copyPixelsFromBuffer(pixels);
            Matrix matrix = new Matrix();

            float sx = mirror?-1.0f:1.0f;
            // The image is always flipped vertically. mirror adds a horizontal flip as well, which
            // makes the result a 180-degree turn.
            matrix.postScale(sx,-1.0f);

            bmp = Bitmap.createBitmap(bmp,0,0,width,height,matrix,true);
            if (callback != null) {
                callback.onBitmap(bmp);
                return;
            }
            if (outFile != null) {
                out = new BufferedOutputStream(new FileOutputStream(
                        outFile));
                bmp.compress(compressFormat, quality, out);
            }
        } catch (FileNotFoundException e) {
            Log.getStackTraceString(e);
        } finally {
            // Closes the stream whether compression succeeded or not. On the callback path the
            // stream was never opened.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.getStackTraceString(e);
                }
            }
        }
    }

    public interface Callback {
        void onBitmap(Bitmap bitmap);
    }
}
