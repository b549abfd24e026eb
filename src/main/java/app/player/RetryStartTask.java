/*
 * Runnable posted by SyncPlayer.tryStartCodec to run that start check again after a delay.
 */
package app.player;

public class RetryStartTask implements Runnable {
    public final SyncPlayer player;

    public RetryStartTask(SyncPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        SyncPlayer.tryStartCodec(player);
    }
}
