package app.stream;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

/**
 * Streamer implementation that handles preview rendering
 */
public class SurfaceStreamer extends CdnTypes {
    public SurfaceHolder surfaceHolder;
    public String streamUrl;
    public int rotation;
    public SurfaceTexture surfaceTexture;

    /**
     * The stream buffer gets half the given size as its second argument; for 200 that is 100.
     */
    public SurfaceStreamer(CdnTypes.CameraSource source, int buffer) {
        cameraSource = source;
        streamBuffer = new StreamBuffer(buffer, buffer / 2);
        connectionManager = new ConnectionManager(streamBuffer);
    }

    @Override
    public void startVideo() {
        // Calling startVideo again while an encoder exists does nothing.
        if (videoEncoder != null) {
            return;
        }

        // streamBuffer is null after release(), and video cannot start again then.
        if (streamBuffer == null) {
            throw new IllegalStateException("After release(), the streamer is no longer available");
        }

        // The codec is built once and reused on later starts.
        if (videoCodec == null) {
            VideoEncoderBuilder builder = new VideoEncoderBuilder();
            builder.config = videoConfig;
            videoCodec = builder.build();
            if (videoCodec == null) {
                throw new RuntimeException("VideoEncoder is null, check if streamer was built with AUDIO_ONLY mode");
            }
        }

        // A SurfaceHolder takes priority over a SurfaceTexture. Only CAMERA gets a RenderState
        // with the rotation, and frame stats are applied only on this path.
        if (surfaceHolder != null) {
            if (cameraSource == CdnTypes.CameraSource.CAMERA) {
                RenderState cameraEncoder = new RenderState(streamBuffer, listener);
                videoEncoder = cameraEncoder;
                cameraEncoder.rotation = rotation;
            } else {
                videoEncoder = new RenderListener(streamBuffer, listener);
            }
            if (videoSettings != null) {
                videoEncoder.frameStats = videoSettings;
            }
            videoEncoder.startPreview(context, streamUrl, surfaceHolder, null, videoCodec);
        } else if (surfaceTexture != null) {
            // A SurfaceTexture is accepted only with CAMERA2.
            if (cameraSource != CdnTypes.CameraSource.CAMERA2) {
                throw new IllegalStateException("Use SurfaceHolder for Camera preview display");
            }

            videoEncoder = new RenderListener(streamBuffer, listener);
            videoEncoder.startPreview(context, streamUrl, null, surfaceTexture, videoCodec);
        } else {
            throw new IllegalStateException("Set SurfaceHolder or SurfaceTexture to start video capture");
        }
    }

}
