/*
 * Checks the byte formats the publishing side writes and reads, with no network.
 * PacketHeaderWriter keeps the last length and timestamp it wrote, so each test calls header() in
 * order and every header depends on the one before. AMF0 replies from the stub server's encoder
 * are read field by field with MediaUtils and RtmpConnection, where the buffer's position marks
 * the end of readable data. SPS bytes built with Bits go through SpsParser, AAC configs through
 * StreamBuffer, and encoder output through RtmpConnection's NAL conversion.
 */
package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import app.media.util.MediaUtils;
import stubserver.rtmp.Amf0;

/** The byte-level rules the publisher rests on: RTMP chunk headers, AMF0 replies, SPS, AAC config. */
@RunWith(RobolectricTestRunner.class)
public class BitstreamTest {

    /**
     * writeHeader returns how many bytes it wrote, so the copy holds just the header; 16 bytes fit
     * the longest header here.
     */
    private static byte[] header(PacketHeaderWriter writer, int length, int timestamp) {
        byte[] buffer = new byte[16];
        return Arrays.copyOf(buffer, writer.writeHeader(buffer, length, timestamp));
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void eachChunkHeaderCarriesOnlyWhatChangedSinceTheLastOne() {
        PacketHeaderWriter audio = new PacketHeaderWriter((byte) 0x08);
        // extraValue is written as the little-endian message stream id of type-0 headers, giving
        // 1, 0, 0, 0 below.
        audio.extraValue = 1;
        // type 0: timestamp, length, message type, message stream id (little-endian) on chunk stream 6
        assertArrayEquals(bytes(0x06, 0, 0, 5, 0, 0, 100, 0x08, 1, 0, 0, 0), header(audio, 100, 5));
        // type 2: a new timestamp delta; type 3: the same delta again
        assertArrayEquals(bytes(0x86, 0, 0, 20), header(audio, 100, 25));
        assertArrayEquals(bytes(0xC6), header(audio, 100, 45));
        // type 1: another length, with the delta
        assertArrayEquals(bytes(0x46, 0, 0, 20, 0, 0, 200, 0x08), header(audio, 200, 65));
        // a timestamp that goes back starts over with type 0
        assertArrayEquals(bytes(0x06, 0, 0, 10, 0, 0, 200, 0x08, 1, 0, 0, 0), header(audio, 200, 10));
    }

    @Test
    public void aDeltaPast24BitsGoesInTheExtendedTimestamp() {
        PacketHeaderWriter video = new PacketHeaderWriter((byte) 0x09);
        header(video, 50, 5);
        // A delta of 0x1000000 does not fit in 24 bits, so the field holds 0xFFFFFF and the delta
        // follows as 4 big-endian bytes; the type-3 header for the same delta repeats those 4
        // bytes.
        assertArrayEquals(bytes(0x85, 0xFF, 0xFF, 0xFF, 0x01, 0, 0, 0), header(video, 50, 5 + 0x1000000));
        assertArrayEquals(bytes(0xC5, 0x01, 0, 0, 0), header(video, 50, 5 + 2 * 0x1000000));
    }

    @Test
    public void amfRepliesAreReadFieldByField() throws Exception {
        byte[] reply = Amf0.encode("_result", 1.0, null,
                Amf0.object("level", "status", "code", "NetConnection.Connect.Success", "objectEncoding", 0.0));
        ByteBuffer b = ByteBuffer.wrap(reply);
        // The readers treat the position as the end of the data, so it is set after the last byte.
        b.position(reply.length);
        assertEquals("_result", MediaUtils.readString(b, 0));
        int off = MediaUtils.skipField(b, 0, 0, 0);
        assertEquals(1.0, MediaUtils.readNumber(b, off), 0);
        // A number field is 1 marker byte and an 8-byte double.
        off += 9;
        off += RtmpConnection.skipValue(b, off); // null
        JSONObject info = RtmpConnection.readObject(b, off);
        assertEquals("NetConnection.Connect.Success", info.getString("code"));
        assertEquals(reply.length - off, MediaUtils.skipField(b, off, 0, 0));
        // an object cut short has no size; a key of length 0 followed by 0x09 ends the object
        b.position(reply.length - 1);
        // With the position one byte short, the object's end marker is incomplete and skipField
        // returns -1 instead of a size.
        assertEquals(-1, MediaUtils.skipField(b, off, 0, 0));
        b.position(reply.length);
        // The last three bytes are the end marker, a zero key length then 0x09, so no field name
        // is read there.
        assertNull(MediaUtils.readFieldName(b, reply.length - 3));
    }

    /** Writes exp-Golomb and fixed-width fields, most significant bit first. */
    private static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current;
        int count;

        /**
         * Pushes the low bits of value into current most significant bit first and writes a byte
         * each time 8 are collected; count holds the bits still waiting.
         */
        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            // Writes value+1 in its own bit length, after one zero fewer than that length; for
            // example, ue(2) writes 3 as 011 and ue(0) writes 1.
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }

        byte[] bytes() {
            // The stop bit and zero padding fill out the last byte, so a parser reading to the end
            // stays within whole bytes.
            u(1, 1); // rbsp stop bit
            while (count != 0) {
                u(1, 0);
            }
            return out.toByteArray();
        }
    }

    private static SpsParser parse(byte[] sps) {
        // Starts at the profile byte, with no NAL header byte before it.
        return SpsParser.parseSps(new BitReader(sps, sps.length));
    }

    @Test
    public void theSpsGivesTheCroppedPictureSize() {
        // baseline 1280x720: 80x45 macroblocks, no crop
        byte[] baseline = new Bits().u(8, 66).u(16, 0x001F).ue(0).ue(0).ue(2).ue(1).u(1, 0)
                .ue(79).ue(44).u(1, 1).u(1, 1).u(1, 0).u(1, 0).bytes();
        SpsParser size = parse(baseline);
        assertEquals(1280, size.width);
        assertEquals(720, size.height);
        // high profile 1920x1080: chroma and bit depth fields, 120x68 macroblocks, 4 rows cropped twice
        byte[] high = new Bits().u(8, 100).u(16, 0x0028).ue(0).ue(1).ue(0).ue(0).u(1, 0).u(1, 0)
                .ue(0).ue(0).ue(4).ue(1).u(1, 0).ue(119).ue(67).u(1, 1).u(1, 1)
                .u(1, 1).ue(0).ue(0).ue(0).ue(4).u(1, 0).bytes();
        size = parse(high);
        assertEquals(1920, size.width);
        assertEquals(1080, size.height);
        // Four bytes end before the size fields, so parsing fails and null is returned.
        assertNull(parse(Arrays.copyOf(high, 4)));
    }

    @Test
    public void anInterlacedSpsCropsInStepsOfFourRows() {
        // 1080i: 120x34 field-pair map units (1088 rows), bottom crop 2 units of 4 rows
        byte[] interlaced = new Bits().u(8, 77).u(16, 0x0028).ue(0).ue(0).ue(2).ue(1).u(1, 0)
                .ue(119).ue(33).u(1, 0).u(1, 0).u(1, 1).u(1, 1).ue(0).ue(0).ue(0).ue(2).u(1, 0).bytes();
        SpsParser size = parse(interlaced);
        assertEquals(1920, size.width);
        assertEquals(1080, size.height);
    }

    @Test
    public void theAacConfigGivesObjectTypeRateAndChannels() {
        // The config 0x12 0x10 splits into 5 bits of object type (2), 4 bits of frequency index
        // (4, 44100 Hz) and 4 bits of channels (2).
        StreamBuffer buffer = new StreamBuffer(10, 5);
        StreamBuffer.AacFrame lc = new StreamBuffer.AacFrame();
        lc.data = bytes(0x12, 0x10);
        buffer.parseAacHeader(lc);
        assertEquals(2, lc.objectType);
        assertEquals(44100, lc.sampleRate);
        assertEquals(2, lc.channelCount);
        assertSame(lc, buffer.lastFrame);
        // frequency index 13 has no rate: the config is refused and the last one stays
        StreamBuffer.AacFrame bad = new StreamBuffer.AacFrame();
        // 0x16 0x90 keeps object type 2 but puts 13 in the frequency index.
        bad.data = bytes(0x16, 0x90);
        buffer.parseAacHeader(bad);
        assertSame(lc, buffer.lastFrame);
        // Compares nearestBitRate with the value it must return for 44100 Hz and one channel with
        // 2 as its last argument.
        assertEquals(48000, AacConfig.nearestBitRate(44100, 1, 2));
    }

    @Test
    public void videoFramesBecomeLengthPrefixedNalUnits() {
        // an SEI and an IDR slice as the encoder gives them, the first start code already removed
        byte[] frame = bytes(0x06, 0x05, 0x01, 0, 0, 0, 1, 0x65, 0x88, 0x84);
        // Each NAL unit gets a 4-byte big-endian length in place of its start code: 3 bytes of
        // SEI, then 3 bytes of slice; the 0, 0, 0, 1 inside the frame marks where they split.
        assertArrayEquals(bytes(0, 0, 0, 3, 0x06, 0x05, 0x01, 0, 0, 0, 3, 0x65, 0x88, 0x84),
                RtmpConnection.toLengthPrefixed(frame));
        byte[] sps = bytes(0x67, 0x42, 0xC0, 0x1F, 0xDA);
        byte[] pps = bytes(0x68, 0xCE);
        // The configuration record is version 1, then profile, compatibility and level copied from
        // SPS bytes 1 to 3, 0xFF for 4-byte NAL lengths, 0xE1 for one SPS, its 2-byte length and
        // bytes, then a PPS count of 1, its length and bytes.
        assertArrayEquals(bytes(1, 0x42, 0xC0, 0x1F, 0xFF, 0xE1, 0, 5, 0x67, 0x42, 0xC0, 0x1F, 0xDA, 1, 0, 2, 0x68, 0xCE),
                RtmpConnection.avcConfig(sps, pps));
    }
}
