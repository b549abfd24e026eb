/*
 * Abstract base that holds a player's shared settings, audio track and surface, current and next
 * tracks, and timing stamps, with subclasses supplying release. markTime records the first and
 * latest nanoTime readings, and notifyStateChanged stores the new state and then hands the
 * listener callback to the listener's own handler.
 */
package app.player;

import android.media.AudioTrack;
import android.os.Handler;
import android.view.Surface;

public abstract class PlaybackController implements RenderListener {
    public HandlerRegistry.Listener listener;
    public HandlerRegistry.MediaType2 playbackMode = HandlerRegistry.MediaType2.AUDIO_VIDEO;
    public HandlerRegistry.PlayerState playbackState = HandlerRegistry.PlayerState.BUFFERING;

    public VideoDecoderThread timeline;
    public AudioRendererBase renderer;

    public int bufferMinMs = 1000;
    public int bufferMaxMs = 1000;
    public int maxWidth = 3840;
    public int maxHeight = 2160;

    public AudioTrack audioTrack;  // used for audio rendering.
    public Surface surface;

    public Track activeStream;
    public Track nextStream;

    /**
     * -1 means no stamp yet; markTime replaces it only once, so it keeps the first call's time.
     */
    public long startTimeNanos = -1L;
    public long lastUpdateNanos;      // nanotime of last markTime call

    public long resumeTimeNanos = -1L;

    public Handler handler;

    public PlaybackController(Handler handler) {
        // A null handler is rejected at construction.
        if (handler == null)
            throw new IllegalArgumentException();
        this.handler = handler;
    }


    public abstract void release();

    public void markTime() {
        if (startTimeNanos == -1L) {
            startTimeNanos = System.nanoTime();
        }
        lastUpdateNanos = System.nanoTime();
    }

    public void notifyStateChanged(final HandlerRegistry.PlayerState state, final HandlerRegistry.ErrorCode status, final String text) {
        String.format("onPlaybackStateChanged: state=%s status=%s", state, status);
        // The state is stored before the listener checks, so it updates even when no callback is
        // sent.
        playbackState = state;
        if (listener == null)
            return;
        Handler h = listener.getHandler();
        if (h == null)
            return;
        // The callback runs on the listener's handler thread rather than the caller's, using the
        // captured final arguments.
        h.post(new Runnable() {
            @Override
            public void run() {
                listener.onPlayerStateChanged(state, status, text);
            }
        });
    }

}
