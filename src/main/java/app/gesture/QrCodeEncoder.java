/*
 * Renders the stored text as a QR code with ZXing. The constructor keeps only the text and the
 * size; encode asks MultiFormatWriter for a dimension × dimension bit matrix and copies it, pixel
 * by pixel, into an ARGB_8888 bitmap.
 */
package app.gesture;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws a text as a black on white QR code of the given size in pixels.
 */
public class QrCodeEncoder {
    public final String contents;
    public final int dimension;

    /** type is "TEXT_TYPE" (the text is encoded as it is) and format "QR_CODE"; the bundle is unused. */
    public QrCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
        this.contents = data;
        this.dimension = dimension;
    }

    public Bitmap encode() throws WriterException {
        // Throws WriterException when ZXing cannot encode the text, for example when it is too
        // long for any QR version.
        BitMatrix matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index: in a 200-pixel-wide matrix, module (x=3, y=2) lands at 2*200+3
                // = 403, which is the layout setPixels reads with stride width.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
