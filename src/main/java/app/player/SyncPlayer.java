/*
 * Keeps decoded video frames in step with a reference clock. Frames wait in pendingOutputs. On
 * each TimeAnimator tick, the clock listener reads either the audio renderer's position
 * (AUDIO_VIDEO mode) or the animator's elapsed time, then drops late frames and renders due ones
 * through the video codec. Handler runnables poll every 100 ms to start playback once enough is
 * buffered and to sample the audio position. Positions that fall more than bufferMaxMs behind
 * elapsed time lead to FAILED. release() runs teardown on the handler thread and blocks until it
 * finishes.
 */
package app.player;

import static app.player.HandlerRegistry.ErrorCode.NO_DATA;
import static app.player.HandlerRegistry.MediaType2.AUDIO_VIDEO;
import static app.player.HandlerRegistry.PlayerState.BUFFERING;
import static app.player.HandlerRegistry.PlayerState.FAILED;
import static app.player.HandlerRegistry.PlayerState.PLAYING;
import static app.player.HandlerRegistry.PlayerState.UPDATING_VIDEO;

import android.animation.TimeAnimator;
import android.os.Handler;
import android.util.Log;

import app.player.HandlerRegistry.ErrorCode;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class SyncPlayer extends PlaybackController {
    /**
     * Concurrent queue that the OutputReader receives as its outputQueue; releaseOutputBuffer
     * removes its head.
     */
    public Queue<OutputFrame> pendingOutputs = new ConcurrentLinkedQueue<>();

    // Reference clock for synchronization controlled by audio codec or time animator.
    public TimeAnimator clock = new TimeAnimator();

    /**
     * Pts of the last released frame minus resumeTimeNanos; checkDataStarvation compares it with
     * elapsed time.
     */
    public long videoPosition;
    /**
     * Last audio renderer position, written by the clock listener or audioPositionTask.
     */
    public long audioPosition;

    public SyncPlayer(Handler handler) {
        super(handler);
    }

    @Override
    public void release() {
        // The clock stops first so no further tick reaches the renderer, then the timeline and
        // renderer threads are interrupted and joined. Each field is nulled in finally, even if
        // the join is interrupted.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (clock != null) {
                    clock.end();
                    clock = null;
                }
                if (timeline != null) {
                    try {
                        timeline.interrupt();
                        timeline.join();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the handler thread's interrupted status
                        // is kept.
                        Thread.currentThread().interrupt();
                    } finally {
                        timeline = null;
                    }
                }
                if (renderer != null) {
                    try {
                        renderer.interrupt();
                        renderer.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } finally {
                        renderer = null;
                    }
                }
            }
        };

        // Dropping queued callbacks, such as the 100 ms polling tasks, keeps them from running
        // before teardown.
        handler.removeCallbacksAndMessages(null);
        FutureTask<Void> future = new FutureTask<>(task, null);
        handler.post(future);
        try {
            // Blocks the caller until the handler has run the teardown; interruption or a task
            // failure is swallowed and release returns anyway.
            future.get();
        } catch (InterruptedException | ExecutionException e) {
        }
    }

    // Drops late frames, then renders the next frame if it is due.
    public static void releaseDueBuffers(SyncPlayer player, long audioTime) {
        // Only the drop of a late frame repeats the loop, so each call drops any number of late
        // frames and renders at most one due frame.
        boolean addThresholdUs = false;
        while (!addThresholdUs) {
            OutputFrame frame = player.pendingOutputs.peek();
            if (frame != null) {
                // Current video presentation time relative to the timeline.
                long videoTime = frame.presentationTimeUs - player.resumeTimeNanos;
                // Example: pts 5000 and resumeTimeNanos 1000 give videoTime 4000. At audioTime
                // 4500, diffUs is -500, so in AUDIO_VIDEO mode the frame is dropped. At audioTime
                // 4100, diffUs is -100, and since 4000 < 4100 the frame is rendered.
                long diffUs = videoTime - audioTime;
                if (diffUs < -300 && player.playbackMode == AUDIO_VIDEO) {
                    player.releaseOutputBuffer(frame, false);
                    continue;
                }
                // A frame that is not yet due stays queued for a later tick.
                if (videoTime < audioTime) {
                    player.releaseOutputBuffer(frame, true);
                }
            }
            addThresholdUs = true;
        }
    }

    /**
     * The caller must pass the queue head, since remove() discards the head whatever frame is
     * given, and it throws if the queue is empty.
     */
    public final void releaseOutputBuffer(OutputFrame frame, boolean render) {
        pendingOutputs.remove();
        OutputReader looper = (OutputReader) timeline;
        looper.codec.releaseOutputBuffer(frame.bufferIndex, render);
        // Records the last pts on the reader and the video position used by the starvation check.
        looper.lastPts = new MediaTime(frame.presentationTimeUs);
        videoPosition = frame.presentationTimeUs - resumeTimeNanos;
    }

    // Releases due video frames on every clock tick.
    public TimeAnimator.TimeListener clockListener = new TimeAnimator.TimeListener() {
        @Override
        public void onTimeUpdate(TimeAnimator timeAnimator, long totalTime, long deltaTime) {
            // In AUDIO_VIDEO mode the audio position drives sync; in other modes the animator's
            // total elapsed time does.
            if (playbackMode == AUDIO_VIDEO) {
                if (renderer == null) return;
                long audioTime = ((AudioRenderer) renderer).getPlaybackPosition();
                // If not playing yet
                if (audioTime == -1) return;

                // audioPosition is updated only after a reading other than -1.
                releaseDueBuffers(SyncPlayer.this, audioTime);
                audioPosition = audioTime;
            } else {
                releaseDueBuffers(SyncPlayer.this, totalTime);
            }
            markTime();
            checkDataStarvation();
        }
    };

    public Runnable videoSyncTask = new Runnable() {
        @Override
        public void run() {
            // Any failed guard returns without reposting, which ends the 100 ms polling.
            if (playbackState != UPDATING_VIDEO || nextStream == null || timeline == null
                    || clock == null) return;

            // Buffered span is the start of the last timestamp minus the start of the first; for
            // example, 1200 - 200 gives 1000 ms.
            long videoDuration = nextStream.lastTimestamp.getStartMs() -
                    nextStream.firstTimestamp.getStartMs();
            String.format("Video cache %dms", videoDuration);

            // Start playback once enough video is buffered.
            if (videoDuration >= bufferMinMs) {
                // Attaching the listener and starting the clock begins frame release; audio
                // playback starts in the same step.
                clock.setTimeListener(clockListener);
                clock.start();
                if (audioTrack != null) audioTrack.play();

                notifyStateChanged(PLAYING, ErrorCode.SUCCESS, "");
            } else { // Data not ready.
                handler.postDelayed(videoSyncTask, 100);
            }
        }
    };

    /**
     * Needs activeStream to be set, as StateDispatchTask does. The renderer starts from
     * resumeTimeNanos and buffers bufferMinMs before playing.
     */
    public void startAudio() {
        renderer = new AudioRenderer();

        Track source = activeStream;
        CodecConfig format = CodecConfig.parseSequenceHeader(source.mimeType, source.codecData);
        if (format == null) {
            notifyStateChanged(FAILED, ErrorCode.CODEC_ERROR, "Can't parse audio sequence header");
            return;
        }

        renderer.listener = this;
        renderer.frameSource = source;
        renderer.config = format;
        renderer.startTimeUs = resumeTimeNanos;
        renderer.bufferMs = bufferMinMs;

        try {
            // The codec starts before the thread; an exception from either step is reported as
            // FAILED with CODEC_ERROR.
            renderer.startCodec();
            renderer.start();
        } catch (Exception e) {
            notifyStateChanged(FAILED, ErrorCode.CODEC_ERROR, e.getMessage());
        }
    }

    public Runnable audioStartTask = new Runnable() {
        @Override
        public void run() {
            // Polls every 100 ms until audioDuration reaches bufferMinMs, then plays and hands off
            // to audioPositionTask; a failed guard stops the polling.
            if (playbackState != BUFFERING || activeStream == null || renderer == null
            || audioTrack == null) return;

            long audioDuration = activeStream.lastTimestamp.getStartMs() -
                    activeStream.firstTimestamp.getStartMs();
            String.format("Audio cache %dms", audioDuration);

            if (audioDuration >= bufferMinMs) {
                audioTrack.play();

                notifyStateChanged(PLAYING, ErrorCode.SUCCESS, "");
                handler.postDelayed(audioPositionTask, 100);
            } else {
                handler.postDelayed(audioStartTask, 100);
            }
        }
    };

    public Runnable audioPositionTask = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 100 ms until the renderer is null or the handler's
            // callbacks are removed.
            if (renderer == null) return;
            audioPosition = ((AudioRenderer) renderer).getPlaybackPosition();
            markTime();
            checkDataStarvation();
            handler.postDelayed(audioPositionTask, 100);
        }
    };

    public void checkDataStarvation() {
        // Elapsed playback time in ms is lastUpdateNanos minus startTimeNanos.
        long playbackTime = TimeUnit.NANOSECONDS.toMillis(lastUpdateNanos - startTimeNanos);

        if (activeStream != null) {
            long audioDeficit = audioPosition - playbackTime;
            // Example: with bufferMaxMs 2000 and audioPosition 3000, a playbackTime of 5500
            // exceeds 5000, so FAILED is reported. The state check stops repeat notices on later
            // ticks.
            if (playbackTime > audioPosition + bufferMaxMs) {
                Log.e("PlayerV16", String.format(Locale.ENGLISH,
                        "No audio data %dms", audioDeficit));
                if (playbackState != FAILED) {
                    notifyStateChanged(FAILED, NO_DATA, "");
                }
            }
        }
        // Same test for video, run separately, using the position of the last released frame.
        if (nextStream != null) {
            long videoDeficit = videoPosition - playbackTime;
            if (playbackTime > videoPosition + bufferMaxMs) {
                Log.e("PlayerV16", String.format(Locale.ENGLISH,
                        "No video data %dms", videoDeficit));
                if (playbackState != FAILED) {
                    notifyStateChanged(FAILED, NO_DATA, "");
                }
            }
        }
    }

    // Starts audio once the video start time is known, otherwise retries later.
    public static void tryStartCodec(SyncPlayer player) {
        // -1 marks the resume time as unset; CodecStartTask assigns it from the video track, and
        // until then the check is reposted every 100 ms.
        if (player.resumeTimeNanos != -1) {
            player.startAudio();
        } else {
            player.handler.postDelayed(new RetryStartTask(player), 100);
        }
    }
}
