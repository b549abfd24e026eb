/*
 * Holds one encoded audio or video frame: its bytes, timestamp, codec name and codec flags. data
 * is allocated at the requested length, and sequenceNumber starts at -1.
 */
package app.stream;

import android.media.MediaCodec;
import android.media.MediaFormat;

public class MediaFrame {
    public enum Kind {
        VIDEO,
        AUDIO
    }

    public byte[] data;
    public byte[] payloadCopy;
    public long timestampUs;
    public Kind kind;
    public long sequenceNumber;
    public String codec;
    public int flags;
    public long ptsOffset;

    public MediaFrame(long timestampUs, Kind kind, String codec, int length) {
        this.timestampUs = timestampUs;
        this.kind = kind;
        this.codec = codec;
        this.sequenceNumber = -1L;
        this.data = new byte[length];
    }

    /**
     * Applies to video only. The codec's key-frame flag wins first. For AVC without the flag, byte
     * 0 is read as an H.264 NAL header: 0x65 (ref_idc 3, type 5) is a key frame, while 0x41 (type
     * 1) is not.
     */
    public boolean isKeyFrame() {
        if (Kind.VIDEO != this.kind) {
            throw new IllegalArgumentException("not applicable to audio frame");
        } else if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            return true;
        } else if (this.codec.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            int nal_ref_idc = (data[0] >> 5) & 0x03;
            int nal_type = data[0] & 0x1F;
            return (nal_ref_idc != 0) && (nal_type == 5);
        } else {
            return false;
        }
    }
}
