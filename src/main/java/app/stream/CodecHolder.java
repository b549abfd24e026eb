/*
 * Holds a MediaCodec together with its format and capabilities, stored in fields inherited from
 * CodecWrapper.
 */
package app.stream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public class CodecHolder extends CodecWrapper {
    public CodecHolder(MediaCodec codec, MediaFormat format, MediaCodecInfo.CodecCapabilities capabilities) {
        super();
        this.codec = codec;
        this.format = format;
        this.capabilities = capabilities;
    }
}
