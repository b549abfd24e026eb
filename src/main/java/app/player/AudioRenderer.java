/*
 * Moves decoded PCM from the shared MediaCodec into an AudioTrack and reports how far playback has
 * reached in milliseconds. The base class's run loop calls drainOutput after each queued input
 * frame. drainOutput dequeues output without waiting and builds the AudioTrack when the codec
 * reports its output format. A buffer the track has only partly accepted is held in data, offset
 * and size until every byte is written. Each change of lifecycle state goes through
 * setRenderState, so the listener learns when the track exists, has started, or has failed.
 */
package app.player;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class AudioRenderer extends AudioRendererBase {
    /**
     * Set from the output format just before the track is built, so it is non-zero whenever
     * audioTrack is non-null.
     */
    public int sampleRate;

    /**
     * Returns milliseconds played, or -1 before a track exists. For example, a head position of
     * 88200 frames at 44100 Hz gives 88200 * 1000 / 44100 = 2000; the 1000L factor widens the
     * product to long before the division.
     */
    public long getPlaybackPosition() {
        if (audioTrack == null) {
            return -1L;
        }
        return audioTrack.getPlaybackHeadPosition() * 1000L / sampleRate;
    }

    @Override
    public void drainOutput() throws InterruptedException {
        // index, data, offset and size persist across loop passes: a non-negative index with size
        // above zero means a buffer is still partly unwritten.
        int index = -1;

        byte[] data = null;
        int offset = 0;
        int size = 0;
        while (true) {
            // Retries the leftover bytes of the last buffer. The codec buffer is released only
            // after every byte is written; until then the loop keeps coming back here without
            // dequeuing new output.
            if (index >= 0 && size > 0) {
                TimeUnit.MILLISECONDS.sleep(30); // 上一个output还没写完，重试前需要限速
                int result = audioTrack.write(data, offset, size);
                offset += result;
                size -= result;
                if (size == 0) {
                    codec.releaseOutputBuffer(index, false);
                } else {
                    continue;
                }
            }

            // A timeout of 0 returns at once, so the final else ends draining as soon as no output
            // is ready.
            index = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == index) {
                MediaFormat format = codec.getOutputFormat();
                format.toString();
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                try {
                    audioTrack = createAudioTrack(format);
                } catch (IllegalArgumentException | UnsupportedOperationException e) {
                    Log.e("AudioRendererBase", Log.getStackTraceString(e));
                    errorMessage = e.getMessage();
                    audioTrack = null;
                }
                // A track that threw or did not initialize marks the renderer FAILED, and the loop
                // in the base class then stops.
                if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    setRenderState(LifecycleState.INITIALIZED);
                } else {
                    setRenderState(LifecycleState.FAILED);
                    break;
                }
            } else if (index >= 0) {
                ByteBuffer buffer = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    // Codec config data is not played; its buffer goes back and draining stops here.
                    codec.releaseOutputBuffer(index, false);
                    break;
                } else {
                    // The whole remaining buffer is copied, and bufferInfo.offset and size then
                    // select the valid part of that copy.
                    data = new byte[buffer.remaining()];
                    buffer.get(data);
                    int result = audioTrack.write(data, bufferInfo.offset, bufferInfo.size);
                    // Fully written: the buffer is released and index reset, so the next pass
                    // dequeues again.
                    if (bufferInfo.size == result) {
                        codec.releaseOutputBuffer(index, false);
                        index = -1;
                        continue;
                    }
                    // On a short write while the track is not playing, the unwritten rest is kept
                    // in offset and size for the retry branch, and STARTED is reported once.
                    if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        offset = bufferInfo.offset + result;
                        size = bufferInfo.size - result;
                        if (renderState != LifecycleState.STARTED) {
                            setRenderState(LifecycleState.STARTED);
                        }
                    }
                }
            } else {
                break;
            }
        }
    }
}
