/*
 * Holds a camera, its preview settings and a FrameProcessor that hands preview frames to a
 * detector on its own thread. A frame waits in pendingData under the processor's lock. The
 * processing thread wakes, wraps the buffer with size, NV21 format, rotation and timestamp, runs
 * detection outside the lock and gives the byte array back to the camera as a callback buffer.
 * stop() ends that loop, waits for the thread, clears buffers and releases the camera, all while
 * holding the outer lock.
 */
package app.gesture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import d.g.a.b.i.n.f5;
import d.g.a.b.i.n.p3;
import d.g.a.b.r.c_2;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A class to handle camera preview
 */
public class CameraPreview {
    /**
     * stop() takes this lock first and the processor's lock inside it; code that needs both must
     * keep that order.
     */
    public final Object lock = new Object();
    public Context context;

    public Camera camera;

    public int cameraId = 0;

    public float fps = 30.0F;

    /**
     * Frames take their width and height from previewSize, not from these requested values.
     */
    public int width = 1024;
    public int height = 768;

    /**
     * The preview size of the camera.
     */
    public d.g.a.b.e.o.a_2 previewSize;

    public int rotation;

    public String flashMode = null;
    public String focusMode = null;

    /**
     * Keys are byte arrays, so lookups match by array identity, because arrays do not override
     * equals.
     */
    public Map<byte[], ByteBuffer> buffers = new HashMap<>();

    public Thread processingThread;
    public FrameProcessor frameProcessor;

    public CameraPreview(CameraPreviewBuilder builder) {
    }

    public void stop() {
        synchronized (lock) {
            // frameProcessor must be set before stop() is called, since it is used here without a
            // check.
            FrameProcessor processor = frameProcessor;
            synchronized (processor.lock) {
                // Clearing running and notifying wakes the processing thread from its wait, so it
                // returns instead of blocking the join below.
                processor.running = false;
                processor.lock.notifyAll();
            }

            if (processingThread != null) {
                try {
                    // Waits for detection in progress to finish before the camera is released; an
                    // interrupt skips the wait, and the reference is dropped either way.
                    processingThread.join();
                } catch (InterruptedException e) {
                }
                processingThread = null;
            }

            buffers.clear();

            if (camera != null) {
                // Preview and callbacks are detached before release, so no frame is delivered to a
                // released camera.
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewTexture(null);
                } catch (Exception e) {
                }

                camera.release();
                camera = null;
            }
        }
    }

    public class FrameProcessor implements Runnable {
        public long startTime;
        public final Object lock;
        public boolean running;

        public ByteBuffer pendingData;
        public int rotation;
        public long timestamp;
        public d.g.a.b.r.a_2<?> detector;

        public FrameProcessor(d.g.a.b.r.a_2<?> detector) {
            startTime = SystemClock.elapsedRealtime();
            lock = new Object();
            running = true;
            rotation = 0;
            this.detector = detector;
        }

        /**
         * Under the detector's lock it calls b() on the attached processor and detaches it; then,
         * under the handle's lock, it calls a() on the native handle when h is set and b() returns
         * true, logging a RemoteException. Dropping detector at the end means run() must not be
         * processing a frame afterwards.
         */
        public void release() {
            d.g.a.b.r.e.b_2 frameDetector = (d.g.a.b.r.e.b_2) detector;
            synchronized (frameDetector.a) {
                d.g.a.b.r.a_2.b_2<d.g.a.b.r.e.a_2> processor = frameDetector.b;
                if (processor != null) {
                    ((c_2) processor).b();
                    frameDetector.b = null;
                }
            }
            // Finalize the detector's native handle
            f5 handle = frameDetector.c;
            synchronized (handle.b) {
                if (handle.h != null) {
                    try {
                        if (handle.b()) {
                            p3 nativeHandle = (p3) handle.c();
                            Objects.requireNonNull(nativeHandle, "null reference");
                            nativeHandle.a();
                        }
                    } catch (RemoteException e) {
                        Log.e(handle.c, "Could not finalize native handle", e);
                    }
                }
            }
            detector = null;
        }

        @Override
        public void run() {
            d.g.a.b.r.b_2 frame;
            ByteBuffer data;

            while (true) {
                synchronized (lock) {
                    // The loop absorbs spurious wakeups: the thread sleeps until a frame is
                    // pending or running is cleared, and an interrupt ends the thread.
                    while (running && pendingData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }

                    // Checked after waking, so stop() takes priority even when a frame is pending.
                    if (!running) {
                        return;
                    }

                    frame = new d.g.a.b.r.b_2(null);
                    ByteBuffer imageData = pendingData;
                    int width = previewSize.a;
                    int height = previewSize.b;
                    if (imageData == null) {
                        throw new IllegalArgumentException("Null image data supplied.");
                    }
                    // Requires at least one byte per pixel: a 1024x768 preview needs a buffer of
                    // 786432 bytes or more.
                    if (imageData.capacity() < width * height) {
                        throw new IllegalArgumentException("Invalid image data size.");
                    }
                    frame.b = imageData;
                    d.g.a.b.r.b_2.a_2 metadata = frame.a;
                    metadata.a = width;
                    metadata.b = height;
                    // NV21 is the camera preview format
                    metadata.f = ImageFormat.NV21;
                    metadata.c = rotation;
                    metadata.d = timestamp;
                    metadata.e = CameraPreview.this.rotation;
                    if (imageData == null) {
                        throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
                    }

                    // Hint to the garbage collector that it can free the previous data buffer.
                    data = pendingData;
                    // Emptying the slot lets the camera post the next frame during detection and
                    // makes the next pass wait for it instead of reusing this one.
                    pendingData = null;
                }
                // The code below needs to run outside of synchronization, because this will allow
                // the camera to add pending frame(s) while we are running detection on the current
                // frame.
                try {
                    // Any Throwable from detection is ignored so one bad frame does not stop the
                    // loop; finally still returns the array to the camera for refilling.
                    detector.a(frame);
                } catch (Throwable t) {
                } finally {
                    camera.addCallbackBuffer(data.array());
                }
            }
        }
    }
}
