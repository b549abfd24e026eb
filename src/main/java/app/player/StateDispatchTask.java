/*
 * Sets the player's active stream, then starts playback in the way the playback mode calls for.
 */
package app.player;

public class StateDispatchTask implements Runnable {
    public final Track source;
    public final SyncPlayer player;

    public StateDispatchTask(SyncPlayer player, Track source) {
        this.player = player;
        this.source = source;
    }

    @Override
    public void run() {
        player.activeStream = source;
        // Dispatch by the declaration order of the playback mode.
        switch (player.playbackMode.ordinal()) {
            case 0:
                player.startAudio();
                break;
            case 2:
                SyncPlayer.tryStartCodec(player);
                break;
        }
    }
}
