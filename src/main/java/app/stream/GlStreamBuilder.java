/*
 * Collects camera-stream settings and turns them into a CameraStreamer. addCamera needs the stream
 * resolution set first. It derives zoom and frame bounds from how each camera's aspect ratio
 * compares with the stream's, and keeps one entry per name. build copies the builder fields into a
 * new streamer, takes the first camera as the stream name, and sets the mode and session fields
 * from which parts are present.
 */
package app.stream;

import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class GlStreamBuilder extends StreamerBase {
    public Surface surface;
    public Streamer.Facing streamResolution;
    public List<VideoEncoder.EncoderOption> cameras = new ArrayList<>();
    public int rotation = 0;

    public void addCamera(CodecConfig config) {
        if (this.videoConfig == null || this.videoConfig.resolution == null)
            throw new IllegalStateException("Video size is not set, you should specify stream resolution before you can add camera");
        // A missing name or facing is logged and ignored, and the camera list stays unchanged.
        if (config.name == null || config.facing == null) {
            Log.e("BuilderGL", "Function parameter is null");
            return;
        }

        VideoEncoder.EncoderOption option = new VideoEncoder.EncoderOption();
        option.name = config.name;
        option.facing = config.facing;
        option.quality = config.quality;

        // Relative difference between the stream and camera aspect ratios
        double streamAspect = ((double)this.videoConfig.resolution.width) / this.videoConfig.resolution.height;
        double cameraAspect = (double)option.facing.width / option.facing.height;
        // This is zero when the aspect ratios match: a 1920x1080 stream with a 1280x720 camera
        // gives 0, while a 640x480 camera gives 1.7778/1.3333 - 1 ≈ 0.333.
        double cropRatio = streamAspect / cameraAspect - 1d;

        // Any bound that no branch below assigns stays at 1.
        float zoomMin = 1f;
        float zoomMax = 1f;
        float fpsMin = 1f;
        float fpsMax = 1f;
        float zoomStep = 1f;

        // When the aspects match within 1%, fpsMin becomes the stream's (height/width) squared,
        // about 0.3164 for 1920x1080, and both zooms stay 1.
        if (Math.abs(cropRatio) < 0.01d) {
            float streamSDenominator = this.videoConfig.resolution.width;
            fpsMin = this.videoConfig.resolution.height / streamSDenominator * this.videoConfig.resolution.height / streamSDenominator;
        } else {
            float streamFDenominator = this.videoConfig.resolution.width;
            float streamRatio = this.videoConfig.resolution.width / (float)this.videoConfig.resolution.height;

            // Landscape stream: for 1920x1080 with a 640x480 camera, fpsMin = 1080/640*480/1920 ≈
            // 0.4219. Because that camera is narrower, zoomMin = 1080/480*640/1920 = 0.75 and
            // zoomMax stays 1.
            if (streamFDenominator > (float)this.videoConfig.resolution.height) {
                fpsMin = this.videoConfig.resolution.height / (float)option.facing.width * option.facing.height / streamFDenominator;

                if (cameraAspect < streamAspect) {
                    zoomMin = this.videoConfig.resolution.height / (float)option.facing.height * option.facing.width / streamFDenominator;
                } else {
                    zoomMax = this.videoConfig.resolution.width / (float)option.facing.width * option.facing.height / this.videoConfig.resolution.height;
                }
            } else {
                // For a portrait or square stream, zoomMax is always set, and then exactly one of
                // fpsMin or fpsMax, depending on how the stream ratio compares with the camera's
                // inverted aspect.
                zoomMax = this.videoConfig.resolution.width / (float)option.facing.width * option.facing.height / this.videoConfig.resolution.height;

                if (streamRatio > option.facing.height / (float)option.facing.width) {
                    fpsMin = this.videoConfig.resolution.height / (float)option.facing.width * option.facing.height / streamFDenominator;
                } else {
                    fpsMax = streamFDenominator / option.facing.height * option.facing.width / this.videoConfig.resolution.height;
                }
            }
        }

        // This applies only to matching aspects on a landscape stream: zoomStep becomes the
        // camera's aspect squared, (1280/720)^2 ≈ 3.16 for 1280x720.
        if (Math.abs(cropRatio) < 0.01d && (float)this.videoConfig.resolution.width > this.videoConfig.resolution.height) {
            zoomStep = option.facing.width / (option.facing.height / (float) option.facing.width * option.facing.height);
        }

        option.zoomMin = zoomMin;
        option.zoomMax = zoomMax;
        option.fpsMin = fpsMin;
        option.fpsMax = fpsMax;
        option.zoomStep = zoomStep;

        // If the name is already in the list, the first entry is kept and the newly computed
        // bounds are discarded.
        boolean found = false;
        for(VideoEncoder.EncoderOption existCam : cameras) {
            if (existCam.name.equals(option.name))
                found = true;
        }
        if (!found)
            cameras.add(option);
        if (cameras.size() > 2) {
            Integer.toString(cameras.size());
        }
    }

    /**
     * The camera streamer with these settings: audio from the audio config, video from the first
     * camera added (none: audio only). Null when isValid fails.
     */
    public CameraStreamer build() {
        if (!isValid()) {
            return null;
        }
        // queueLength becomes the streamer's buffer size.
        CameraStreamer streamer = new CameraStreamer(cameraType, queueLength);
        streamer.context = context;
        streamer.listener = listener;
        streamer.streamUrl = streamUrl;
        streamer.encoderConfig = videoConfig;
        streamer.videoSettings = encoderOptions;
        streamer.audioConfig = audioConfig;
        streamer.audioEncoder = buildAudio();
        streamer.previewSurface = surface;
        streamer.resolution = streamResolution;
        streamer.layouts = cameras;
        streamer.rotation = rotation;
        if (!cameras.isEmpty()) {
            streamer.streamName = cameras.get(0).name;
        }
        // Cameras without an audio encoder give VIDEO_ONLY; cameras plus audio give AUDIO_VIDEO.
        streamer.mode = cameras.isEmpty() ? Streamer.StreamMode.AUDIO_ONLY
                : streamer.audioEncoder == null ? Streamer.StreamMode.VIDEO_ONLY : Streamer.StreamMode.AUDIO_VIDEO;
        streamer.session.listener = listener;
        streamer.session.userAgent = userAgent;
        // The session gets the audio config only when an audio encoder was built, and the video
        // config only when at least one camera exists.
        streamer.session.sessionState = streamer.audioEncoder == null ? null : audioConfig;
        streamer.session.tlsSettings = cameras.isEmpty() ? null : videoConfig;
        return streamer;
    }
}
