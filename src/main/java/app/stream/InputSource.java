/*
 * Subclasses supply read, which fills a byte array with PCM. run loops on it, splitting each read
 * across the encoder's free input buffers and timestamping each piece from the samples sent so
 * far. The encoder's callbacks run on their own handler thread: they hand back free input indices,
 * copy each encoded frame into a MediaFrame for the StreamBuffer, and pass the codec-specific data
 * and the new format onward. Failures reach the listener through its handler, and close stops the
 * loop before releasing the encoder.
 */
package app.stream;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.calvivex.app.LarixBroadCast.MainActivityBase;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Audio capture thread: reads 16-bit PCM from its source (read) and feeds it to the AAC encoder,
 * whose callbacks push the AAC frames to the StreamBuffer and put its AudioSpecificConfig in
 * StreamBuffer.lastFrame. The recorder, when set, gets the encoder's format as its audio track.
 */
public abstract class InputSource extends Thread {
    public static final int FRAME_SAMPLES = 1024;

    public final StreamBuffer buffer;
    public final CodecHolder encoder;
    public final Streamer.StateListener listener;
    public final AacConfig config;
    public volatile StreamRecorder streamRecorder;
    public volatile MediaFormat format;
    /**
     * Numbers the AAC frames from 1; only the callback thread increments it.
     */
    public long frameCount = 1;

    public final BlockingQueue<Integer> freeInputs = new LinkedBlockingQueue<>();
    public HandlerThread callbackThread;

    public InputSource(StreamBuffer buffer, CodecHolder encoder, Streamer.StateListener listener, AacConfig config) {
        this.buffer = buffer;
        this.encoder = encoder;
        this.listener = listener;
        this.config = config;
    }

    public abstract int read(byte[] buffer) throws InterruptedException;

    @Override
    public void run() {
        // One read holds 1024 samples per channel of 16-bit PCM, which is 4096 bytes in stereo;
        // bytesPerSample covers all channels of one sample.
        byte[] pcm = new byte[FRAME_SAMPLES * 2 * config.channelCount];
        int bytesPerSample = 2 * config.channelCount;
        // -1 means no audio has been read yet; the clock starts at the first non-empty read, not
        // when the thread starts.
        long startUs = -1;
        long samples = 0;
        try {
            callbackThread = new HandlerThread("com.wmspanel.streamer.audioencoder");
            callbackThread.start();
            encoder.codec.setCallback(new EncoderCallback(), new Handler(callbackThread.getLooper()));
            encoder.configure();
            encoder.start();
            while (!isInterrupted()) {
                int n = read(pcm);
                if (n <= 0) {
                    continue;
                }
                if (startUs < 0) {
                    startUs = System.nanoTime() / 1000L;
                }
                // an input buffer may be smaller than one read: the rest goes into the next ones
                for (int offset = 0; offset < n && !isInterrupted(); ) {
                    // The timeout lets the loop recheck the interrupt flag every 100 ms while the
                    // encoder has no free buffer.
                    Integer index = freeInputs.poll(100, TimeUnit.MILLISECONDS);
                    if (index == null) {
                        continue;
                    }
                    ByteBuffer in = encoder.codec.getInputBuffer(index);
                    in.clear();
                    // Rounds down to whole samples so no sample is split between buffers; in
                    // stereo, 4095 free bytes take 4092.
                    int length = Math.min(n - offset, in.remaining() / bytesPerSample * bytesPerSample);
                    in.put(pcm, offset, length);
                    // Timestamps come from the sample count, not the clock, so they advance
                    // evenly. At 44100 Hz, the buffer after 1024 samples is stamped startUs +
                    // 23219 µs.
                    encoder.codec.queueInputBuffer(index, 0, length, startUs + samples * 1000000L / config.sampleRate, 0);
                    samples += length / bytesPerSample;
                    offset += length;
                }
            }
        } catch (InterruptedException e) {
            // closed
        } catch (IllegalStateException e) {
            Log.e("InputSource", Log.getStackTraceString(e));
            reportFailure();
        }
    }

    public class EncoderCallback extends MediaCodec.Callback {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            freeInputs.add(index);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            try {
                ByteBuffer out = codec.getOutputBuffer(index);
                // Codec config buffers are not sent as audio, because the AudioSpecificConfig
                // reaches the buffer through onOutputFormatChanged; empty buffers are skipped too.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    out.position(info.offset);
                    out.limit(info.offset + info.size);
                    MediaFrame frame = new MediaFrame(frameCount++, MediaFrame.Kind.AUDIO, MediaFormat.MIMETYPE_AUDIO_AAC, info.size);
                    out.get(frame.data);
                    frame.ptsOffset = info.presentationTimeUs;
                    frame.flags = info.flags;
                    buffer.push(frame);
                }
                // Released whether or not a frame was sent, so the codec does not run out of
                // output buffers.
                codec.releaseOutputBuffer(index, false);
            } catch (IllegalStateException e) {
                // the codec was stopped
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat newFormat) {
            ByteBuffer csd = newFormat.getByteBuffer("csd-0");
            if (csd != null) {
                StreamBuffer.AacFrame asc = new StreamBuffer.AacFrame();
                asc.data = new byte[csd.remaining()];
                // A duplicate is read so the format's own buffer keeps its position.
                csd.duplicate().get(asc.data);
                buffer.parseAacHeader(asc);
            }
            format = newFormat;
            // The field is read once into a local because another thread may change it; a recorder
            // set after this call is not given the format here.
            StreamRecorder recorder = streamRecorder;
            if (recorder != null) {
                recorder.addAudioTrack(newFormat);
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            // Transient errors are ignored because the codec can continue after them.
            if (!e.isTransient()) {
                Log.e("InputSource", Log.getStackTraceString(e));
                reportFailure();
            }
        }
    }

    public void reportFailure() {
        final Streamer.StateListener l = listener;
        // The state change is posted to the listener's own handler, so onStateChanged runs on that
        // thread rather than on the capture or callback thread; without a handler nothing is
        // reported.
        if (l != null && ((MainActivityBase) l).handler != null) {
            ((MainActivityBase) l).handler.post(() -> l.onStateChanged(Streamer.StreamState.ENCODER_FAIL));
        }
    }

    /** Ends the capture thread and releases the encoder. */
    public void close() {
        // The interrupt ends the loop at its next check, and join waits for run to return, so the
        // encoder is released only after no more input is queued.
        interrupt();
        try {
            join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and the encoder is released anyway.
            Thread.currentThread().interrupt();
        }
        encoder.release();
        if (callbackThread != null) {
            // quitSafely lets callbacks already queued finish before the thread ends.
            callbackThread.quitSafely();
            callbackThread = null;
        }
    }
}
