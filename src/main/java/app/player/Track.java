/*
 * Buffers the frames of one audio or video track in a fixed-size ring and reports readiness and
 * latency to the listener for its channel. Each add*Frame method wraps incoming data in a Frame
 * numbered by frameSequence and passes it to storeFrame. storeFrame records timestamps and
 * statistics, gives the frame its ring sequence and stores it at nextFrameIndex modulo capacity.
 * The first frame, or for video the first keyframe, sets mimeType and triggers onTrackReady once.
 * getFrame reads frames back by sequence, and cancel queues this slot for closing in the
 * ConnectionManager.
 */
package app.player;

import java.util.Arrays;
import java.util.Objects;
import java.util.Vector;

public class Track {
    public enum PlayState {
        STOP, PLAY
    }

    // Type of the track (AUDIO/VIDEO)
    public HandlerRegistry.TrackType mediaType;

    // Channel and slot the track belongs to
    public int channelId = -1;
    public int slotId = -1;

    public int width, height;
    public int timescale;

    // The decoder or player state of the track.
    public PlayState state = PlayState.STOP;

    public String label;
    public HandlerRegistry.Resolution window = new HandlerRegistry.Resolution(-1, -1);

    public boolean started;
    public String mimeType;
    /**
     * Set when the track starts: the first four bytes of the first MPEG frame, or the whole first
     * VP8 or VP9 keyframe. The other add methods leave it unset.
     */
    public byte[] codecData;

    public int capacity;
    public MediaTime firstTimestamp, lastTimestamp;

    /**
     * Ring of capacity slots, allocated on the first storeFrame call.
     */
    public Frame[] frames;
    /**
     * Count of frames ever stored, which is also the sequence the next frame receives.
     */
    public long nextFrameIndex;

    /**
     * The constructor reads this before anything assigns it, so at that point it is zero.
     */
    public int minCapacity;
    /**
     * Pre-incremented on every add*Frame call, so the Frame factories see 1, 2, 3 and so on. It is
     * separate from the ring sequence.
     */
    public long frameSequence;

    public ThroughputTracker stats = new ThroughputTracker(this);

    /**
     * Audio track with a 500-frame ring.
     */
    public static Track createAudioTrack() {
        Track t = new Track(500);
        t.mediaType = HandlerRegistry.TrackType.AUDIO;
        return t;
    }

    /**
     * capacity must end up positive, because storeFrame and getFrame take indices modulo it.
     */
    public Track(int capacity) {
        this.capacity = Math.max(capacity, minCapacity);
    }

    /**
     * Queues this track's slot under its channel in pendingCloses only if that channel has a
     * session; otherwise the call has no effect. The per-channel Vector is created on first use,
     * and cancelling the same slot twice adds it twice.
     */
    public void cancel() {
        new StringBuilder("cancel ").append(mediaType).append(" ").append(label).toString();
        Objects.requireNonNull(stats);
        ConnectionManager dispatcher = ConnectionManager.INSTANCE;
        int channel = channelId;
        int slot = slotId;
        synchronized (dispatcher) {
            // remember the slot as cancelled for a known channel
            if (dispatcher.sessions.containsKey(channel)) {
                if (!dispatcher.pendingCloses.containsKey(channel)) {
                    dispatcher.pendingCloses.put(channel, new Vector<>());
                }
                dispatcher.pendingCloses.get(channel).add(slot);
            }
        }
    }

    public void recordFrame(Frame frame) {

        // audio frames are not tracked
        if (this.mimeType != null && this.mimeType.startsWith("audio"))
            return;

        ThroughputTracker tracker = this.stats;
        tracker.totalBytes += (long) frame.data.length;
        // Delay is the newest stored timestamp minus this frame's time plus clockOffset. For
        // example, 10,300 ms minus 10,150 ms with offset 0 gives 150, reported as good. Values
        // from 200 to 499 raise a warning, and 500 or more raise no callback. storeFrame must
        // already have run so that lastTimestamp is set.
        long delay = tracker.stream.lastTimestamp.getStartMs() - frame.time.getStartMs() + tracker.clockOffset;
        tracker.delay = delay;
        if (delay < 200L) {
            TrackListener cb = ConnectionManager.INSTANCE.getSession(tracker.stream.channelId);
            if (cb != null) {
                cb.onLatencyGood(tracker.stream, tracker.delay);
            }
        } else if (delay < 500L) {
            TrackListener cb = ConnectionManager.INSTANCE.getSession(tracker.stream.channelId);
            if (cb != null) {
                cb.onLatencyWarning(tracker.stream, tracker.delay);
            }
        }
    }

    /**
     * Returns the new count of stored frames. With capacity 500, the frame given sequence 500 goes
     * to slot 0 and replaces sequence 0.
     */
    public final synchronized long storeFrame(Frame frame) {
        if (firstTimestamp == null)
            firstTimestamp = frame.time;
        lastTimestamp = frame.time;
        frame.sequence = nextFrameIndex;
        if (frames == null) {
            frames = new Frame[capacity];
        }

        stats.recordChunk(frame);
        frames[(int) (nextFrameIndex % capacity)] = frame;

        nextFrameIndex++;

        return nextFrameIndex;
    }

    public synchronized void addMpegFrame(long timestamp, byte[] frame) {
        storeFrame(Frame.createAudio(++frameSequence, frame, timestamp, 0, timescale));
        if (!started) {
            started = true;
            mimeType = "audio/mpeg";
            // Keeps only the four-byte header of the first frame, which is the minimum
            // parseSequenceHeader's MPEG branch needs.
            codecData = Arrays.copyOfRange(frame, 0, 4);
            TrackListener cb = ConnectionManager.INSTANCE.getSession(channelId);
            if (cb != null) {
                cb.onTrackReady(this);
            }
        }
    }

    public synchronized void addAudioFrame(long timestamp, byte[] frame) {
        storeFrame(Frame.createAudio(++frameSequence, frame, timestamp, 0, timescale));

        if (!started) {
            started = true;
            // This string equals MediaFormat.MIMETYPE_AUDIO_AAC.
            mimeType = "audio/mp4a-latm";
            TrackListener cb = ConnectionManager.INSTANCE.getSession(channelId);
            if (cb != null) {
                cb.onTrackReady(this);
            }
        }
    }

    public synchronized void addAvcFrame(long timestamp, int cto, byte[] naluData, boolean keyFrame) {
        storeFrame(Frame.createNalu(++frameSequence, naluData, timestamp, cto, timescale, keyFrame));

        // Video tracks stay unstarted until a keyframe arrives, though earlier frames are still
        // stored.
        if (!started && keyFrame) {
            started = true;
            mimeType = "video/avc";
            TrackListener cb = ConnectionManager.INSTANCE.getSession(channelId);
            if (cb != null) {
                cb.onTrackReady(this);
            }
        }
    }

    public synchronized void addHevcFrame(long timestamp, int cto, byte[] frame, boolean keyFrame) {
        storeFrame(Frame.createNalu(++frameSequence, frame, timestamp, cto, timescale, keyFrame));

        if (!started && keyFrame) {
            started = true;
            mimeType = "video/hevc";
            TrackListener cb = ConnectionManager.INSTANCE.getSession(channelId);
            if (cb != null) {
                cb.onTrackReady(this);
            }
        }
    }

    public synchronized void addVp8Frame(long timestamp, int cto, byte[] frame, boolean keyFrame) {
        storeFrame(Frame.createVpx(++frameSequence, frame, timestamp, cto, timescale, keyFrame));
        if (!started && keyFrame) {
            started = true;
            // The keyframe itself serves as codec data, since parseSequenceHeader's VP8 and VP9
            // branches read width and height from such a frame.
            codecData = frame;
            mimeType = "video/x-vnd.on2.vp8";
            TrackListener cb = ConnectionManager.INSTANCE.getSession(channelId);
            if (cb != null) {
                cb.onTrackReady(this);
            }
        }
    }

    public synchronized void addVp9Frame(long timestamp, int cto, byte[] frame, boolean keyFrame) {
        storeFrame(Frame.createVpx(++frameSequence, frame, timestamp, cto, timescale, keyFrame));
        if (!started && keyFrame) {
            started = true;
            codecData = frame;
            mimeType = "video/x-vnd.on2.vp9";
            TrackListener cb = ConnectionManager.INSTANCE.getSession(channelId);
            if (cb != null) {
                cb.onTrackReady(this);
            }
        }
    }

    /**
     * Returns null for sequences not yet stored. An older sequence whose slot has been reused
     * returns the newer frame, so callers can compare frame.sequence.
     */
    public synchronized Frame getFrame(long sequence) {
        if (sequence >= nextFrameIndex)
            return null;

        int index = (int) (sequence % capacity);
        return frames[index];
    }

}
