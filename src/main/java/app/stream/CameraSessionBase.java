/*
 * Abstract video encoder base holding Camera2 state: the open device, a capture surface and
 * session, and the callbacks for device and session events.
 */
package app.stream;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.view.Surface;

import app.stream.Streamer.StateListener;

public abstract class CameraSessionBase extends VideoEncoder {
    public CameraDevice cameraDevice;
    public Surface surface2;
    public CameraCaptureSession session2;

    public CameraDevice.StateCallback deviceCallback;

    public CameraCaptureSession.StateCallback sessionCallback;

    public CameraSessionBase(StreamBuffer buffer, StateListener listener) {
        super(buffer, listener);
    }
}
