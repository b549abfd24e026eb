package app.player;

/**
 * Callbacks from Track, looked up per channel through ConnectionManager sessions.
 */
public interface TrackListener {

    void onTrackReady(Track track);

    void onTrackEnded(Track track);

    void onError(int slotId);

    void onLatencyWarning(Track track, long wallEpochDelayMs);

    void onLatencyGood(Track track, long wallEpochDelayMs);
}
