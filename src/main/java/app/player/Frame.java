/*
 * Holds one compressed frame for the decoder, with its time wrapped in a MediaTime. The factory
 * methods build a frame per codec, and only createNalu rewrites the bytes.
 */
package app.player;

/**
 * One compressed media frame: its bytes, its time (timestamp + composition offset, in the track's
 * timescale) and its sequence number in the track.
 */
public class Frame {
    public byte[] data;
    public MediaTime time;
    public long sequence;

    public Frame(long sequence, byte[] data, long timestamp, int cto, int timescale) {
        this.sequence = sequence;
        this.data = data;
        this.time = new MediaTime(timestamp, cto, timescale);
    }

    public static Frame createAudio(long sequence, byte[] data, long timestamp, int cto, int timescale) {
        return new Frame(sequence, data, timestamp, cto, timescale);
    }

    /**
     * data holds NAL units each behind a 4-byte big-endian length; the decoder takes them behind
     * Annex B start codes, so each length is replaced by 00 00 00 01.
     */
    public static Frame createNalu(long sequence, byte[] data, long timestamp, int cto, int timescale, boolean key) {
        // Cloned, so the caller's length-prefixed buffer stays unchanged.
        byte[] annexB = data.clone();
        int pos = 0;
        while (pos + 4 <= annexB.length) {
            // The length is read before its bytes are overwritten; a length that points past the
            // end of the array simply ends the loop.
            int length = ((annexB[pos] & 0xff) << 24) | ((annexB[pos + 1] & 0xff) << 16)
                    | ((annexB[pos + 2] & 0xff) << 8) | (annexB[pos + 3] & 0xff);
            System.arraycopy(CodecConfig.START_CODE, 0, annexB, pos, 4);
            // Example: 00 00 00 05, five bytes, 00 00 00 02, two bytes. The prefixes at 0 and 9
            // become start codes and pos ends at 15, the array length. A trailing fragment shorter
            // than 4 bytes is left as it is.
            pos += 4 + length;
        }
        return new Frame(sequence, annexB, timestamp, cto, timescale);
    }

    public static Frame createVpx(long sequence, byte[] data, long timestamp, int cto, int timescale, boolean key) {
        return new Frame(sequence, data, timestamp, cto, timescale);
    }
}
