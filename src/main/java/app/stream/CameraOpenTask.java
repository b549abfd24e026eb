/*
 * Asks the camera manager to open the session's named camera, with device events delivered to its
 * deviceCallback on its handler. If a device is already held, or the open call throws an access,
 * argument or security exception, it logs the problem and sets the stream state to FAILED.
 */
package app.stream;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.util.Log;

import app.stream.Streamer.StreamState;

public class CameraOpenTask implements Runnable {
    public final CameraSession listener;
    public final CameraManager cameraManager;

    public CameraOpenTask(CameraSession listener, CameraManager cameraManager) {
        this.listener = listener;
        this.cameraManager = cameraManager;
    }

    @Override
    public void run() {
        try {
            // A non-null device means a camera is already open, so a second open is refused.
            if (listener.cameraDevice == null) {
                cameraManager.openCamera(listener.mCurrentName,
                        listener.deviceCallback, listener.handler);
            } else {
                Log.e("VideoListener21", "Camera already opened");
                listener.setState(StreamState.FAILED);
            }
        } catch (CameraAccessException | IllegalArgumentException | SecurityException e) {
            Log.e("VideoListener21", Log.getStackTraceString(e));
            listener.setState(StreamState.FAILED);
        }
    }
}
