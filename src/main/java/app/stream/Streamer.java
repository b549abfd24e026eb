package app.stream;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * The streamer: one StreamBuffer fed by the video encoder (camera) and the audio capture, read by
 * every connection of its ConnectionManager and by the MP4 recorder. Also the home of the types the
 * streaming code shares. The subclasses start the camera (prepareStream).
 */
public abstract class Streamer {

    public enum CameraType {CAMERA, CAMERA2}

    /** Connection and recording mode; a saved connection's mode is its ordinal. */
    public enum StreamMode {AUDIO_VIDEO, VIDEO_ONLY, AUDIO_ONLY}

    public enum StreamState {STOPPED, STARTED, FAILED, ENCODER_FAIL}

    public enum ConnectionState {INITIALIZED, CONNECTED, SETUP, RECORD, DISCONNECTED, IDLE}

    public enum Status {SUCCESS, CONN_FAIL, AUTH_FAIL, UNKNOWN_FAIL}

    public enum RecorderState {INITIALIZED, STARTED, STOPPED, FAILED}

    /** A saved connection's cdnType is its ordinal. */
    public enum CdnType {DEFAULT, LLNW}

    public enum Mode {NORMAL, FULL_VIEW}

    public static class Credentials {
        public CdnType cdnType;
        public String username;
        public String password;
        public String streamName;
    }

    /** A picture size. */
    public static class Facing {
        public int width;
        public int height;

        public Facing(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** Camera capture quality of one camera option; no setting yet. */
    public static class Quality {
    }

    /** Implemented by MainActivityBase; called on its handler. */
    public interface StateListener {
        void onStateChanged(StreamState state);
    }

    public interface EventListener {
    }

    public Context context;
    public StateListener listener;
    public StreamBuffer buffer;
    public ConnectionManager session;
    public VideoEncoder encoder;
    public CodecHolder codecHolder;
    public EncoderConfig encoderConfig;
    public VideoSettings videoSettings;
    public CameraType cameraType;
    public String streamUrl;

    public CodecHolder audioEncoder;
    public AacConfig audioConfig;
    public InputSource audioSource;
    public StreamRecorder recorder;
    public StreamMode mode = StreamMode.AUDIO_VIDEO;

    /** Starts the camera and the video encoder. */
    public abstract void prepareStream();

    /** The preview scale: 0 fits the picture (NORMAL), 1 fills the view (FULL_VIEW). */
    public int toScaleType(int value) {
        return value == Mode.FULL_VIEW.ordinal() ? Mode.FULL_VIEW.ordinal() : Mode.NORMAL.ordinal();
    }

    public long getBytesSent(int connectionId) {
        Session s = session.sessions.get(connectionId);
        return s == null ? 0 : s.getSentBytes();
    }

    /** Opens an RTMP or RTMPS connection; returns its id. */
    public int createConnection(ConnectionConfig config) {
        int id = ++session.nextId;
        session.configs.put(id, config);
        try {
            session.addConnection(new RtmpConnection(session, id, config.videoSettings, null,
                    config.host, config.port, config.useTls, config.path, config.app));
        } catch (IOException e) {
            Log.e("Streamer", Log.getStackTraceString(e));
            session.configs.remove(id);
            return -1;
        }
        return id;
    }

    /** Opens an SRT connection; returns its id, -1 when SRT can't start. */
    public int createConnection(ConnectionConfig2 config) {
        return session.openSrtConnection(config);
    }

    public void releaseConnection(int connectionId) {
        session.removeConnection(connectionId);
    }

    /** Starts the microphone into the AAC encoder built with the streamer. */
    public void startAudioCapture() {
        if (audioEncoder == null || audioSource != null) {
            return;
        }
        int channels = audioConfig.channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int size = Math.max(AudioRecord.getMinBufferSize(audioConfig.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT),
                InputSource.FRAME_SAMPLES * 2 * audioConfig.channelCount * 4);
        AudioRecordSource source = new AudioRecordSource(buffer, MediaRecorder.AudioSource.CAMCORDER, audioEncoder, listener, audioConfig);
        try {
            source.recorder = new AudioRecord(source.audioSource, audioConfig.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, size);
            source.recorder.startRecording();
        } catch (IllegalStateException | IllegalArgumentException | SecurityException e) {
            Log.e("Streamer", Log.getStackTraceString(e));
            source.close();
            return;
        }
        source.streamRecorder = recorder;
        audioSource = source;
        source.start();
    }

    public void stopAudioCapture() {
        if (audioSource != null) {
            // the capture thread ends before the microphone is released under it
            audioSource.interrupt();
            try {
                audioSource.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            audioSource.close();
            audioSource = null;
            audioEncoder = null;
        }
    }

    public void stopVideoCapture() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
            codecHolder = null;
        }
    }

    /** Records what the encoders produce to an MP4 file; false when the muxer can't be made. */
    public boolean startRecord(File file) {
        if (recorder != null || buffer == null) {
            return false;
        }
        StreamRecorder r = new StreamRecorder(buffer, listener, file, mode);
        try {
            r.muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            Log.e("Streamer", Log.getStackTraceString(e));
            return false;
        }
        recorder = r;
        if (encoder != null) {
            encoder.mRecorder = r;
            if (encoder.mFormat != null) {
                r.addVideoTrack(encoder.mFormat);
            }
        }
        if (audioSource != null) {
            audioSource.streamRecorder = r;
            if (audioSource.format != null) {
                r.addAudioTrack(audioSource.format);
            }
        }
        return true;
    }

    public void stopRecord() {
        if (recorder == null) {
            return;
        }
        if (encoder != null) {
            encoder.mRecorder = null;
        }
        if (audioSource != null) {
            audioSource.streamRecorder = null;
        }
        if (recorder.thread != null) {
            recorder.thread.interrupt();
        } else {
            StreamRecorder.release(recorder);
        }
        recorder = null;
    }

    /** Stops everything; the streamer can't be used again. */
    public void release() {
        stopRecord();
        stopAudioCapture();
        stopVideoCapture();
        session.shutdown();
        buffer = null;
    }
}
