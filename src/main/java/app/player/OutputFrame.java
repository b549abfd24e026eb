package app.player;

// Output index is used to release a raw frame, pts to match them and mark position.

public class OutputFrame {
    public int bufferIndex;
    /**
     * SyncPlayer subtracts resumeTimeNanos from this to place the frame on its timeline.
     */
    public long presentationTimeUs;
}
