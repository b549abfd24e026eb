/*
 * Keeps the per-connection stream options and ordered video and audio track sets, and builds a
 * single SyncPlayer from them on a private handler thread. onError fills the track sets from the
 * connection manager's queue, settles the playback mode and creates the player. onTrackReady and
 * onTrackEnded then move playState between initial play, switching, probing and starvation, using
 * the shared currentSample (video), lastSample (audio) and pendingSample fields. removeStream and
 * release2 tear down connections and the player; after release2 the handler is null and
 * removeStream throws.
 */
package app.player;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Receives TrackListener callbacks for every connection. All of them read and write the same
 * public fields, so only one player and one set of current tracks exist at a time.
 */
public class HandlerRegistry implements TrackListener {

    public static class Resolution {
        public int width;
        public int height;

        public Resolution(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            // Compares exact classes, so an instance of a subclass is never equal to a plain
            // Resolution.
            if (o == null || HandlerRegistry.Resolution.class != o.getClass())
                return false;

            HandlerRegistry.Resolution that = (HandlerRegistry.Resolution) o;
            return width == that.width && height == that.height;
        }

        @Override
        public String toString() {
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale is, so 1280 by 720
            // always prints as "1280x720".
            return String.format(Locale.ENGLISH, "%1$dx%2$d", width, height);
        }
    }

    public enum PlayerState {
        BUFFERING,
        PLAYING,
        UPDATING_VIDEO,
        FAILED
    }

    public enum ErrorCode {
        SUCCESS,
        CONN_FAIL,
        AUTH_FAIL,
        HANDSHAKE_FAIL,
        CODEC_ERROR,
        NO_VIDEO_TRACK,
        NO_AUDIO_TRACK,
        NO_DATA,
        UNKNOWN_FAIL
    }

    public enum ConnectionState {
        INITIALIZED,
        CONNECTED,
        SETUP,
        PLAY,
        DISCONNECTED
    }

    public enum MediaType2 {
        AUDIO_ONLY,
        VIDEO_ONLY,
        AUDIO_VIDEO
    }

    /**
     * Each player made by createPlayer gets this listener, which is taken from the field at the
     * moment the player is created.
     */
    public interface Listener {
        Handler getHandler();
        void onPlayerStateChanged(PlayerState state, ErrorCode errorCode, String message);
        void onConnectionStateChanged(int connId,
                                      ConnectionState connectionState,
                                      ErrorCode errorCode,
                                      JSONObject ackOrError);
        void onData(int connId, byte[] data);
        void onMessage(int connId, JSONObject msg);
    }
    public Listener listener;
    /**
     * Integer phase compared against 3 and 4 in onTrackEnded and set to 5 by cancelSwitch.
     */
    public int state = 1;
    public Map<Integer, StreamOptions> streams = new ConcurrentHashMap<>();
    /**
     * Maps keyed by connection id. createPlayer reads the last element of a video set in the set's
     * own ordering, and onError requests the first element of each set.
     */
    public Map<Integer, NavigableSet<Track>> videoTracks = new ConcurrentHashMap<>();
    public Map<Integer, NavigableSet<Track>> audioTracks = new ConcurrentHashMap<>();
    public Track lastSample;
    public Track currentSample;
    public Track pendingSample;

    public PlaybackController player;
    /**
     * Used as the probe latency in onTrackReady and as the third PacketRequest argument while
     * probing. cancelSwitch resets it to 1000.
     */
    public int switchDelayMs = 1000;
    public Surface surface;
    public Handler handler;
    public HandlerThread handlerThread;
    public PlayState playState = PlayState.INITIAL;
    public int connectAttempt;

    public enum TrackType {
        UNKNOWN,
        VIDEO,
        AUDIO
    }
    public static class Stream {
        public int streamId;
        public HandlerRegistry.Resolution resolution;
    }

    public enum Protocol {
        RTMP,
        SLDP,
        ICECAST,
        UNKNOWN
    }
    public static Protocol parseScheme(String url) {
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) {
            return Protocol.UNKNOWN;
        }
        if (scheme.equalsIgnoreCase("http")
                || scheme.equalsIgnoreCase("https")) {
            return Protocol.ICECAST;
        }
        if (scheme.equalsIgnoreCase("sldp")
                || scheme.equalsIgnoreCase("sldps")
                || scheme.equalsIgnoreCase("ws")
                || scheme.equalsIgnoreCase("wss")) {
            return Protocol.SLDP;
        }
        if (scheme.equalsIgnoreCase("rtmp")) {
            return Protocol.RTMP;
        }
        return Protocol.UNKNOWN;
    }
    public enum PlayState {
        INITIAL,
        PLAY_ONE,
        WILL_SWITCH,
        WILL_GO_DOWN,
        STARVATION,
        PROBE
    }

    /**
     * Starts the thread before building the Handler, because getLooper needs a running thread.
     * Every player built by createPlayer posts to this one handler.
     */
    public HandlerRegistry() {
        handlerThread = new HandlerThread("com.example.sldp_player");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

    }
    /**
     * Tears down the whole registry in order: connections, track maps, player, queued callbacks,
     * then the thread. The thread is quit after its callbacks are removed, so no further tasks run
     * on it.
     */
    public void release2() {
        Set<Integer> connIds = streams.keySet();
        for (Integer connId: connIds) {
            ConnectionManager.INSTANCE.removeConnection(connId);
        }
        streams.clear();
        videoTracks.clear();
        audioTracks.clear();
        if (player != null) {
            player.release();
            player = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
            try {
                // Waits at most 500 ms for the looper thread to finish, so release2 does not block
                // indefinitely.
                handlerThread.join(500);
                handlerThread.isAlive();
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag so that the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
            finally {
                // Cleared even when the wait was interrupted, so a second release2 skips this
                // block.
                handlerThread = null;
            }
        }

    }

    /**
     * A null handler means release2 has already run. The single shared player is released whenever
     * any stream is removed.
     */
    public void removeStream(int connId) {
        if (handler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        ConnectionManager.INSTANCE.removeConnection(connId);
        streams.remove(connId);
        videoTracks.remove(connId);
        audioTracks.remove(connId);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Does nothing until onError has created a player. The track's kind is read from the
     * connection's slot description and not from the track itself.
     */
    @Override
    public void onTrackReady(Track track) {
        if (player == null) {
            return;
        }

        Connection conn = ConnectionManager.INSTANCE.connections.get(track.channelId);
        TrackType trackType = conn.getTrack(track.slotId).mediaType;
        switch (trackType) {
            case VIDEO:
                // A video track is played only when the state is INITIAL or WILL_SWITCH. PROBE
                // records a candidate, WILL_GO_DOWN only adopts the track, and PLAY_ONE or
                // STARVATION ignore it.
                switch (playState) {
                    case INITIAL:
                    case WILL_SWITCH: {
                        // The track becomes current and the state becomes PLAY_ONE even when the
                        // player's mode later causes it to be cancelled.
                        currentSample = track;
                        playState = PlayState.PLAY_ONE;
                        SyncPlayer mPlayer = (SyncPlayer) player;

                        MediaType2 playbackMode = mPlayer.playbackMode;
                        String msg;
                        if (playbackMode == MediaType2.AUDIO_ONLY) {
                            msg = String.format("Ignore %s %s %s", track.label, track.mediaType, playbackMode);
                            Log.e("PlayerV16", msg);
                            track.cancel();
                        } else {
                            msg = String.format("Play %s %s %s", track.label, track.mediaType, playbackMode);

                            // A set nextStream means a stream change is under way. The new track
                            // is handed over only when the decoder supports adaptive playback;
                            // otherwise the track is cancelled and the old one keeps playing.
                            if (mPlayer.nextStream != null) {
                                VideoDecoderThread videoDecoder = mPlayer.timeline;
                                if (videoDecoder != null && videoDecoder.adaptivePlayback) {
                                    mPlayer.handler.post(new VideoReadyTask(mPlayer, track));
                                } else {
                                    msg = String.format("Ignore switch to %s", track.label);
                                    Log.e("PlayerV16", msg);
                                    track.cancel();
                                }
                            } else {
                                // Nothing is switching, so the codec is started for this track on
                                // the player's handler.
                                mPlayer.handler.post(new CodecStartTask(mPlayer, track));
                            }
                        }
                        msg = "play" + currentSample.label + "; state=" + playState;
                        break;
                    }
                    case PROBE:{
                        // Labels are compared, so probing the rendition that is already playing
                        // leaves pendingSample and both trackers untouched.
                        if (!track.label.equals(currentSample.label)) {
                            pendingSample = track;

                            // restart throughput measurement on both the probed and the current track
                            ThroughputTracker stats = track.stats;
                            // Only trackers in state 1 or 4 are restarted. A tracker already in
                            // state 2 keeps its running measurement.
                            if (stats.state == 1 || stats.state == 4) {
                                long probeTime = switchDelayMs;
                                stats.bytesAfterStart = 0;
                                stats.startTimestamp = 0;
                                stats.latency = probeTime;
                                stats.state = 2;
                            }

                            stats = currentSample.stats;
                            if (stats.state == 1 || stats.state == 4) {
                                long probeTime = switchDelayMs;
                                stats.bytesAfterStart = 0;
                                stats.startTimestamp = 0;
                                stats.latency = probeTime;
                                stats.state = 2;
                            }
                        }
                        break;
                    }
                    // Adopts the track without posting any task to the player.
                    case WILL_GO_DOWN:
                        currentSample = track;
                        playState = PlayState.PLAY_ONE;

                        Objects.requireNonNull((SyncPlayer) player);
                        break;
                }

                break;
            case AUDIO: {
                // Audio is taken as lastSample regardless of playState. It is then either
                // cancelled for a video-only player or handed to the player's handler.
                lastSample = track;
                SyncPlayer mPlayer = (SyncPlayer) player;

                MediaType2 playbackMode = mPlayer.playbackMode;
                if (playbackMode == MediaType2.VIDEO_ONLY) {
                    Log.e("PlayerV16", String.format("Ignore %s %s %s", track.label, track.mediaType, playbackMode));
                    track.cancel();
                } else {
                    String msg = String.format("Play %s %s %s", track.label, track.mediaType, playbackMode);
                    mPlayer.handler.post(new StateDispatchTask(mPlayer, track));
                }
                break;
            }
        }
    }

    @Override
    public void onTrackEnded(Track track) {
        // Only two cases act: starvation recovery, and the end of the pending switch or probe
        // track. Any other ended track is ignored.
        int connId = track.channelId;
        if (this.playState == PlayState.STARVATION) {
            // playback is recreated only after every subscribed track has stopped
            boolean unsubscribed;
            // Every non-null sample must be in STOP before recovery starts. If neither sample
            // exists, recovery never starts.
            if (currentSample != null && lastSample != null) {
                unsubscribed = currentSample.state == Track.PlayState.STOP && lastSample.state == Track.PlayState.STOP;
            } else if (currentSample != null) {
                unsubscribed = currentSample.state == Track.PlayState.STOP;
            } else if(lastSample != null) {
                unsubscribed = lastSample.state == Track.PlayState.STOP;
            } else {
                unsubscribed = false;
            }
            if (!unsubscribed) {
                return;
            }

            // During starvation the old player must already be gone, so a live one here aborts
            // with an exception rather than being replaced.
            if (player != null) {
                throw new RuntimeException();
            }
            StreamOptions streamOptions = streams.get(connId);
            if (streamOptions == null) {
                return;
            }

            // Builds the new player and returns to INITIAL, so the next video onTrackReady starts
            // the codec again.
            player = createPlayer(connId, surface, streamOptions);
            playState = PlayState.INITIAL;

            if (currentSample != null) {
                NavigableSet<Track> srcTracks = videoTracks.get(track.channelId);
                // Replaces the old video sample with the first track of the connection's video
                // set. If that track is still active, it is cancelled and no packets are requested
                // yet.
                currentSample = srcTracks != null && !srcTracks.isEmpty() ? srcTracks.iterator().next() : null;
                if (currentSample != null && currentSample.state != Track.PlayState.STOP) {
                    currentSample.cancel();
                    return;
                }
            }

            // Example: a bufferMillis of 500 gives 2500, which is passed as the second
            // PacketRequest argument for the audio track first and then the video track.
            int timeMs = 3000 - streamOptions.bufferMillis;
            if (lastSample != null) {
                Connection.PacketRequest request = new Connection.PacketRequest(lastSample.slotId, timeMs, 0);
                ConnectionManager.INSTANCE.queueWrite(connId, request);
            }
            if (currentSample != null) {
                Connection.PacketRequest request = new Connection.PacketRequest(currentSample.slotId, timeMs, 0);
                ConnectionManager.INSTANCE.queueWrite(connId, request);
            }
        } else if (track == pendingSample) {
            // For WILL_SWITCH with state 4, the pending reference is dropped and its slot is
            // requested with zero arguments. For PROBE with state 3, the slot is requested again
            // with switchDelayMs and pendingSample is kept.
            if (playState == PlayState.WILL_SWITCH && state == 4) {
                pendingSample = null;
                Connection.PacketRequest request = new Connection.PacketRequest(track.slotId, 0, 0);
                ConnectionManager.INSTANCE.queueWrite(connId, request);
            } else if (playState == PlayState.PROBE && state == 3) {
                Connection.PacketRequest request = new Connection.PacketRequest(track.slotId, 0, switchDelayMs);
                ConnectionManager.INSTANCE.queueWrite(connId, request);
            }
        }
    }

    /**
     * Latency reports are accepted but have no effect.
     */
    @Override
    public void onLatencyGood(Track t, long latency) {

    }

    @Override
    public void onLatencyWarning(Track t, long latency) {

    }

    /**
     * Builds the player once per registry. It returns early if a player exists, or if the
     * connection lacks options or either track set.
     */
    @Override
    public void onError(int connId) {
        if (player != null) {
            return;
        }
        StreamOptions options = streams.get(connId);
        NavigableSet<Track> videoSet = videoTracks.get(connId);
        NavigableSet<Track> audioSet = audioTracks.get(connId);
        if (options == null || videoSet == null || audioSet == null) {
            return;
        }

        ConnectionManager dispatcher = ConnectionManager.INSTANCE;
        // Moves the connection manager's queued tracks into the sorted sets. Tracks of UNKNOWN
        // kind are skipped.
        for (Track t : dispatcher.getQueued(connId)) {
            String debug = String.format("%d %s %s %s", t.slotId, t.label,  t.mediaType, t.state);

            if (t.mediaType == TrackType.VIDEO) {
                videoSet.add(t);
            }
            else if (t.mediaType == TrackType.AUDIO) {
                audioSet.add(t);
            }
        }

        ErrorCode errorCode;
        MediaType2 mediaType;
        // Works out which media are actually present. With no tracks of either kind, the
        // connection is reported DISCONNECTED with UNKNOWN_FAIL.
        if (videoSet.size() > 0 && audioSet.size() > 0) {
            mediaType = MediaType2.AUDIO_VIDEO;
        } else if (videoSet.size() > 0) {
            mediaType = MediaType2.VIDEO_ONLY;
        } else if (audioSet.size() > 0) {
            mediaType = MediaType2.AUDIO_ONLY;
        } else {
            errorCode = ErrorCode.UNKNOWN_FAIL;

            sendError(connId, ConnectionState.DISCONNECTED, errorCode);
            return;
        }

        // Reconciles the requested mode with what exists. AUDIO_ONLY needs audio, or
        // NO_AUDIO_TRACK is reported. VIDEO_ONLY needs video, or NO_VIDEO_TRACK is reported.
        // AUDIO_VIDEO narrows to what was found, so a stream with audio only becomes AUDIO_ONLY
        // before createPlayer reads the options.
        switch (options.mediaType) {
            case AUDIO_ONLY:
                if (mediaType != MediaType2.VIDEO_ONLY) {
                    options.mediaType = MediaType2.AUDIO_ONLY;
                }
                else {
                    errorCode = ErrorCode.NO_AUDIO_TRACK;

                    sendError(connId, ConnectionState.DISCONNECTED, errorCode);
                    return;
                }
                break;
            case VIDEO_ONLY:
                if (mediaType != MediaType2.AUDIO_ONLY) {
                    options.mediaType = MediaType2.VIDEO_ONLY;
                }
                else {
                    errorCode = ErrorCode.NO_VIDEO_TRACK;
                    sendError(connId, ConnectionState.DISCONNECTED, errorCode);
                    return;
                }
                break;
            case AUDIO_VIDEO:
                options.mediaType = mediaType;
                break;
            default:
                throw new IllegalArgumentException();
        }

        player = createPlayer(connId, surface, options);
        Protocol protocol = parseScheme(options.url);
        // Only SLDP URLs request packets here. The first track of each set the mode allows is
        // requested, with options.port as the second argument.
        if (protocol == Protocol.SLDP) {
            // sources must be set
            NavigableSet<Track> src1 = videoTracks.get(connId);
            NavigableSet<Track> src2 = audioTracks.get(connId);

            if (src1 == null
                    || src2 == null) {
                return;
            }
            Vector<Connection.PacketRequest> tracks = new Vector<>();
            Iterator<Track> iterator;
            if (options.mediaType != MediaType2.AUDIO_ONLY) {
                iterator = src1.iterator();
                if (iterator.hasNext()) {
                    Track track = iterator.next();
                    tracks.add(new Connection.PacketRequest(track.slotId, options.port, 0));
                }
            }
            if (options.mediaType != MediaType2.VIDEO_ONLY) {
                iterator = src2.iterator();
                if (iterator.hasNext()) {
                    Track track = iterator.next();
                    tracks.add(new Connection.PacketRequest(track.slotId, options.port, 0));
                }
            }

            // Locks the manager so the connection cannot be removed between the containsKey check
            // and the request.
            synchronized (dispatcher) {
                if (dispatcher.connections.containsKey(connId)) {
                    Connection conn = dispatcher.connections.get(connId);
                    if (conn != null) {
                        conn.requestPackets(tracks);
                    }
                }
            }
        }

    }

    /**
     * Only acts while a switch target exists. It cancels that target, sets the phase to 5 and
     * restores the default switch delay.
     */
    public final void cancelSwitch() {
        if (pendingSample != null) {
            pendingSample.cancel();
            pendingSample = null;
            state = 5;
            switchDelayMs = 1000;
        }
    }

    public final PlaybackController createPlayer(int connId, Surface surface, StreamOptions options) {
        String id = "scheme=" + parseScheme(options.url);
        String mode = "audio/video mode=" + options.mediaType;

        // The player shares the registry's handler and thread. The lower buffer bound comes from
        // the options, while the upper bound is fixed at 1100.
        PlaybackController mPlayer = new SyncPlayer(handler);
        mPlayer.listener = listener;
        mPlayer.bufferMinMs = options.bufferMillis;
        mPlayer.bufferMaxMs = 1100;
        mPlayer.surface = surface;
        mPlayer.playbackMode = options.mediaType;
        NavigableSet<Track> sources = videoTracks.get(connId);

        // Takes the last track in the video set's ordering as the size limit. With no set or an
        // empty set, maxWidth and maxHeight are left unset.
        Track maxResTrack = sources != null && sources.descendingIterator().hasNext() ? sources.descendingIterator().next() : null;
        if (maxResTrack != null) {
            mPlayer.maxWidth = maxResTrack.window.width;
            mPlayer.maxHeight = maxResTrack.window.height;
        }
        return mPlayer;
    }
    /**
     * Sends an empty JSON object as the payload, so receivers get only the state and error code.
     */
    public final void sendError(int connId, ConnectionState connectionState, ErrorCode errorCode) {
        JSONObject ackOrError = new JSONObject();
        ConnectionManager dispatcher = ConnectionManager.INSTANCE;
        dispatcher.notifyStateChanged(connId, connectionState, errorCode, ackOrError);
    }
}
