/*
 * Configures a camera-backed stream: fields set before prepareStream are copied into a camera
 * encoder, and that encoder and the ConnectionManager session are built on one shared
 * StreamBuffer. prepareStream builds the codec once, picks the encoder kind by camera type and
 * starts the preview. It does nothing when an encoder already exists. The scale and rotation
 * setters update the stored value and any live encoder.
 */
package app.stream;

import android.view.Surface;

import java.util.List;

public class CameraStreamer extends Streamer {
    public Surface previewSurface;
    public Facing resolution;
    public List<VideoEncoder.EncoderOption> layouts;
    public int scaleType;
    public int rotation;
    public boolean fullView;
    public String streamName;

    public CameraStreamer(CameraType cameraType, int bufferSize) {
        super();
        this.cameraType = cameraType;
        // The second argument is half of bufferSize (100 gives 50). The session below is handed
        // this same buffer object.
        this.buffer = new StreamBuffer(bufferSize, bufferSize / 2);
        this.session = new ConnectionManager(this.buffer);
    }

    @Override
    public void prepareStream() {
        if (this.encoder != null) 
            return;
        // A null buffer marks a released streamer, so preparing again fails instead of rebuilding.
        if (this.buffer == null)
            throw new IllegalStateException("After release(), the streamer is no longer available");

        // The codec is built only on the first call and is reused after that.
        if (this.codecHolder == null) {
            VideoEncoderBuilder builder = new VideoEncoderBuilder();
            builder.config = this.encoderConfig;
            this.codecHolder = builder.build();
            if (this.codecHolder == null)
                throw new RuntimeException("VideoEncoder is null, check if streamer was built with AUDIO_ONLY mode");
        }

        // Any other type, CAMERA2 included, gets a CameraSession encoder.
        if (this.cameraType == CameraType.CAMERA) {
            this.encoder = new CameraEncoder(this.buffer, this.listener);
        } else {
            this.encoder = new CameraSession(this.buffer, this.listener);
        }
        if (this.videoSettings != null)
            this.encoder.videoSettings = this.videoSettings;

        this.encoder.mSurface = this.previewSurface;
        encoder.mPendingStatus = resolution;
        encoder.mWidth = scaleType;
        encoder.mHeight = rotation;
        encoder.mOptions = layouts;
        encoder.mMode = fullView ? Mode.FULL_VIEW : Mode.NORMAL;
        this.encoder.startPreview(context, this.streamName, null, null, this.codecHolder);
    }

    /**
     * Returns the Facing of the layout whose name matches the encoder's current name. Returns null
     * before prepareStream, or when no layout matches.
     */
    public Facing getOutputResolution() {
        if (encoder != null) {
            for (VideoEncoder.EncoderOption option : layouts) {
                if (option.name.equals(encoder.mCurrentName))
                    return option.facing;
            }
        }
        return null;
    }

    public void setScaleType(int value) {
        // The converted value is stored, so a later prepareStream also gets it.
        this.scaleType = toScaleType(value);
        if (this.encoder != null) {
            Integer.toString(this.scaleType);
            this.encoder.mWidth = this.scaleType;
        }
    }

    public void setRotation(int value) {
        this.rotation = value;
        if (this.encoder != null) {
            Integer.toString(this.rotation);
            this.encoder.mHeight = this.rotation;
        }
    }
}
