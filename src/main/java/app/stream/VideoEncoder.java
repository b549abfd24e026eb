/*
 * Abstract base for a video encoder. It takes encoded output from a MediaCodec asynchronously and
 * pushes it as frames into a StreamBuffer. The constructor starts a callback HandlerThread and
 * builds a MediaCodec.Callback, and startCallbacks attaches that callback to the codec in
 * mCodecHolder. On a format change, parseFormat copies the codec-specific data into the session
 * config and reports STARTED; after that, each non-config output buffer becomes a MediaFrame with
 * a rebased timestamp. State changes are posted to the listener's handler, and release frees the
 * codec holder and joins the callback thread.
 */
package app.stream;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.media.util.MediaUtils;

import com.calvivex.app.LarixBroadCast.MainActivityBase;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class VideoEncoder {
    /**
     * Four-byte Annex B start code, removed from frame payloads and from codec-specific data
     * before they are stored.
     */
    public static final byte[] START_CODE = {0, 0, 0, 1};

    public CodecHolder mCodecHolder;
    public Streamer.StateListener mListener;
    public Streamer.StreamState mState;

    public Streamer.Facing mStatus;
    public Streamer.Facing mPendingStatus;
    public String mCurrentName;
    public List<EncoderOption> mOptions;
    public Streamer.Mode mMode;

    public boolean isReady;

    public StreamBuffer mSession;

    public Handler mCallbackHandler;
    public MediaCodec.Callback mPreviewCallback;
    public HandlerThread mCallbackHandlerThread;

    public HandlerThread mRenderThread;
    public Handler mRenderHandler;

    public StreamRecorder mRecorder;

    public Surface mSurface;
    public MediaFormat mFormat;
    /**
     * Sequence number given to each pushed frame; it starts at 1 and increments once per
     * non-config output buffer.
     */
    public long mFrameCount = 1;
    public long mLastPresentationTime = 0;
    /**
     * The running timestamp handed to frames; zero means no sync has happened yet, which forces a
     * resync on the next frame.
     */
    public long mTimestampOffset = 0;

    public int mWidth;
    public int mHeight;
    public File outputFile;

    public ConnectionParams mPrevStatus = new ConnectionParams();
    public VideoSettings videoSettings = new VideoSettings();

    /**
     * True only when the device brand is google and the board is angler; this class never reads
     * it.
     */
    public final boolean isAngler
            = Build.BRAND.equalsIgnoreCase("google")
            && Build.BOARD.equalsIgnoreCase("angler");

    public static class EncoderOption {
        public String name;
        public Streamer.Facing facing;
        public Streamer.Quality quality;

        public float zoomMin;
        public float zoomMax;
        public float zoomStep;

        public float fpsMin;
        public float fpsMax;
    }

    public VideoEncoder(StreamBuffer session, Streamer.StateListener listener) {
        // A null session is rejected because every output callback dereferences mSession.
        if (session == null) throw new IllegalArgumentException();

        mSession = session;
        mListener = listener;
        mState = Streamer.StreamState.STOPPED;

        // All codec callbacks run on this dedicated thread, so the frame counter and timestamp
        // fields are updated off the main thread.
        mCallbackHandlerThread = new HandlerThread("com.wmspanel.streamer.videoencoder");
        mCallbackHandlerThread.start();
        mCallbackHandler = new Handler(mCallbackHandlerThread.getLooper());

        mPreviewCallback = new MediaCodec.Callback() {

            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                try {
                    ByteBuffer buf = codec.getOutputBuffer(index);
                    // Limit the buffer to the valid payload range the codec reported in info.
                    buf.position(info.offset);
                    buf.limit(info.offset + info.size);

                    // codec config buffers are not pushed as frames
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        // frameSize drops the start code when the payload begins with one, so a
                        // 1000-byte buffer starting with 0,0,0,1 gives 996 bytes, read from the
                        // buffer's current position.
                        int frameSize = info.size - (MediaUtils.skipIfMatches(buf, START_CODE) ? START_CODE.length : 0);

                        MediaFrame frame = new MediaFrame(
                                mFrameCount++,
                                MediaFrame.Kind.VIDEO,
                                mSession.config.name,
                                frameSize);

                        // For example, with a previous pts of 1,000,000 and a new pts of
                        // 1,033,333, the offset advances by 33,333. A new pts of 2,000,000 is a
                        // delta of 966,667, so the offset resets to the current nanoTime in
                        // microseconds.
                        long ptsUsec = info.presentationTimeUs;
                        long delta = ptsUsec - mLastPresentationTime;
                        // resync to the system clock on the first frame or after a jump of more than 250 ms
                        if (mTimestampOffset == 0L || Math.abs(delta) > 250000L) {
                            mTimestampOffset = System.nanoTime() / 1000L;
                            delta = 0L;
                        }
                        mTimestampOffset += delta;
                        mLastPresentationTime = ptsUsec;

                        frame.ptsOffset = mTimestampOffset;
                        frame.flags = info.flags;
                        buf.get(frame.data, 0, frameSize);

                        // When recording, the whole payload, start code included, is read a second
                        // time from info.offset for the recorder.
                        if (mRecorder != null) {
                            buf.position(info.offset);
                            byte[] copy = new byte[info.size];
                            buf.get(copy, 0, info.size);
                            frame.payloadCopy = copy;
                        }

                        mSession.push(frame);
                    }

                    codec.releaseOutputBuffer(index, false);
                } catch (Exception e) {
                    // CodecException gives ENCODER_FAIL and is fatal unless transient,
                    // IllegalStateException is ignored, and any other exception gives FAILED.
                    boolean fatal = true;
                    Streamer.StreamState state = Streamer.StreamState.FAILED;

                    if (e instanceof MediaCodec.CodecException) {
                        state = Streamer.StreamState.ENCODER_FAIL;
                        fatal = !((MediaCodec.CodecException) e).isTransient();
                    } else if (e instanceof IllegalStateException) {
                        fatal = false;
                    }

                    if (fatal) {
                        Log.e("VideoListener", Log.getStackTraceString(e));
                        setState(state);
                    }
                }
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                // parseFormat installs the session config and reports STARTED before any recorder
                // track is added.
                parseFormat(format);
                mFormat = format;

                if (mRecorder != null) {
                    mRecorder.addVideoTrack(format);
                } else {
                    mFormat = format;
                }
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                Log.e("VideoListener", "onError");
                // Transient codec errors are only logged and leave the state unchanged.
                if (!e.isTransient()) {
                    Log.e("VideoListener", Log.getStackTraceString(e));
                    setState(Streamer.StreamState.ENCODER_FAIL);
                }
            }
        };

    }

    public void parseFormat(MediaFormat format) {
        format.toString();
        StreamBuffer.StreamConfig cfg = new StreamBuffer.StreamConfig();
        String mime = format.getString(MediaFormat.KEY_MIME);

        // For AVC, csd-0 holds the SPS and csd-1 the PPS. Each is duplicated so the codec's buffer
        // position is untouched, then stored in csd1 and csd2 without its leading start code.
        if (mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) { // H264
            ByteBuffer csd1 = format.getByteBuffer("csd-0");
            csd1 = csd1.duplicate();
            MediaUtils.skipIfMatches(csd1, START_CODE);
            cfg.csd1 = new byte[csd1.limit() - csd1.position()];
            csd1.get(cfg.csd1, 0, csd1.limit() - csd1.position());

            ByteBuffer csd2 = format.getByteBuffer("csd-1");
            csd2 = csd2.duplicate();
            MediaUtils.skipIfMatches(csd2, START_CODE);
            cfg.csd2 = new byte[csd2.limit() - csd2.position()];
            csd2.get(cfg.csd2, 0, csd2.limit() - csd2.position());
            cfg.name = MediaFormat.MIMETYPE_VIDEO_AVC;
        } else if (mime.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) { // HEVC H265
            ByteBuffer format_csd0 = format.getByteBuffer("csd-0");
            format_csd0 = format_csd0.duplicate();
            MediaUtils.skipIfMatches(format_csd0, START_CODE);
            cfg.csd0 = readNalUnit(format_csd0);
            cfg.csd1 = readNalUnit(format_csd0);
            cfg.csd2 = new byte[format_csd0.limit() - format_csd0.position()];
            format_csd0.get(cfg.csd2, 0, format_csd0.limit() - format_csd0.position());
            cfg.name = MediaFormat.MIMETYPE_VIDEO_HEVC;
        }
        // For any other mime type the config is still assigned, with no name or data.
        mSession.config = cfg;
        setState(Streamer.StreamState.STARTED);
    }

    /**
     * Copies bytes from the current position up to the next start code, then moves past those four
     * bytes. For example, at position 0 with a start code at index 24, it returns 24 bytes and
     * leaves the position at 28.
     */
    public final byte[] readNalUnit(ByteBuffer buf) {
        final int limit = MediaUtils.indexOfBytes(buf, START_CODE);
        byte[] nal = new byte[limit - buf.position()];
        buf.get(nal, 0, nal.length);
        buf.position(limit + 4);
        return nal;
    }

    public abstract void startCapture();


    public abstract void stop();

    /**
     * The codec holder is released before the callback thread is stopped, so no callbacks should
     * arrive on a dead handler.
     */
    public void release() {
        if (mCodecHolder != null) {
            mCodecHolder.release();
            mCodecHolder = null;
        }

        if (mCallbackHandlerThread != null) {
            mCallbackHandlerThread.quit();

            try {
                mCallbackHandlerThread.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers can still see that the thread was
                // interrupted.
                Thread.currentThread().interrupt();
            } finally {
                mCallbackHandlerThread = null;
                mCallbackHandler = null;
            }
        }
    }

    /**
     * Clears the session config and format so the next format change rebuilds them; frame count
     * and timestamp fields are kept.
     */
    public void reset() {
        if (mSession != null) {
            mSession.config = null;
        }
        mFormat = null;
        mRecorder = null;
    }

    /**
     * mCodecHolder must already be set, and callbacks go to the dedicated callback thread.
     */
    public void startCallbacks() {
        mCodecHolder.codec.setCallback(mPreviewCallback, mCallbackHandler);
    }

    public void stopRenderThread() {
        // the render thread is joined from the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HandlerThread thread = mRenderThread;
                if (thread == null) {
                    return;
                }
                // quitSafely lets messages already queued on the render thread finish before it
                // exits.
                thread.quitSafely();
                try {
                    mRenderThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    mRenderThread = null;
                    mRenderHandler = null;
                }
            }
        });
    }

    public void setState(final Streamer.StreamState newState) {
        // Repeated identical states are dropped; mState updates at once, but the listener is
        // notified asynchronously.
        if (newState == mState) return;
        mState = newState;
        Streamer.StateListener listener;
        if ((listener = mListener) == null) return;
        // The listener must be a MainActivityBase, or this cast throws; its handler decides which
        // thread receives the notification.
        Handler handler = ((MainActivityBase) listener).handler;
        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // mListener is read again when the runnable runs. Once STOPPED has been delivered,
                // the listener is cleared and later states are not delivered.
                Streamer.StateListener listener = mListener;
                if (listener != null) {
                    listener.onStateChanged(newState);
                    if (newState == Streamer.StreamState.STOPPED) {
                        mListener = null;
                    }
                }
            }
        });
    }

    /**
     * Moves to the option after the current name and wraps around: with three options and the
     * current one at index 2, index 0 is applied. If no option has the current name, nothing is
     * applied.
     */
    public void selectNextOption() {
        int count = mOptions.size();
        for (int i = 0; i < count; ++i) {
            String name = mOptions.get(i).name;
            if (name.equals(mCurrentName)) {
                int nextIndex = ++i < count ? i : 0;
                applyOption(mOptions.get(nextIndex).name);
                break;
            }
        }
    }

    /**
     * The base returns 0 for both bounds of the zoom range.
     */
    public float getMinZoom() {
        return 0;
    }

    public float getMaxZoom() {
        return 0;
    }

    /**
     * The base ignores zoom requests.
     */
    public void setZoom(float zoom) {

    }

    public void onStarted() {

    }

    public void onStopped() {

    }

    /**
     * The base does nothing, so selectNextOption has no effect unless this is overridden.
     */
    public void applyOption(String name) {

    }

    /**
     * Receives the context, option name, display targets and codec holder; startCallbacks relies
     * on the codec holder it is given.
     */
    public abstract void startPreview(
            Context context,
            String name,
            SurfaceHolder surfaceHolder,
            SurfaceTexture surfaceTexture,
            CodecHolder codecHolder);

    /**
     * The base throws, so only encoders that override this provide camera parameters.
     */
    public Camera.Parameters getCameraParameters() {
        throw new IllegalStateException("Camera api required");
    }

    /**
     * The base reports no flash support.
     */
    public boolean isFlashSupported() {
        return false;
    }
}
