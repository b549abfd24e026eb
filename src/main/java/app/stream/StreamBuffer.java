package app.stream;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StreamBuffer {
    /**
     * Identity map used only as an allow-list: parseAacHeader rejects any 5-bit object type
     * outside 1 to 6.
     */
    public static final Map<Integer, Integer> aacObjectTypes;
    public static final Map<Integer, Integer> sampleRates;

    static {
        Map<Integer, Integer> types = new HashMap<>();

        types.put(1, 1);  // AAC Main
        types.put(2, 2);  // AAC LC (Low Complexity)
        types.put(3, 3);  // AAC SSR (Scalable Sample Rate)
        types.put(4, 4);  // AAC LTP (Long Term Prediction)
        types.put(5, 5);  // SBR (Spectral Band Replication)
        types.put(6, 6);  // AAC Scalable

        aacObjectTypes = Collections.unmodifiableMap(types);

        // sampling frequency index -> sample rate in Hz
        Map<Integer, Integer> rates = new HashMap<>();

        rates.put(0, 96000);
        rates.put(1, 88200);
        rates.put(2, 64000);
        rates.put(3, 48000);
        rates.put(4, 44100);
        rates.put(5, 32000);
        rates.put(6, 24000);
        rates.put(7, 22050);
        rates.put(8, 16000);
        rates.put(9, 12000);
        rates.put(10, 11025);
        rates.put(11, 8000);
        rates.put(12, 7350);

        sampleRates = Collections.unmodifiableMap(rates);
    }

    /**
     * Fields other than data are filled in by parseAacHeader; equals compares only the data bytes,
     * so two frames with the same bytes are equal whatever their parsed fields.
     */
    public static class AacFrame {
        public int objectType; // MPEG-4 Audio Object Types
        public int sampleRate; // sample freq in Hz
        public int frequencyIndex;
        public int channelCount;

        public byte[] data;

        @Override
        public boolean equals(Object other) {
            if (this == other)
                return true;
            if (other == null || AacFrame.class != other.getClass())
                return false;

            AacFrame frame = (AacFrame) other;
            return Arrays.equals(this.data, frame.data);
        }
    }

    public static class StreamConfig {
        public String name;

        public byte[] csd0;
        public byte[] csd1;
        public byte[] csd2;

        @Override
        public boolean equals(Object other) {
            if (this == other)
                return true;
            if (other == null || StreamConfig.class != other.getClass())
                return false;

            StreamConfig config = (StreamConfig) other;
            // Equality needs the same name and identical contents in all three csd arrays.
            return this.name.equals(config.name)
                    && Arrays.equals(this.csd0, config.csd0)
                    && Arrays.equals(this.csd1, config.csd1)
                    && Arrays.equals(this.csd2, config.csd2);
        }
    }

    /**
     * Ring buffer: the frame with sequence number n lives in slot n % capacity and is overwritten
     * once capacity further frames are pushed.
     */
    public MediaFrame[] buffer;
    /**
     * Total frames ever pushed, which is also the sequence number the next frame will get.
     */
    public long writeIndex = 0;
    public int capacity;
    /**
     * Furthest a reader may lag behind writeIndex; capacity is at least this, so clamped reads
     * always land on a frame still in the buffer.
     */
    public int lookback;

    public volatile StreamConfig config;

    public volatile AacFrame lastFrame;

    /**
     * Count of increasing video intervals summed before smoothing and the frameRate estimate
     * begin.
     */
    public int pendingSkips = 10;
    /**
     * After warm-up each interval decays this by a tenth and adds the new delta, so it settles
     * near ten times the average interval.
     */
    public long drift = 0;
    public long lastVideoTime = -1;
    public volatile double frameRate = -1;

    public void parseAacHeader(AacFrame audioFrame) {
        if (audioFrame.data.length < 2) {
            Log.e("StreamBuffer", "Wrong aac header length: " + audioFrame.data.length);
            return;
        }

        // The first two bytes hold a 5-bit object type, a 4-bit frequency index and a 4-bit
        // channel count; e.g. 0x12 0x10 gives type 2, index 4 (44100 Hz) and 2 channels.
        int objectType = ((audioFrame.data[0] & 0xff) & 0xf8) >> 3;
        Integer decodedObjectType = aacObjectTypes.get(objectType);

        if (decodedObjectType == null) {
            Log.e("StreamBuffer", "Unsupported aac object type: " + objectType);
            return;
        }

        int freqIndex = ((((audioFrame.data[0] & 0xff) & 0x7) << 1)
                | (((audioFrame.data[1] & 0xff) & 0x80) >> 7));

        Integer freqRate = sampleRates.get(freqIndex);
        if (freqRate == null) {
            Log.e("StreamBuffer", "Unsupported aac frequency");
            return;
        }

        int channelCount = ((audioFrame.data[1] & 0xff) & 0x78) >> 3;
        // On any rejected field the method returns early, leaving the frame's fields and lastFrame
        // unchanged.
        if (channelCount < 1 || channelCount > 8) {
            Log.e("StreamBuffer", "Unsupported channel configuration");
            return;
        }

        audioFrame.frequencyIndex = freqIndex;
        audioFrame.objectType = decodedObjectType;
        audioFrame.sampleRate = freqRate;
        audioFrame.channelCount = channelCount;

        lastFrame = audioFrame;

        String.format("aac objectType=%d sampleRate=%d frequencyIndex=%d channelCount=%d",
                audioFrame.objectType,
                audioFrame.sampleRate,
                audioFrame.frequencyIndex,
                audioFrame.channelCount);
    }

    /**
     * Returns null for frames not yet written; the returned frame's sequenceNumber can be later
     * than requested, e.g. writeIndex 1000 with lookback 300 turns a request for 500 into 700.
     */
    public synchronized MediaFrame getSample(long sequenceNumber) {
        long nextIndex = sequenceNumber;
        if (nextIndex >= writeIndex)
            return null;

        // clamp readers that fell too far behind to the oldest retained frame
        if (writeIndex - nextIndex > lookback) {
            if (writeIndex < lookback)
                nextIndex = 0;
            else
                nextIndex = writeIndex - lookback;
        }

        return buffer[(int) (nextIndex % capacity)];
    }

    public synchronized void push(MediaFrame frame) {
        if (frame.kind == MediaFrame.Kind.VIDEO) {
            // Only strictly increasing timestamps feed the estimate, but lastVideoTime is updated
            // either way.
            long videoTime = frame.ptsOffset / 1000;

            if (lastVideoTime != -1 && videoTime > lastVideoTime) {
                if (pendingSkips > 0) {
                    pendingSkips--;
                } else {
                    drift -= drift / 10;
                }

                long delta = (videoTime - lastVideoTime);
                drift += delta;

                if (pendingSkips == 0) {
                    // With frames 40 units apart, the ten warm-up deltas sum to 400, giving 25,
                    // and each later step keeps 400 (400 - 40 + 40).
                    frameRate = 10000.0 / drift;
                }
            }

            lastVideoTime = videoTime;
        }

        // The sequence number is stamped before storing so readers can tell which position they
        // actually received.
        frame.sequenceNumber = writeIndex;
        buffer[(int)(writeIndex % capacity)] = frame;
        writeIndex++;
    }

    public StreamBuffer(int size, int videoBufferingMs) {
        this.lookback = videoBufferingMs;
        // videoBufferingMs is used directly as the lookback frame count, and capacity is raised to
        // at least that value.
        this.capacity = Math.max(size, videoBufferingMs);
        buffer = new MediaFrame[capacity];
    }
}
