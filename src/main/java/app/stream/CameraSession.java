/*
 * Drives a camera2 device as the video encoder's input. startPreview prepares the preview surface,
 * a handler thread and the codec with its input surface, then posts the camera open onto that
 * thread. Once the device opens, a capture session is built on the encoder and preview surfaces;
 * when it is configured, a repeating record request keeps frames flowing into both. All camera
 * callbacks run on that handler, and stop closes the session and the device there.
 */
package app.stream;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera2 video encoder: the camera's capture session draws into the encoder's input surface and
 * into the preview surface, when there is one. The camera runs on its own handler thread.
 */
public class CameraSession extends CameraSessionBase {
    public Handler handler;

    public CameraSession(StreamBuffer buffer, Streamer.StateListener listener) {
        super(buffer, listener);
        deviceCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                cameraDevice = camera;
                // The session can only be built once the device exists, so capture begins from
                // this callback rather than from startPreview.
                startCapture();
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                // A disconnect closes the device without changing the stream state.
                camera.close();
                cameraDevice = null;
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                Log.e("VideoListener21", "camera error " + error);
                camera.close();
                cameraDevice = null;
                setState(Streamer.StreamState.FAILED);
            }
        };
        sessionCallback = new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                session2 = session;
                try {
                    // Every session surface becomes a target, so each frame reaches the encoder
                    // and, when present, the preview. A cameraDevice already nulled by another
                    // callback ends in the NullPointerException caught below.
                    CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                    for (Surface target : targets()) {
                        request.addTarget(target);
                    }
                    // The request repeats until the session closes; no per-frame results are
                    // needed, so no capture listener is given.
                    session.setRepeatingRequest(request.build(), null, handler);
                } catch (CameraAccessException | IllegalStateException | NullPointerException e) {
                    Log.e("VideoListener21", Log.getStackTraceString(e));
                    setState(Streamer.StreamState.FAILED);
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                setState(Streamer.StreamState.FAILED);
            }
        };
    }

    public List<Surface> targets() {
        List<Surface> list = new ArrayList<>();
        // The encoder surface comes first; without a preview surface, the session only records.
        if (surface2 != null) {
            list.add(surface2);
        }
        if (mSurface != null) {
            list.add(mSurface);
        }
        return list;
    }

    @Override
    public void startPreview(Context context, String name, SurfaceHolder surfaceHolder, SurfaceTexture surfaceTexture, CodecHolder codecHolder) {
        mCodecHolder = codecHolder;
        mCurrentName = name;
        if (surfaceHolder != null) {
            mSurface = surfaceHolder.getSurface();
        } else if (surfaceTexture != null) {
            // A Surface is wrapped around the texture; a holder's own surface is used directly.
            mSurface = new Surface(surfaceTexture);
        }
        mRenderThread = new HandlerThread("com.wmspanel.streamer.camera");
        mRenderThread.start();
        // One handler serves as the base class's render handler and carries every camera and
        // session callback.
        mRenderHandler = handler = new Handler(mRenderThread.getLooper());
        try {
            startCallbacks();
            codecHolder.configure();
            // MediaCodec allows the input surface only between configure and start, and it must
            // exist before the session is built, since targets reads it.
            surface2 = codecHolder.codec.createInputSurface();
            codecHolder.start();
        } catch (IllegalStateException e) {
            Log.e("VideoListener21", Log.getStackTraceString(e));
            // A codec that cannot be set up reports ENCODER_FAIL and the camera is never opened;
            // camera faults report FAILED instead.
            setState(Streamer.StreamState.ENCODER_FAIL);
            return;
        }
        // The open is posted rather than done here, so it runs on the camera thread along with its
        // callbacks.
        handler.post(new CameraOpenTask(this, (CameraManager) context.getSystemService(Context.CAMERA_SERVICE)));
    }

    @Override
    public void startCapture() {
        try {
            cameraDevice.createCaptureSession(targets(), sessionCallback, handler);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            Log.e("VideoListener21", Log.getStackTraceString(e));
            setState(Streamer.StreamState.FAILED);
        }
    }

    @Override
    public void stop() {
        if (handler != null) {
            // the camera is closed on its own thread, after anything already queued there
            handler.post(() -> {
                if (session2 != null) {
                    session2.close();
                    session2 = null;
                }
                if (cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
            });
        }
        stopRenderThread();
        reset();
        setState(Streamer.StreamState.STOPPED);
    }
}
