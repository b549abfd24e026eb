/*
 * A Runnable posted to the renderer's Handler that reacts to a decoder lifecycle state. Ordinal 3
 * reports FAILED with CODEC_ERROR, and ordinal 2 posts the renderer's videoSyncTask when its
 * playbackState has ordinal 1.
 */
package app.player;

public class StateNotifyTask implements Runnable {
  public final VideoDecoderThread owner;
  public final LifecycleState state;

  public StateNotifyTask(VideoDecoderThread owner, LifecycleState state) {
    this.owner = owner;
    this.state = state;
  }

  @Override
  public void run() {
    SyncPlayer renderer = (SyncPlayer) owner.renderer;
    int ordinal = state.ordinal();
    if (ordinal != 2) {
      if (ordinal == 3) {
        renderer.notifyStateChanged(HandlerRegistry.PlayerState.FAILED, HandlerRegistry.ErrorCode.CODEC_ERROR, "");
      }
    } else if (renderer.playbackState.ordinal() == 1) {
      renderer.handler.post(renderer.videoSyncTask);
    }
  }
}
