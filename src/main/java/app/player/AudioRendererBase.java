/*
 * A renderer thread pulls encoded frames by sequence number from a Track, decodes them with a
 * MediaCodec, and hands decoded output to the subclass's drainOutput. startCodec has to run before
 * the thread starts, since run uses codec without a null check; config, frameSource and listener
 * are set from outside. setRenderState posts each lifecycle change to the listener's handler and
 * records it in renderState, which run reads so it can stop on FAILED. When the loop ends, the
 * codec, the frame source and the AudioTrack are released. The static helpers size and build a
 * 16-bit PCM AudioTrack from the decoder's output format.
 */
package app.player;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public abstract class AudioRendererBase extends Thread {
    public CodecConfig config;

    /**
     * The sequence number to request next; set to one past each frame taken.
     */
    public long nextFrameIndex;

    // 当前从Frames中读取的帧
    public Frame currentFrame;

    public long startTimeUs = -1; // 早于此时间的帧会被跳过，缺省为-1

    // 外部怎么存取frame都行，本类负责的是按照时间周期调用getFrame()和recordFrame()
    public Track frameSource;

    /**
     * Created by releaseFrame from the end time of the first frame released.
     */
    public MediaTime clock;

    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();// reused

    public MediaCodec codec;

    public RenderListener listener;

    public AudioTrack audioTrack;

    /**
     * Requested AudioTrack buffer length in milliseconds; computeBufferSize caps it at 1000.
     */
    public int bufferMs = 1000;

    /**
     * Changed only by setRenderState; run stops looping once it reads FAILED.
     */
    public LifecycleState renderState = LifecycleState.READY;

    /**
     * Holds the message of the exception thrown while building the track, and is sent with the
     * FAILED notification.
     */
    public String errorMessage = "";

    /**
     * The listener must be a SyncPlayer because of the casts below. The switch
     * uses ordinals, so reordering LifecycleState or the player state constants changes which branch
     * runs.
     */
    public void setRenderState(LifecycleState state) {
        String.format("onAudioRenderStateChanged: state=%s", state);
        if (listener == null) {
            return;
        }
        // The listener is cast to PlaybackController for its handler. A missing listener or
        // handler drops the notification, and the early returns also skip the renderState
        // assignment at the end.
        Handler handler = ((PlaybackController) listener).handler;
        if (handler == null) {
            return;
        }
        // The switch runs later on the handler's thread, while renderState is updated at once on
        // the calling thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SyncPlayer player = (SyncPlayer) AudioRendererBase.this.listener;
                switch (state.ordinal()) {
                    case 1: {
                        // Copies the track into the player, read through player.renderer rather
                        // than through this instance.
                        AudioRendererBase renderer = player.renderer;
                        if (renderer != null) {
                            player.audioTrack = renderer.audioTrack;
                        }
                        break;
                    }
                    // Depending on the player's state ordinal, either the audio start task or the
                    // video sync task is posted; any other state posts nothing.
                    case 2:
                        switch (player.playbackState.ordinal()) {
                            case 0:
                                player.handler.post(player.audioStartTask);
                                break;
                            case 2:
                                player.handler.post(player.videoSyncTask);
                                break;
                        }
                        break;
                    // Reports a codec failure with the renderer's last error message, or an empty
                    // message when the player has no renderer.
                    case 3: {
                        AudioRendererBase renderer = player.renderer;
                        player.notifyStateChanged(HandlerRegistry.PlayerState.FAILED, HandlerRegistry.ErrorCode.CODEC_ERROR,
                                renderer != null ? renderer.errorMessage : "");
                        break;
                    }
                }
            }
        });
        renderState = state;
    }

    /**
     * Hands the current frame back to the frame source. currentFrame must be non-null here, as it
     * is when run calls this right after queueing the frame.
     */
    public final void releaseFrame() {
        if (clock == null) {
            // The first call starts the clock at this frame's end time.
            clock = new MediaTime(currentFrame.time.getEndMs());
        }
        if (currentFrame.time.getEndMs() < clock.getEndMs()) {
            // Late frames are still passed on.
        }
        frameSource.recordFrame(currentFrame);
    }

    /**
     * Creates and starts a decoder for config's MIME type; applyToFormat can add keys before
     * configure. createDecoderByType throws IOException when no decoder exists for the type.
     */
    public void startCodec() throws IOException {
        codec = MediaCodec.createDecoderByType(config.mimeType);
        MediaFormat format = MediaFormat.createAudioFormat(
                config.mimeType, config.sampleRate, config.channelCount);
        config.applyToFormat(format);
        format.toString();
        codec.configure(format, null, null, 0);
        codec.start();
    }

    @Override
    public void run() {
        // Each pass queues at most one frame and then drains output; passes that find no frame or
        // no free input buffer skip ahead.
        while (!isInterrupted() && renderState != LifecycleState.FAILED) {
            try {
                // A frame still held from an earlier pass, after an input-buffer timeout, is
                // retried before the next one is fetched.
                if (currentFrame == null) {
                    currentFrame = frameSource.getFrame(nextFrameIndex);
                }
                if (currentFrame == null) {
                    // 定时调用本循环
                    TimeUnit.MILLISECONDS.sleep(30);
                    continue;
                }
                nextFrameIndex = currentFrame.sequence + 1;

                // Frames whose end time is below startTimeUs are dropped without decoding; with
                // the default of -1, no frame is dropped.
                if (currentFrame.time.getEndMs() < startTimeUs) {
                    currentFrame = null;
                    continue;
                }

                // Waits up to 100 ms (100000 µs) for an input buffer; on timeout currentFrame is
                // kept and tried again.
                int index = codec.dequeueInputBuffer(100000);
                if (index < 0) {
                    continue;
                }
                ByteBuffer byteBuffer = codec.getInputBuffer(index);
                // The whole frame goes into one input buffer, and its end time converted to
                // microseconds becomes the presentation time.
                byteBuffer.put(currentFrame.data);
                byteBuffer.flip();
                codec.queueInputBuffer(
                        index, 0, currentFrame.data.length,
                        TimeUnit.MILLISECONDS.toMicros(currentFrame.time.getEndMs()), 0);

                // The frame is handed back before draining, and clearing currentFrame makes the
                // next pass fetch nextFrameIndex.
                releaseFrame();
                currentFrame = null;

                drainOutput();
            } catch (InterruptedException e) {
                // Restoring the interrupt flag makes the loop condition false, so the thread falls
                // through to cleanup.
                Thread.currentThread().interrupt();
                continue;
            }
        }

        // Cleanup runs on this thread after the loop and also cancels the frame source and
        // releases the track.
        if (codec != null) {
            codec.release();
            codec = null;
        }

        if (frameSource != null) {
            frameSource.cancel();
            frameSource = null;
        }

        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    public abstract void drainOutput() throws InterruptedException;

    /**
     * Maps a channel count to an output mask; counts 3, 5 and 7 add a centre channel to the next
     * smaller layout, and any count outside 1 to 8 gives -1.
     */
    public static int channelCountToMask(int channelCount) {
        switch (channelCount) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            case 3:
                return AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 4:
                return AudioFormat.CHANNEL_OUT_QUAD;
            case 5:
                return AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 7:
                return AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
            case 8:
                return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
            default:
                return -1;
        }
    }

    /**
     * Converts the requested milliseconds of 16-bit PCM to bytes, rounds down to a multiple of the
     * platform minimum, and adds one minimum. For example, 1000 ms of stereo at 44100 Hz is 176400
     * bytes; with a minimum of 14144 that is 12 whole minimums (169728), plus 14144 gives 183872.
     */
    public static int computeBufferSize(MediaFormat format, int backBufferMs) {
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int channelMask = channelCountToMask(channelCount);
        final int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        final int encoding = AudioFormat.ENCODING_PCM_16BIT;
        final int mimimumSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding);
        if (backBufferMs > 1000) {
            backBufferMs = 1000;
        }
        final double factor = backBufferMs / 1000.0;
        // Two bytes per sample per channel, matching ENCODING_PCM_16BIT.
        final int byteRate = 2 * channelCount * sampleRate;
        // The added minimum keeps the result at least one minimum even for 0 ms.
        return (int)(factor * byteRate) / mimimumSize * mimimumSize + mimimumSize;
    }

    /**
     * Builds a media/movie AudioTrack in 16-bit PCM, sized by computeBufferSize with bufferMs.
     * AudioTrack.Builder throws when the parameters are rejected, and AudioRenderer catches that.
     */
    public final AudioTrack createAudioTrack(MediaFormat format) {
        int channelMask = channelCountToMask(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        final int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        return new AudioTrack.Builder()
                .setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                .build()
                ).setAudioFormat(
                        new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRate)
                                .setChannelMask(channelMask)
                                .build()
                ).setBufferSizeInBytes(computeBufferSize(format, bufferMs))
                .build();
    }
}
