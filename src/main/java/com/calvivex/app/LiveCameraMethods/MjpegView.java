/*
 * Reads an MJPEG stream on a background thread and draws its newest frame. startPlayback opens the
 * HTTP connection and loops over the parts, using readLine for the part headers. Each decoded JPEG
 * replaces currentFrame and asks for a redraw, and onDraw scales that frame over the whole view.
 * The reader thread writes currentFrame, frameCount and connection, and the UI thread reads them;
 * stopPlayback interrupts the reader and disconnects.
 */
package com.calvivex.app.LiveCameraMethods;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows an MJPEG camera stream (HTTP multipart/x-mixed-replace, one JPEG per part with its
 * Content-Length): a reader thread decodes each part into currentFrame and the view draws it.
 */
public class MjpegView extends View {
    /**
     * Volatile so that onDraw, on the UI thread, sees the frame the reader thread stored last.
     */
    public volatile Bitmap currentFrame;
    /**
     * Counts decoded frames only; parts that fail to decode are not counted.
     */
    public int frameCount;
    public Thread reader;
    public HttpURLConnection connection;

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startPlayback(final String url) {
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    DataInputStream in = new DataInputStream(connection.getInputStream());
                    while (!Thread.currentThread().isInterrupted()) {
                        int length = -1;
                        String line;
                        // part headers up to the blank line; the boundary line comes first
                        while ((line = readLine(in)) != null && (length < 0 || !line.isEmpty())) {
                            if (line.toLowerCase().startsWith("content-length:")) {
                                // 15 is the length of "content-length:", and the match above
                                // ignores case.
                                length = Integer.parseInt(line.substring(15).trim());
                            }
                        }
                        // If the stream ends before a full header block, the thread ends quietly.
                        if (line == null) {
                            return;
                        }
                        byte[] jpeg = new byte[length];
                        // readFully blocks until all length bytes have arrived, which leaves the
                        // stream at the next part's boundary.
                        in.readFully(jpeg);
                        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, length);
                        // A part that does not decode leaves the previous frame on screen.
                        if (frame != null) {
                            currentFrame = frame;
                            frameCount++;
                            postInvalidate();
                        }
                    }
                } catch (IOException e) {
                    // Any I/O failure ends the reader here, including the one that a disconnect
                    // from stopPlayback causes.
                    Log.e("MjpegView", "stream ended: " + e);
                }
            }
        }, "mjpeg-reader");
        reader.start();
    }

    /**
     * Reads one byte at a time up to '\n', dropping '\r' and turning each byte into one char. It
     * returns null only at end of stream with nothing read, so a last line without a newline is
     * still returned.
     */
    public static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    public void stopPlayback() {
        if (reader != null) {
            // The interrupt is checked only at the top of the loop. A reader blocked inside a read
            // is ended by the disconnect below.
            reader.interrupt();
            reader = null;
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Copied once so the drawn bitmap cannot change mid-draw. A null source rect with the
        // view's bounds stretches the whole frame to fill the view.
        Bitmap frame = currentFrame;
        if (frame != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
