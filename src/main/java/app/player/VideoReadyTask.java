/*
 * Queues a new video track on the running decoder thread. It sets the thread's next session and
 * the player's next stream, then reports UPDATING_VIDEO, the state videoSyncTask requires.
 */
package app.player;

import static app.player.HandlerRegistry.PlayerState.UPDATING_VIDEO;

import app.player.HandlerRegistry.ErrorCode;

public class VideoReadyTask implements Runnable {

    public final SyncPlayer player;
    public final Track source;

    public VideoReadyTask(SyncPlayer player, Track source) {
        this.player = player;
        this.source = source;
    }

    @Override
    public void run() {
        VideoDecoderThread active = player.timeline;
        // Does nothing when no decoder thread or clock exists, as after release() nulls them.
        if (active == null || player.clock == null) return;

        active.nextSession = source;
        player.nextStream = source;
        player.notifyStateChanged(UPDATING_VIDEO, ErrorCode.SUCCESS, "");
    }
}
