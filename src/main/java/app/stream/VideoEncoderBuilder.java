/*
 * Creates a MediaCodec encoder for config.mimeType and a matching MediaFormat, and bundles both,
 * together with the codec's capabilities for that type, in a CodecHolder.
 */
package app.stream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;

/**
 * Makes the video encoder for the config: Surface input (the camera draws into it), the config's
 * size, bit rate, frame rate and key frame interval. Returns null when it can't be made.
 */
public class VideoEncoderBuilder {
    public EncoderConfig config;

    public CodecHolder build() {
        // Without a resolution the format has no size, so the build stops before any codec is
        // created.
        if (config == null || config.resolution == null) {
            Log.e("VideoEncoderBuilder", "Build failed: video config or resolution is null");
            return null;
        }
        try {
            MediaCodec codec = MediaCodec.createEncoderByType(config.mimeType);
            MediaCodecInfo info = codec.getCodecInfo();
            MediaFormat format = MediaFormat.createVideoFormat(config.mimeType, config.resolution.width, config.resolution.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
            format.setFloat(MediaFormat.KEY_FRAME_RATE, config.frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.keyFrameInterval);
            // The capabilities are null when the codec reports no info; the format is only
            // prepared here and is not applied to the codec.
            return new CodecHolder(codec, format, info == null ? null : info.getCapabilitiesForType(config.mimeType));
        } catch (IOException | IllegalArgumentException e) {
            // An unsupported type or a value the format rejects ends here, and the caller gets
            // null.
            Log.e("VideoEncoderBuilder", Log.getStackTraceString(e));
            return null;
        }
    }
}
