/*
 * Counts received frame bytes for a track and measures the span of frame timestamps seen while
 * collecting; recordChunk is called once per frame.
 */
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
    // Latest arrival delay of a frame behind the newest one, and the clock correction added to it
    public long    delay;
    public long    clockOffset;

    // collection state: 2 = waiting for first frame, 3 = collecting, 4 = done
    public int     state;

    public Track stream;

    public ThroughputTracker(Track stm) {
        this.state = 1;
        stream = stm;
    }

    /**
     * Every frame adds to totalBytes. In state 2 the first frame's start is saved and collecting
     * begins. In state 3 bytes go to bytesAfterStart until a frame's start plus 100 ms reaches
     * startTimestamp plus latency. Latency then takes that frame's offset from the first, and
     * state becomes 4.
     */
    public void recordChunk(Frame frame) {
        totalBytes += frame.data.length;

        // check for first frame,
        if (state == 2) {
            startTimestamp = frame.time.getStartMs();
            System.nanoTime();
            state = 3;
        }

        if (state == 3) {
            bytesAfterStart += frame.data.length;

            if (frame.time.getStartMs() + 100L >= startTimestamp + latency) {
                latency = frame.time.getStartMs() - startTimestamp;
                System.nanoTime();
                state = 4;
            }
        }

    }
}
