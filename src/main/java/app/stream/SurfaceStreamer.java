package app.stream;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

/**
 * Streamer implementation that handles preview rendering
 */
public class SurfaceStreamer extends Streamer {
    public SurfaceHolder surfaceHolder;
    public String streamUrl;
    public int rotation;
    public SurfaceTexture surfaceTexture;

    /**
     * The stream buffer gets half the given size as its second argument; for 200 that is 100.
     */
    public SurfaceStreamer(Streamer.CameraType source, int buffer) {
        cameraType = source;
        this.buffer = new StreamBuffer(buffer, buffer / 2);
        session = new ConnectionManager(this.buffer);
    }

    @Override
    public void prepareStream() {
        // Calling prepareStream again while an encoder exists does nothing.
        if (encoder != null) {
            return;
        }

        // buffer is null after release(), and video cannot start again then.
        if (this.buffer == null) {
            throw new IllegalStateException("After release(), the streamer is no longer available");
        }

        // The codec is built once and reused on later starts.
        if (codecHolder == null) {
            VideoEncoderBuilder builder = new VideoEncoderBuilder();
            builder.config = encoderConfig;
            codecHolder = builder.build();
            if (codecHolder == null) {
                throw new RuntimeException("VideoEncoder is null, check if streamer was built with AUDIO_ONLY mode");
            }
        }

        // A SurfaceHolder takes priority over a SurfaceTexture. Only CAMERA gets a CameraEncoder
        // with the rotation, and frame stats are applied only on this path.
        if (surfaceHolder != null) {
            if (cameraType == Streamer.CameraType.CAMERA) {
                CameraEncoder cameraEncoder = new CameraEncoder(this.buffer, listener);
                encoder = cameraEncoder;
                cameraEncoder.rotation = rotation;
            } else {
                encoder = new CameraSession(this.buffer, listener);
            }
            if (videoSettings != null) {
                encoder.videoSettings = videoSettings;
            }
            encoder.startPreview(context, streamUrl, surfaceHolder, null, codecHolder);
        } else if (surfaceTexture != null) {
            // A SurfaceTexture is accepted only with CAMERA2.
            if (cameraType != Streamer.CameraType.CAMERA2) {
                throw new IllegalStateException("Use SurfaceHolder for Camera preview display");
            }

            encoder = new CameraSession(this.buffer, listener);
            encoder.startPreview(context, streamUrl, null, surfaceTexture, codecHolder);
        } else {
            throw new IllegalStateException("Set SurfaceHolder or SurfaceTexture to start video capture");
        }
    }

}
