/*
 * Switches the player to a new video track and brings up its decoder. It records the track as the
 * next stream and takes the resume time from it. It parses the codec header, then builds an
 * OutputReader that shares the player's surface, size limits and pending-output queue. It
 * configures and starts the reader, then reports UPDATING_VIDEO, or FAILED with CODEC_ERROR.
 */
package app.player;

import app.player.HandlerRegistry.ErrorCode;
import app.player.HandlerRegistry.PlayerState;

public class CodecStartTask implements Runnable{
    public final SyncPlayer player;
    public final Track source;

    public CodecStartTask(SyncPlayer player, Track source) {
        this.player = player;
        this.source = source;
    }

    @Override
    public void run() {
        player.nextStream = source;
        // The resume time is later subtracted from each frame's pts in SyncPlayer to place video
        // on the timeline.
        player.resumeTimeNanos = player.nextStream.firstTimestamp.getEndMs();

        CodecConfig format = CodecConfig.parseSequenceHeader(player.nextStream.mimeType,
                player.nextStream.codecData);
        // An unparseable header is reported as FAILED.
        if (format == null) {
            player.notifyStateChanged(PlayerState.FAILED, ErrorCode.CODEC_ERROR, "Can't parse video sequence header");
            return;
        }

        OutputReader looper = new OutputReader();

        // Publishing the reader as the timeline lets SyncPlayer.releaseOutputBuffer cast it back
        // to OutputReader to release frames.
        player.timeline = looper;
        looper.renderer = player;
        looper.currentSession = player.nextStream;
        looper.maxWidth = player.maxWidth;
        looper.maxHeight = player.maxHeight;
        looper.codecConfig = format;
        looper.surface = player.surface;
        // The queue is shared, so SyncPlayer.releaseDueBuffers drains what this reader's output
        // lands in.
        looper.outputQueue = player.pendingOutputs;
        try {
            // The codec is configured before the thread starts; an exception from either step ends
            // the task without the UPDATING_VIDEO notice.
            looper.configureCodec();
            player.timeline.start();
        } catch (Exception e) {
            player.notifyStateChanged(PlayerState.FAILED, ErrorCode.CODEC_ERROR,
                    e.getMessage());
            return;
        }
        // Notify current state.
        player.notifyStateChanged(PlayerState.UPDATING_VIDEO, ErrorCode.SUCCESS, "");
    }
}
