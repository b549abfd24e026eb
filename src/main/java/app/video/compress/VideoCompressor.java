/*
 * Has no instances; compress hands the source path, target path and listener straight to
 * h_2.compressVideoLow.
 */
package app.video.compress;

import d.n.a.h_2;

/**
 * Makes a recorded video small enough to send with a report (the VideoCompress library's low
 * setting); the listener hears its start, progress and end.
 */
public final class VideoCompressor {
    private VideoCompressor() {
    }

    public static void compress(String srcPath, String dstPath, h_2.a_2 listener) {
        h_2.compressVideoLow(srcPath, dstPath, listener);
    }
}
