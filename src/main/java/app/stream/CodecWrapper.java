/*
 * Wraps an encoder MediaCodec with a state field that gates each call: configure runs only from
 * Uninitialized, start only from Configured, and release from any state. Calls made out of order
 * or with no codec do nothing, so a released wrapper ignores any later configure and start.
 */
package app.stream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public abstract class CodecWrapper {

    public MediaCodec codec;
    public MediaFormat format;
    public MediaCodecInfo.CodecCapabilities capabilities;

    public CodecState state = CodecState.Uninitialized;

    public enum CodecState
    {
        Uninitialized,
        Configured,
        Executing,
        Released,
    }

    /**
     * Configures the codec as an encoder, with no output surface and no crypto.
     */
    public void configure() {
        if (codec != null && state == CodecState.Uninitialized) {
            codec.configure(format, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);

            state = CodecState.Configured;
        }
    }


    /**
     * Stops the codec first only if it is executing, and swallows IllegalStateException from stop
     * so the codec is still released. Format and capabilities are cleared even when there is no
     * codec.
     */
    public synchronized void release() {
        if (codec != null) {
            try {
                if (codec != null && state == CodecState.Executing) {
                    codec.stop();
                    state = CodecState.Uninitialized;
                }
            } catch (IllegalStateException ignored) {
            }

            codec.release();

            state = CodecState.Released;
            codec = null;
        }

        format = null;
        capabilities = null;
    }

    public void start()
    {
        if (codec != null && state == CodecState.Configured) {
            codec.start();
            state = CodecState.Executing;
        }
    }
}
