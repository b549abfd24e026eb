/*
 * Drives a legacy Camera as the video encoder's input. startPreview opens the camera by numeric
 * id, fits the preview size to the codec format, then configures and starts the codec before
 * startCapture begins the preview. Each preview frame is converted and copied into a codec input
 * buffer whose index the codec callback left in freeInputs, and the frame's array goes back to the
 * camera. stop releases the camera and resets the encoder.
 */
package app.stream;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Camera1 video encoder: the camera's NV21 preview frames are turned into NV12 and queued into the
 * encoder's input buffers; the preview shows on the given SurfaceHolder or SurfaceTexture.
 */
public class CameraEncoder extends VideoEncoder {
    public int rotation;
    public Camera camera;
    public Camera.Size size;
    public final BlockingQueue<Integer> freeInputs = new LinkedBlockingQueue<>();
    public final ByteTransform converter = new UvSwapConverter();

    public CameraEncoder(StreamBuffer buffer, Streamer.StateListener listener) {
        super(buffer, listener);
        // Wraps the superclass's callback: input-buffer announcements become queued indices for
        // the preview callback to fill, while output, error and format events are forwarded to it
        // unchanged.
        final MediaCodec.Callback encoded = mPreviewCallback;
        mPreviewCallback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                freeInputs.add(index);
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                encoded.onOutputBufferAvailable(codec, index, info);
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                encoded.onError(codec, e);
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                encoded.onOutputFormatChanged(codec, format);
            }
        };
    }

    @Override
    public void startPreview(Context context, String name, SurfaceHolder surfaceHolder, SurfaceTexture surfaceTexture, CodecHolder codecHolder) {
        mCodecHolder = codecHolder;
        mCurrentName = name;
        try {
            // The name must be a numeric camera id; a non-numeric one throws
            // NumberFormatException, which the RuntimeException catch below turns into FAILED.
            camera = Camera.open(Integer.parseInt(name));
            Camera.Parameters parameters = camera.getParameters();
            // The camera accepts only sizes it supports, so the codec's requested width and height
            // are matched to the nearest supported size rather than set directly.
            size = nearestSize(parameters.getSupportedPreviewSizes(),
                    codecHolder.format.getInteger(MediaFormat.KEY_WIDTH), codecHolder.format.getInteger(MediaFormat.KEY_HEIGHT));
            parameters.setPreviewSize(size.width, size.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            if (videoSettings != null) {
                if (parameters.getSupportedFocusModes().contains(videoSettings.focusMode)) {
                    parameters.setFocusMode(videoSettings.focusMode);
                }
                parameters.setWhiteBalance(videoSettings.whiteBalanceMode);
                // Flash is set only when the camera just opened offers torch mode.
                if (isFlashSupported()) {
                    parameters.setFlashMode(videoSettings.flashMode);
                }
            }
            camera.setParameters(parameters);
            camera.setDisplayOrientation(rotation);
            if (surfaceHolder != null) {
                camera.setPreviewDisplay(surfaceHolder);
            } else if (surfaceTexture != null) {
                camera.setPreviewTexture(surfaceTexture);
            }
            // The codec format is rewritten to the chosen size and to semi-planar YUV, so the
            // encoder expects exactly the frames the converter produces.
            codecHolder.format.setInteger(MediaFormat.KEY_WIDTH, size.width);
            codecHolder.format.setInteger(MediaFormat.KEY_HEIGHT, size.height);
            codecHolder.format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // The callback goes in before configure because MediaCodec's asynchronous mode must be
            // chosen before configuration. Capture starts only after the codec has started, so
            // frames have input buffers to go to.
            startCallbacks();
            codecHolder.configure();
            codecHolder.start();
            startCapture();
        } catch (IOException | RuntimeException e) {
            Log.e("VideoListener", Log.getStackTraceString(e));
            setState(Streamer.StreamState.FAILED);
        }
    }

    public static Camera.Size nearestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = sizes.get(0);
        for (Camera.Size s : sizes) {
            // Picks the supported size whose pixel count is closest to the target, ignoring aspect
            // ratio. For a 1280x720 target (921600 pixels), 1024x768 (off by 135168) beats
            // 1280x960 (off by 307200). On a tie the earlier size stays; an empty list throws.
            if (Math.abs(s.width * s.height - width * height) < Math.abs(best.width * best.height - width * height)) {
                best = s;
            }
        }
        return best;
    }

    @Override
    public void startCapture() {
        // YUV 4:2:0 takes 1.5 bytes per pixel; 1280x720 gives 1382400 bytes per frame.
        final int frameSize = size.width * size.height * 3 / 2;
        for (int i = 0; i < 3; i++) {
            camera.addCallbackBuffer(new byte[frameSize]);
        }
        camera.setPreviewCallbackWithBuffer((data, cam) -> {
            // With no free codec input the frame is dropped rather than waited for, so the camera
            // thread never blocks.
            Integer index = freeInputs.poll();
            CodecHolder holder = mCodecHolder;
            if (index != null && holder != null) {
                ByteBuffer input = holder.codec.getInputBuffer(index);
                input.clear();
                // An input buffer smaller than a frame receives only the frame's first part, so
                // the length queued never exceeds the buffer.
                int length = Math.min(frameSize, input.remaining());
                input.put(converter.transform(data, size.width, size.height), 0, length);
                holder.codec.queueInputBuffer(index, 0, length, System.nanoTime() / 1000L, 0);
            }
            // The array is returned even when its frame was dropped; otherwise the camera would
            // run out of its three buffers and stop delivering frames.
            cam.addCallbackBuffer(data);
        });
        camera.startPreview();
    }

    @Override
    public void stop() {
        if (camera != null) {
            // The callback is cleared before stopping, so no late frame is copied into a codec
            // that is being reset.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        reset();
        setState(Streamer.StreamState.STOPPED);
    }

    @Override
    public Camera.Parameters getCameraParameters() {
        return camera.getParameters();
    }

    @Override
    public boolean isFlashSupported() {
        // Flash counts as supported only when torch mode is listed; with no open camera this
        // returns false.
        List<String> modes = camera == null ? null : camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }
}
