/*
 * Writes frames taken from a StreamBuffer into a MediaMuxer on a background thread. Track formats
 * are registered first. Once the tracks that the mode needs have indices and a muxer exists,
 * startWriterIfReady starts a single writer thread. That thread polls the buffer by sequence
 * number and skips video until the first keyframe, writing samples until it is interrupted or the
 * muxer throws. release then clears the recorder and ends in STOPPED. The track indices and the
 * thread start are guarded by lock.
 */
package app.stream;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.util.Log;

import com.calvivex.app.LarixBroadCast.MainActivityBase;
import com.calvivex.app.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Objects;

public class StreamRecorder {

    public Streamer.StateListener listener;
    public int audioTrackIndex = -1;
    public int videoTrackIndex = -1;
    public Streamer.StreamMode mode;
    public StreamBuffer streamBuffer;
    /**
     * Sequence number of the next frame to ask the buffer for.
     */
    public long nextTimestamp;
    public MediaMuxer muxer;
    public Object lock = new Object();
    public Thread thread;
    public MediaFrame pendingFrame;
    public File outputFile;
    /**
     * Starts as FAILED. setState ignores a repeat of the current state.
     */
    public Streamer.RecorderState state = Streamer.RecorderState.FAILED;

    /**
     * Stops and releases the muxer, and deletes the output file if stopping threw. It then clears
     * the muxer, buffer, track indices, file, pending frame and cursor, and reports STOPPED even
     * after FAILED. The writer thread calls it from its finally block.
     */
    public static void release(StreamRecorder recorder) {
        Objects.requireNonNull(recorder);
        try {
            if (recorder.muxer != null) {
                recorder.muxer.stop();
                recorder.muxer.release();
            }
        } catch (IllegalStateException e) {
            // the muxer could not be stopped cleanly, so the record file is not usable
            if (recorder.outputFile != null) {
                recorder.outputFile.delete();
            }
            Log.e("StreamRecorder", Log.getStackTraceString(e));
        } finally {
            recorder.muxer = null;
            recorder.streamBuffer = null;
            recorder.videoTrackIndex = -1;
            recorder.audioTrackIndex = -1;
            recorder.outputFile = null;
            recorder.pendingFrame = null;
            recorder.nextTimestamp = 0;
            recorder.setState(Streamer.RecorderState.STOPPED);
        }
    }

    /**
     * Setting the same state again does nothing. The listener must be a MainActivityBase, or the
     * cast throws. The posted task reports the value passed here.
     */
    public final void setState(Streamer.RecorderState state) {
        if (state == this.state) {
            return;
        }

        this.state = state;
        if (this.listener == null) {
            return;
        }

        // The update is posted to the activity's handler. With no handler, the new state is stored
        // but not reported.
        Handler handler = ((MainActivityBase) this.listener).handler;
        if (handler == null) {
            return;
        }

        final Streamer.RecorderState postedState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // the listener is the activity, which reports a failed recording to the user
                MainActivityBase activity = (MainActivityBase) listener;
                // Only the state whose ordinal is 3 shows a user message. Other states are posted
                // but show nothing.
                if (postedState.ordinal() == 3) {
                    activity.showMessage(activity.getString(R.string.err_record_failed));
                }
            }
        });
    }

    public StreamRecorder(StreamBuffer buffer, Streamer.StateListener listener, File outputFile, Streamer.StreamMode mode) {
        if (buffer == null) {
            throw new IllegalArgumentException("StreamBuffer is null");
        }

        streamBuffer = buffer;
        this.listener = listener;
        this.mode = mode;

        this.outputFile = outputFile;
        // outputFile must not be null, because this call dereferences it.
        outputFile.getAbsolutePath();
    }

    public void addAudioTrack(MediaFormat format) {
        synchronized (lock) {
            // Each track is registered at most once. With no muxer the index stays -1, so the
            // writer never starts.
            if (audioTrackIndex != -1) {
                return;
            }

            if (muxer != null) {
                audioTrackIndex = muxer.addTrack(format);
            }
        }
        startWriterIfReady();
    }

    public void addVideoTrack(MediaFormat format) {
        synchronized (lock) {
            if (videoTrackIndex != -1) {
                return;
            }

            if (muxer != null) {
                videoTrackIndex = muxer.addTrack(format);
            }
        }
        startWriterIfReady();
    }

    public final void startWriterIfReady() {
        synchronized (lock) {
            // AUDIO_ONLY and VIDEO_ONLY each need only their own track, while AUDIO_VIDEO needs
            // both.
            switch (mode) {
                case AUDIO_ONLY: {
                    if (audioTrackIndex == -1) {
                        return;
                    }
                    break;
                }
                case AUDIO_VIDEO: {
                    if (videoTrackIndex == -1 || audioTrackIndex == -1) {
                        return;
                    }
                    break;
                }
                case VIDEO_ONLY: {
                    if (videoTrackIndex == -1) {
                        return;
                    }
                    break;
                }
            }

        // This check runs under lock, so concurrent registrations start at most one writer.
        if (thread != null) {
            return;
        }

        if (muxer == null) {
            return;
        }

        thread = new Thread() {
            @Override
            public void run() {
                boolean haveVideoKeyFrame = false;
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // The muxer is started only after the needed tracks are added. AUDIO_ONLY reports
                // STARTED at once, while the other modes wait for a video keyframe.
                muxer.start();
                if (mode == Streamer.StreamMode.AUDIO_ONLY) {
                    setState(Streamer.RecorderState.STARTED);
                }

                // While this is Long.MAX_VALUE, before any keyframe, every audio frame in
                // AUDIO_VIDEO mode is dropped.
                long videoStartTimestampOffset = Long.MAX_VALUE;
                try {
                    for (; !isInterrupted(); ) {
                        pendingFrame = streamBuffer.getSample(nextTimestamp);
                        if (pendingFrame == null) {
                            // No frame is ready yet, so wait 200 ms and ask again for the same
                            // sequence number.
                            Thread.sleep(200);
                            continue;
                        }

                        // The cursor follows the frame actually returned, not the number that was
                        // requested.
                        nextTimestamp = pendingFrame.sequenceNumber + 1;
                        ByteBuffer data = null;
                        switch (pendingFrame.kind) {
                            case AUDIO: {
                                if (mode != Streamer.StreamMode.AUDIO_ONLY) {
                                    //drop audio frames before first video keyframe
                                    if ((mode != Streamer.StreamMode.AUDIO_VIDEO || pendingFrame.ptsOffset <= videoStartTimestampOffset)) {
                                        break;
                                    }
                                }
                                data = ByteBuffer.wrap(pendingFrame.data);
                                bufferInfo.set(data.arrayOffset(), data.limit(), pendingFrame.ptsOffset, pendingFrame.flags);
                                muxer.writeSampleData(audioTrackIndex, data, bufferInfo);

                                break;
                            }
                            case VIDEO: {
                                if (pendingFrame.payloadCopy == null) {
                                    break;
                                }

                                if (!haveVideoKeyFrame) {
                                    haveVideoKeyFrame = pendingFrame.isKeyFrame();
                                    if (haveVideoKeyFrame) {
                                        videoStartTimestampOffset = pendingFrame.ptsOffset;
                                        setState(Streamer.RecorderState.STARTED);
                                    }
                                }

                                // No video is written before a keyframe, so the video track opens
                                // on a keyframe.
                                if (mode == Streamer. StreamMode.AUDIO_ONLY || !haveVideoKeyFrame) {
                                    break;
                                }

                                data = ByteBuffer.wrap(pendingFrame.payloadCopy);
                                bufferInfo.set(data.arrayOffset(), data.limit(), pendingFrame.ptsOffset, pendingFrame.flags);
                                muxer.writeSampleData(videoTrackIndex, data, bufferInfo);

                                break;
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. The finally block then releases the recorder.
                    Thread.currentThread().interrupt();
                } catch (IllegalStateException e) {
                    // A muxer failure reports FAILED before release reports STOPPED.
                    setState(Streamer.RecorderState.FAILED);
                } finally {
                    release(StreamRecorder.this);
                }
            }
        };

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        }
    }
}
