/*
 * Holds the shared settings for a streamer and builds its audio and video encoders from the two
 * configs. isValid checks each required field, logging every problem instead of stopping at the
 * first, and returns false if any check failed. buildAudio and buildVideo return null when their
 * config is missing.
 */
package app.stream;

import android.content.Context;
import android.util.Log;

import com.calvivex.app.LarixBroadCast.MainActivityBase;

public abstract class StreamerBuilder {
    public String userAgent = "Larix/1.0.47";
    public Context context;
    public Streamer.StateListener listener;

    public EncoderConfig videoConfig;

    public AacConfig audioConfig;
    public int queueLength = 200;

    public boolean isValid() {
        boolean res = true;

        if (context == null) {
            Log.e("StreamerBuilder", "Build failed: context is null");
            res = false;
        }
        if (userAgent == null) {
            Log.e("StreamerBuilder", "Build failed: user agent is null");
            res = false;
        }
        if (listener == null) {
            Log.e("StreamerBuilder", "Build failed: Listener is null");
            res = false;
        }
        // The listener must be a MainActivityBase with a non-null handler. Any other listener type
        // makes this cast throw.
        if (listener != null && ((MainActivityBase) listener).handler == null) {
            Log.e("StreamerBuilder", "Build failed: Listener.getHandler() must return nonnull handler");
            res = false;
        }

        return res;
    }

    public CodecHolder buildAudio() {
        if (audioConfig == null) {
            Log.e("StreamerBuilder", "Build failed: audio config is null");
            return null;
        }

        AudioEncoderBuilder builder = new AudioEncoderBuilder();
        builder.config = audioConfig;
        return builder.build();
    }

    public CodecHolder buildVideo() {
        if (videoConfig == null) {
            Log.e("StreamerBuilder", "Build failed: video config is null");
            return null;
        }
        VideoEncoderBuilder builder = new VideoEncoderBuilder();
        builder.config = videoConfig;
        return builder.build();
    }
}
