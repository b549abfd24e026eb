/*
 * Input source that reads raw audio from an AudioRecord it does not create; audioSource is only
 * stored for whoever builds the recorder.
 */
package app.stream;

import android.media.AudioRecord;

public class AudioRecordSource extends InputSource {
    public AudioRecord recorder;
    public int audioSource;

    public AudioRecordSource(StreamBuffer b, int audioSource, CodecHolder e, Streamer.StateListener s, AacConfig c) {
        super(b, e, s, c);
        this.audioSource = audioSource;
    }

    /**
     * Asks for a full buffer on each call and passes AudioRecord.read's result straight through,
     * which is a byte count or a negative error code.
     */
    @Override
    public int read(byte[] buffer) {
        return recorder.read(buffer, 0, buffer.length);
    }

    @Override
    public void close() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        super.close();
    }
}
