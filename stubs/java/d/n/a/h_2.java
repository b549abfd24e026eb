package d.n.a;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the VideoCompress library (not served; the app calls it d.n.a.h): the hardware
 * codecs that re-encode a video are not rebuilt here, so the video is written to the target file
 * as it is, on a background thread, with the library's callbacks (start, progress by bytes
 * written, success or failure).
 */
public class h_2 {
    /** The library's CompressListener: g() start, a(percent) progress, onSuccess(), b() failure. */
    public interface a_2 {
        void g();

        void onSuccess();

        void b();

        void a(float percent);
    }

    /**
     * All callbacks run on this background thread, whereas VideoCompress, an AsyncTask, calls its
     * listener on the main thread.
     */
    public static Thread compressVideoLow(String srcPath, String dstPath, a_2 listener) {
        Thread thread = new Thread(() -> {
            listener.g();
            try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(dstPath)) {
                long total = Math.max(1, new java.io.File(srcPath).length());
                long written = 0;
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    written += n;
                    listener.a(100f * written / total);
                }
            } catch (IOException e) {
                listener.b();
                return;
            }
            listener.onSuccess();
        });
        thread.start();
        return thread;
    }
}
