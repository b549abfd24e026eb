/*
 * Robolectric checks that drive the player's parsers directly. RTMP and Icecast connections are
 * built for a fixed endpoint, put straight into a mid-session state and fed byte arrays through
 * feed, which copies the plain read path of Connection.handleKey. Results are then read from their
 * tracks, states or listener. Helpers build RTMP chunks and MPEG frames. Codec configuration
 * records are checked through CodecConfig.parseSequenceHeader and AMF0 values through MediaUtils.
 * One check uses a loopback socket to read the acks an RTMP connection writes.
 */
package app.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.calvivex.app.EGS.PlayerTest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.util.MediaUtils;
import stubserver.rtmp.Amf0;

/** The byte rules the player rests on: RTMP chunks, AMF, the H.264 SPS, MPEG audio and ICY metadata. */
@RunWith(RobolectricTestRunner.class)
public class PlayerParsingTest {
    /**
     * The connection id for every endpoint and the callbacks key. data collects the metadata
     * strings the Icecast listener receives.
     */
    private static final int ID = 991;
    private final List<String> data = new ArrayList<>();

    /**
     * Removes the listener that icecast registers so it does not reach later checks.
     */
    @After
    public void forget() {
        ConnectionManager.INSTANCE.callbacks.remove(ID);
    }

    private static TrackInfo endpoint() {
        TrackInfo info = new TrackInfo();
        info.index = ID;
        info.codecName = "127.0.0.1";
        // Port 1 is never dialled: bytes are fed directly, and the ack check connects the channel
        // itself.
        info.bitRate = 1;
        info.language = "live";
        info.label = "cam";
        return info;
    }

    /** Hands the bytes to the connection in the pieces given, as its socket would. */
    private static void feed(Connection connection, byte[]... pieces) {
        // Each piece must fit the space left in the 2 MiB inBuffer. Flip and compact match
        // handleKey, so unread bytes carry over to the next piece.
        for (byte[] piece : pieces) {
            connection.bytesReceived += piece.length;
            connection.inBuffer.put(piece);
            connection.inBuffer.flip();
            connection.processInput(connection.inBuffer);
            connection.inBuffer.compact();
        }
    }

    /** A chunked RTMP message: a type-0 header on the chunk stream, then type-3 headers every 128 bytes. */
    private static byte[] chunked(int csid, int type, int streamId, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Splits at the default 128-byte chunk size. For example, a 302-byte payload on chunk
        // stream 6 gives 1+11+128, 1+128 and 1+46 bytes.
        for (int off = 0; off < payload.length; off += 128) {
            int fmt = off == 0 ? 0 : 3;
            // The basic header depends on the id range. Below 64 the id sits in the low six bits;
            // 64 to 319 is a zero byte then the id minus 64; above that comes marker 1 and the id
            // minus 64 in two little-endian bytes, so 400 gives 0x01, 0x50, 0x01.
            if (csid < 64) {
                out.write(fmt << 6 | csid);
            } else if (csid < 320) {
                out.write(fmt << 6);
                out.write(csid - 64);
            } else {
                out.write(fmt << 6 | 1);
                out.write((csid - 64) & 0xff);
                out.write((csid - 64) >> 8);
            }
            if (off == 0) {
                // The type-0 header is a zero timestamp, a three-byte big-endian length, the
                // message type, then the stream id's low byte and three zeros.
                out.writeBytes(new byte[]{0, 0, 0, (byte) (payload.length >> 16), (byte) (payload.length >> 8), (byte) payload.length,
                        (byte) type, (byte) streamId, 0, 0, 0});
            }
            out.write(payload, off, Math.min(128, payload.length - off));
        }
        return out.toByteArray();
    }

    @Test
    public void rtmpMessagesAreReassembledFromChunksOnAnyChunkStream() throws Exception {
        RtmpConnection rtmp = new RtmpConnection(endpoint());
        // State 7 is the one anAmf3CommandIsReadAfterItsLeadingByte reaches once play has started,
        // and here media messages are taken in it.
        rtmp.state = 7;
        PlayStream stream = new PlayStream(rtmp, 1);
        rtmp.streams.put(1, stream);
        byte[] frame = new byte[300];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        // Second byte 0 marks codec data, which ends up as codecData. The frames carry 1 there,
        // and the rest becomes frame data.
        byte[] header = {(byte) 0xaf, 0, 0x12, 0x10};
        byte[] first = PlayerTest.concat(new byte[]{(byte) 0xaf, 1}, frame);
        // chunk streams 6 (1-byte id), 200 (2-byte id) and 400 (3-byte id); the bytes come in
        // pieces that cut through headers and payloads
        byte[] all = PlayerTest.concat(chunked(6, 8, 1, header), chunked(200, 8, 1, first), chunked(400, 8, 1, first),
                chunked(64, 8, 1, first));
        // The 16-byte first message ends at offset 16. So 20 cuts the second message two bytes
        // into its message header (after a two-byte basic header), 150 falls in its first payload
        // chunk, and 151 makes a one-byte piece.
        feed(rtmp, Arrays.copyOfRange(all, 0, 20), Arrays.copyOfRange(all, 20, 150), Arrays.copyOfRange(all, 150, 151),
                Arrays.copyOfRange(all, 151, all.length));

        assertEquals(7, rtmp.state);
        Track audio = rtmp.secondaryStream;
        assertArrayEquals(new byte[]{0x12, 0x10}, audio.codecData);
        // Three messages on chunk streams 200, 400 and 64 (the smallest two-byte id) each become
        // one frame of the same audio track.
        assertEquals(3, audio.nextFrameIndex);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(frame, audio.getFrame(i).data);
        }
    }

    @Test
    public void amfValuesAreSizedAndReadByTheirMarkers() throws Exception {
        // The true value is encoded after the object, in the last two bytes.
        byte[] encoded = Amf0.encode(Amf0.object("inner", Amf0.object("a", 1.0, "b", "xy"), "flag", false, "n", 2.0), true);
        ByteBuffer buffer = ByteBuffer.allocate(256);
        buffer.put(encoded);
        // an object: its marker, each key and value, and the end marker
        assertEquals(encoded.length - 2, MediaUtils.skipFieldStrict(buffer, 0, 0, 0));
        // This is the offset of flag's value: object marker 1, key length 2, "inner" 5, the nested
        // object's size, then key length 2 and "flag" 4. flag - 6 is that key's length prefix.
        int flag = 1 + 2 + 5 + MediaUtils.skipFieldStrict(buffer, 1 + 2 + 5, 0, 0) + 2 + 4;
        assertEquals("flag", MediaUtils.readFieldNameStrict(buffer, flag - 6));
        // a false boolean stays false whatever follows it
        assertEquals(false, MediaUtils.readBoolean(buffer, flag));
        assertEquals(true, MediaUtils.readBoolean(buffer, encoded.length - 2));
        // encoded.length - 5 is the object's 00 00 09 end marker, which reads as an empty key and
        // so gives no name.
        assertNull(MediaUtils.readFieldNameStrict(buffer, encoded.length - 5));
    }

    @Test
    public void anH264SequenceHeaderGivesThePictureSize() {
        // cropped from whole macroblocks: 1920x1088 shown as 1920x1080, 640x368 as 640x360
        for (int[] size : new int[][]{{1920, 1080}, {640, 360}, {320, 240}}) {
            // Each size is built into an SPS and wrapped in an avcC record. In the refused record
            // below, 0xe0 carries an SPS count of zero in its low five bits.
            CodecConfig config = CodecConfig.parseSequenceHeader("video/avc", PlayerTest.avcC(PlayerTest.sps(size[0], size[1])));
            assertEquals(size[0], config.width);
            assertEquals(size[1], config.height);
        }
        // a configuration record without its SPS is refused
        assertNull(CodecConfig.parseSequenceHeader("video/avc", new byte[]{1, 66, 0, 30, (byte) 0xff, (byte) 0xe0, 0}));
    }

    @Test
    public void anInterlacedSequenceHeaderGivesThePictureSize() {
        // 1080i: 120 macroblocks wide, 34 field-pair map units (1088 rows), 2 crop units of 4 rows at the bottom
        byte[] sps = new PlayerTest.Bits().u(8, 0x67).u(8, 77).u(8, 0).u(8, 40).ue(0).ue(0).ue(0).ue(0).ue(1).u(1, 0)
                .ue(119).ue(33).u(1, 0).u(1, 0).u(1, 1).u(1, 1).ue(0).ue(0).ue(0).ue(2).u(1, 0).u(1, 1).bytes();
        // Height is (2 - frame_mbs_only 0) × 34 × 16 = 1088. With frame_mbs_only 0 a crop unit is
        // 4 rows, so 2 units remove 8 rows to give 1080. Width is 120 × 16 = 1920.
        CodecConfig config = CodecConfig.parseSequenceHeader("video/avc", PlayerTest.avcC(sps));
        assertEquals(1920, config.width);
        assertEquals(1080, config.height);
    }

    @Test
    public void anHevcSequenceHeaderGivesThePictureSize() {
        // NAL header, then 1920x1088 in 4:2:0 with 4 chroma rows (8 picture rows) cropped at the bottom
        byte[] sps = new PlayerTest.Bits().u(8, 0x42).u(8, 0x01).u(8, 0x01)
                .u(8, 0x01).u(32, 0x60606060).u(16, 0x9090).u(32, 0x90909090).u(8, 93)
                .ue(0).ue(1).ue(1920).ue(1088).u(1, 1).ue(0).ue(0).ue(0).ue(4).u(1, 1).bytes();
        // The hvcC is a version byte, 21 fixed bytes, one array, its NAL type 33 (SPS), a NAL
        // count of one and its length: 28 bytes before the SPS.
        byte[] hvcC = ByteBuffer.allocate(28 + sps.length).put((byte) 1).put(new byte[21]).put((byte) 1)
                .put((byte) 0x21).putShort((short) 1).putShort((short) sps.length).put(sps).array();
        CodecConfig config = CodecConfig.parseSequenceHeader("video/hevc", hvcC);
        assertEquals(1920, config.width);
        assertEquals(1080, config.height);
    }

    @Test
    public void anAmf3CommandIsReadAfterItsLeadingByte() throws Exception {
        RtmpConnection rtmp = new RtmpConnection(endpoint());
        // waiting for the play command's answer, which the server sends as an AMF3 command message
        rtmp.state = 6;
        // Stream id 1 matches the message stream id the chunk carries.
        rtmp.streamId = 1;
        byte[] status = Amf0.encode("onStatus", 0.0, null, Amf0.object("level", "status", "code", "NetStream.Play.Start"));
        // Type 17 puts one leading byte, here 0, before the AMF0 body, and the parser must step
        // over it.
        feed(rtmp, chunked(5, 17, 1, PlayerTest.concat(new byte[]{0}, status)));
        assertEquals(7, rtmp.state);
    }

    @Test
    public void eachAckCarriesAllTheBytesReceived() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            RtmpConnection rtmp = new RtmpConnection(endpoint());
            rtmp.state = 7;
            // A blocking connect to the local server, then back to non-blocking; the connection
            // writes its acks to this socket.
            rtmp.channel.configureBlocking(true);
            rtmp.channel.connect(server.getLocalSocketAddress());
            rtmp.channel.configureBlocking(false);
            try (Socket peer = server.accept()) {
                // the server asks for an ack every 100 bytes, in 16-byte messages
                byte[] window = chunked(2, 5, 0, new byte[]{0, 0, 0, 100});
                // Fourteen messages give 224 bytes. The count passes 100 at 112 after seven and
                // 200 at 224 after fourteen, and each ack holds the running total, not the bytes
                // since the last ack.
                for (int i = 0; i < 14; i++) {
                    feed(rtmp, window);
                }
                DataInputStream in = new DataInputStream(peer.getInputStream());
                byte[] ack = new byte[16];
                in.readFully(ack);
                // The ack's four-byte big-endian count follows its 1-byte basic header and 11-byte
                // message header.
                assertEquals(112, ByteBuffer.wrap(ack, 12, 4).getInt());
                in.readFully(ack);
                assertEquals(224, ByteBuffer.wrap(ack, 12, 4).getInt());
            }
        }
    }

    private IcecastConnection icecast(String contentType, int metaint) throws Exception {
        IcecastConnection icecast = new IcecastConnection(endpoint());
        icecast.state = 2;
        // onData is delivered through a main-looper Handler, so the looper is idled before data is
        // read. trim drops the metadata block's zero padding.
        ConnectionManager.INSTANCE.callbacks.put(ID, new HandlerRegistry.Listener() {
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            public void onPlayerStateChanged(HandlerRegistry.PlayerState state, HandlerRegistry.ErrorCode code, String message) {
            }

            public void onConnectionStateChanged(int id, HandlerRegistry.ConnectionState state, HandlerRegistry.ErrorCode code, JSONObject info) {
            }

            public void onData(int id, byte[] bytes) {
                data.add(new String(bytes, StandardCharsets.UTF_8).trim());
            }

            public void onMessage(int id, JSONObject message) {
            }
        });
        // icy-metaint is sent only when metaint is positive.
        feed(icecast, ("ICY 200 OK\r\ncontent-type: " + contentType + "\r\n" + (metaint > 0 ? "icy-metaint: " + metaint + "\r\n" : "")
                + "\r\n").getBytes(StandardCharsets.US_ASCII));
        return icecast;
    }

    /** MPEG audio frames: the 4-byte header, then zeros up to the frame's length. */
    private static byte[] mpeg(int count, int length, byte... header) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            // Arrays.copyOf pads the header with zeros up to the frame length.
            out.writeBytes(Arrays.copyOf(header, length));
        }
        return out.toByteArray();
    }

    @Test
    public void mpegAudioFramesAreCutAtTheLengthTheirHeaderGives() throws Exception {
        // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: 417 bytes; Layer I, 288 kbit/s: 312 bytes
        for (Object[] kind : new Object[][]{{417, (byte) 0xfb, 1152}, {312, (byte) 0xff, 384}}) {
            // Frame length is 144 × 128000 / 44100 = 417 for Layer III and 4 × (12 × 288000 /
            // 44100) = 312 for Layer I, both rounded down.
            int length = (Integer) kind[0];
            IcecastConnection icecast = icecast("audio/mpeg", 0);
            feed(icecast, mpeg(5, length, (byte) 0xff, (Byte) kind[1], (byte) 0x90, (byte) 0xc0));
            Track track = icecast.currentStream;
            // Five frames give four, because the fifth waits for a header after it. Frame 3 starts
            // at 3 × samples per frame (1152 or 384) × 1000 / 44100, which is 78 or 26 ms.
            assertEquals(4, track.nextFrameIndex);
            assertEquals(length, track.getFrame(3).data.length);
            assertEquals(3L * (Integer) kind[2] * 1000 / 44100, track.getFrame(3).time.getStartMs());
            CodecConfig config = CodecConfig.parseSequenceHeader("audio/mpeg", track.codecData);
            assertEquals(44100, config.sampleRate);
            assertEquals(1, config.channelCount);
        }
    }

    @Test
    public void icyMetadataIsTakenOutOfTheAudioEvenWhenSplitAcrossReads() throws Exception {
        IcecastConnection icecast = icecast("audio/aac", 100);
        byte[] audio = PlayerTest.adts(3, 93);
        // Length byte 2 means 2 × 16 = 32 metadata bytes, so the title is zero-padded to 32. The
        // second block's length byte 0 means no metadata.
        byte[] title = Arrays.copyOf("StreamTitle='Rain';".getBytes(StandardCharsets.UTF_8), 32);
        byte[] stream = PlayerTest.concat(Arrays.copyOfRange(audio, 0, 100), new byte[]{2}, title,
                Arrays.copyOfRange(audio, 100, 200), new byte[]{0}, Arrays.copyOfRange(audio, 200, 300));
        // The first piece ends 9 bytes into the title (100 audio, 1 length, 9), so the parser must
        // hold the metadata until the next piece.
        feed(icecast, Arrays.copyOfRange(stream, 0, 110), Arrays.copyOfRange(stream, 110, stream.length));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("StreamTitle='Rain';"), data);
        Track track = icecast.currentStream;
        assertArrayEquals(new byte[]{0x12, 0x10}, track.codecData);
        // the last frame waits for the header after it
        assertEquals(2, track.nextFrameIndex);
        assertEquals(1, track.getFrame(1).data[0]);
        assertTrue(Arrays.equals(Arrays.copyOfRange(audio, 107, 200), track.getFrame(1).data));
    }
}
