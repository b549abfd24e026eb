package app.player;

public class ThroughputTracker {
    // Total received bytes since counter start
    public long    totalBytes;
    public long    startTime;
    // Received bytes since the first frame was seen
    public long    bytesAfterStart;
    // Clock value of the first frame seen after collecting started
    public long    startTimestamp;
    public long    latency;
    public long    packetCount;
    public long    lastSeen;

    // collection state: 2 = waiting for first frame, 3 = collecting, 4 = done
    public int     state;

    public RtmpStream stream;

    public ThroughputTracker(RtmpStream stm) {
        this.state = 1;
        stream = stm;
    }

    public void recordChunk(AudioFrame frame) {
        totalBytes += frame.data.length;

        // check for first frame,
        if (state == 2) {
            startTimestamp = frame.clock.now();
            System.nanoTime();
            state = 3;
        }

        if (state == 3) {
            bytesAfterStart += frame.data.length;

            if (frame.clock.now() + 100L >= startTimestamp + latency) {
                latency = frame.clock.now() - startTimestamp;
                System.nanoTime();
                state = 4;
            }
        }

    }
}
