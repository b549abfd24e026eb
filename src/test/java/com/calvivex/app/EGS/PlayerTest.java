/*
 * Drives PlayerActivity end to end against local RTMP, Icecast and SLDP test servers. It checks
 * the tracks and frames the player's connection collects, and the toasts and menus the player
 * shows. Static helpers build what the servers send: an H.264 SPS written through Bits, its avcC
 * record, IDR frames, ADTS audio and RTMP messages. Each test starts a server and opens the player
 * through play(), which records the controller in players so closePlayers() can tear it down.
 * Tests then poll through clockRunning() so the fake clock moves while the player works, and read
 * track state through tracks(), keyed by the activity's sessionId.
 */
package com.calvivex.app.EGS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.calvivex.app.AppRun;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import app.chat.ChatFragment;
import app.chat.LocationMapFragment;
import app.player.ConnectionManager;
import app.player.Frame;
import app.player.Track;
import app.player.core.SldpConnection;
import app.service.SessionManager;
import playservices.MapsHost;
import stubserver.LocationData;
import stubserver.Store;
import stubserver.media.IcecastServer;
import stubserver.media.SldpServer;
import stubserver.rtmp.Amf0;
import stubserver.rtmp.RtmpServer;

/** The player: RTMP, Icecast and SLDP (a streaming camera's, over TLS) streams from the stand-ins, quality choice, bad URLs. */
public class PlayerTest extends AppRun {
    /**
     * Every controller built by play() or by a test is added here, so closePlayers() can end each
     * one after the test and no connection outlives it.
     */
    private final List<ActivityController<PlayerActivity>> players = new ArrayList<>();

    /** An H.264 SPS (baseline) for a picture of width x height, cropped to it from whole macroblocks. */
    public static byte[] sps(int width, int height) {
        Bits b = new Bits();
        // The header, profile, constraint and level bytes come first, then Exp-Golomb fields, all
        // written bit by bit in SPS syntax order; moving any call shifts every field after it.
        b.u(8, 0x67).u(8, 66).u(8, 0).u(8, 30).ue(0).ue(0).ue(0).ue(0).ue(1).u(1, 0);
        // The picture is rounded up to whole 16-pixel macroblocks: 320x240 gives 20x15, 640x360
        // gives 40x23 (368 rows) and 1280x720 gives 80x45.
        int mbsW = (width + 15) / 16, mbsH = (height + 15) / 16;
        // Width and height are stored as macroblock counts minus one.
        b.ue(mbsW - 1).ue(mbsH - 1).u(1, 1).u(1, 1);
        // The spare columns and rows are cropped in two-pixel units, as the division by two shows:
        // 640x360 has 8 spare rows, so cropBottom is 4.
        int cropRight = (mbsW * 16 - width) / 2, cropBottom = (mbsH * 16 - height) / 2;
        // With no spare pixels, as for 320x240 and 1280x720, only a 0 flag is written and no
        // offsets follow.
        if (cropRight + cropBottom > 0) {
            b.u(1, 1).ue(0).ue(cropRight).ue(0).ue(cropBottom);
        } else {
            b.u(1, 0);
        }
        // The final 1 bit is the RBSP stop bit; bytes() then pads the last byte with zeros.
        return b.u(1, 0).u(1, 1).bytes();
    }

    /** The AVC decoder configuration record of one SPS and a PPS. */
    public static byte[] avcC(byte[] sps) {
        // The PPS is fixed; only the SPS varies between tests.
        byte[] pps = {0x68, (byte) 0xce, 0x38, (byte) 0x80};
        // The 11 extra bytes are a 6-byte header, a 2-byte SPS length, a 1-byte PPS count and a
        // 2-byte PPS length. The lengths are big-endian shorts, the ByteBuffer default.
        return ByteBuffer.allocate(11 + sps.length + pps.length).put(new byte[]{1, 66, 0, 30, (byte) 0xff, (byte) 0xe1})
                .putShort((short) sps.length).put(sps).put((byte) 1).putShort((short) pps.length).put(pps).array();
    }

    /** A bit writer for the SPS. */
    public static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * current collects bits that do not yet fill a byte; count says how many it holds, from 0
         * to 7.
         */
        private int current, count;

        public Bits u(int n, int value) {
            // Writes the n low bits of value, most significant first, and drops any higher bits,
            // so u(8, 0x67) writes exactly one byte.
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                // A full byte goes to out and the accumulator resets, so count stays below 8
                // between calls.
                if (++count == 8) {
                    out.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        public Bits ue(int value) {
            // Exp-Golomb code: value+1 is written in its own bit length, after one fewer zeros.
            // For 3, value+1 is 100 in binary, giving 00100; 0 gives the single bit 1.
            int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(bits - 1, 0).u(bits, value + 1);
        }

        public byte[] bytes() {
            // Pads with zero bits until the last byte is full; without this the trailing bits
            // would never reach out.
            while (count != 0) {
                u(1, 0);
            }
            return out.toByteArray();
        }
    }

    public static RtmpServer.Message message(int type, long timestamp, byte[] payload) {
        // A message for RtmpServer.streams. The tests use type 8 for audio, 9 for video and 18 for
        // AMF0 metadata; the timestamp comes back as the frame's start in milliseconds.
        RtmpServer.Message m = new RtmpServer.Message();
        m.type = type;
        m.timestamp = timestamp;
        m.payload = payload;
        return m;
    }

    public static byte[] concat(byte[]... parts) {
        // Joins the arrays in argument order; used to put tag header bytes in front of a payload.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    /** A key frame of one IDR NAL unit behind its 4-byte length. */
    public static byte[] idr() {
        // The prefix 0,0,0,4 is the length of the four NAL bytes after it; the RTMP test expects
        // the player to hand this frame on with the start code 0,0,0,1 instead.
        return new byte[]{0, 0, 0, 4, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
    }

    @Before
    public void decoders() {
        // a device with H.264 and AAC decoders (passthrough)
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            // Each decoder copies its input to its output, so no real media is needed; 100_000 is
            // the size of the input and output buffers.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
        }
        // The codec list must also advertise these decoders for the player to find them: AVC up to
        // 1920x1080 with surface output, and 44.1 kHz stereo AAC.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[]{android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build(),
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)).build()).build());
    }

    @After
    public void closePlayers() {
        for (ActivityController<PlayerActivity> c : players) {
            // Runs the lifecycle in device order; pause and stop come before destroy.
            c.pause().stop().destroy();
        }
    }

    /** Opens the player on the URL as a launcher does, and lets its surface appear. */
    private PlayerActivity play(String url) {
        Application app = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume. The VIEW intent carries the stream URL in its
        // data, as a launcher's would.
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))).setup();
        // Registered before anything can fail, so @After still tears it down.
        players.add(c);
        PlayerActivity activity = c.get();
        // the window's surface (Robolectric's surface holder has none of its own)
        activity.surfaceCallback.surfaceCreated(setHolder(activity, new Surface(new SurfaceTexture(0))));
        return activity;
    }

    /** Gives the player's surface view a holder with the surface. */
    private static ShadowSurfaceView.FakeSurfaceHolder setHolder(PlayerActivity activity, Surface surface) {
        // Only getSurface is overridden; everything else stays Robolectric's fake holder.
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        try {
            // fakeSurfaceHolder is a private field of ShadowSurfaceView, so it is replaced by
            // reflection; if it cannot be found the test fails with AssertionError rather than run
            // without a surface.
            Field field = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
            field.setAccessible(true);
            field.set(shadowOf(activity.surfaceView), holder);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return holder;
    }

    /** The condition, checked while the clock (SystemClock, which the selector thread reads) runs. */
    private static BooleanSupplier clockRunning(BooleanSupplier condition) {
        return () -> {
            // Each check first advances the main looper by 10 ms of fake time and runs the tasks
            // then due, so a waiting loop over this supplier moves the clock between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        };
    }

    private static List<Track> tracks(PlayerActivity activity) {
        // Looked up on every call, since sessionId changes when the player pauses or reconnects.
        app.player.Connection connection = ConnectionManager.INSTANCE.connections.get(activity.sessionId);
        // Empty while there is no connection or no stream list yet, so conditions can test size()
        // at once; the copy keeps later changes out of the caller's list.
        return connection == null || connection.getStreams() == null ? new ArrayList<>() : new ArrayList<>(connection.getStreams());
    }

    @Test
    public void anRtmpStreamPlaysItsVideoAndAudioTracks() throws Exception {
        RtmpServer rtmp = RtmpServer.start(0);
        try {
            // 320x240 fills whole macroblocks, so this SPS carries no cropping.
            byte[] config = avcC(sps(320, 240));
            // The two config messages at timestamp 0 carry no frame. Video therefore gets three
            // frames (0, 40, 80 ms) and audio two (23, 46 ms), which is what the wait below
            // counts.
            rtmp.streams.put("cam", Arrays.asList(
                    message(18, 0, Amf0.encode("onMetaData", Amf0.object("width", 320.0, "height", 240.0,
                            "videocodecid", 7.0, "audiocodecid", 10.0, "stereo", false, "title", "Gate"))),
                    message(9, 0, concat(new byte[]{0x17, 0, 0, 0, 0}, config)),
                    message(8, 0, new byte[]{(byte) 0xaf, 0, 0x12, 0x10}),
                    message(9, 0, concat(new byte[]{0x17, 1, 0, 0, 0}, idr())),
                    message(8, 23, new byte[]{(byte) 0xaf, 1, 1, 2, 3}),
                    message(9, 40, concat(new byte[]{0x27, 1, 0, 0, 0}, idr())),
                    message(8, 46, new byte[]{(byte) 0xaf, 1, 4, 5, 6}),
                    message(9, 80, concat(new byte[]{0x27, 1, 0, 0, 0}, idr()))));
            PlayerActivity activity = play(rtmp.url("live", "cam"));

            // nextFrameIndex counts the frames stored so far; video is track 0 and audio track 1.
            waitFor(clockRunning(() -> tracks(activity).size() == 2 && tracks(activity).get(0).nextFrameIndex == 3
                    && tracks(activity).get(1).nextFrameIndex == 2));
            // The play command's arguments as the server recorded them: a null, then the stream
            // name.
            assertEquals(Arrays.asList(null, "cam"), rtmp.commands("play").get(0).args);
            Track video = tracks(activity).get(0), audio = tracks(activity).get(1);
            assertEquals("video/avc", video.mimeType);
            // The picture size is read from the SPS in the config.
            assertEquals("320x240", video.window.toString());
            assertArrayEquals(config, video.codecData);
            // frames are handed on behind start codes, at their timestamps
            Frame second = video.getFrame(1);
            // Frame indexes start at 0, so index 1 is the second video frame, sent at 40 ms.
            assertEquals(40, second.time.getStartMs());
            assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21}, second.data);
            assertEquals("audio/mp4a-latm", audio.mimeType);
            assertArrayEquals(new byte[]{0x12, 0x10}, audio.codecData);
            // The stored audio frame is the message payload without its two leading bytes.
            assertArrayEquals(new byte[]{4, 5, 6}, audio.getFrame(1).data);
            assertEquals(46, audio.getFrame(1).time.getStartMs());
            // the player reports the stream's metadata and, once the decoder runs, its picture size
            waitFor(clockRunning(() -> ShadowToast.showedToast(activity.getString(R.string.video_quality, "320x240"))));
            // The metadata toast shows whole-number doubles as integers and keeps the key order of
            // the onMetaData object.
            assertTrue(ShadowToast.showedToast("{\"width\":320,\"height\":240,\"videocodecid\":7,\"audiocodecid\":10,\"stereo\":false,\"title\":\"Gate\"}"));
        } finally {
            rtmp.stop();
        }
    }

    @Test
    public void aPausedPlayerPlaysAgainWhenResumed() throws Exception {
        RtmpServer rtmp = RtmpServer.start(0);
        try {
            // A config and one key frame are enough, since this test waits only for the track to
            // exist.
            rtmp.streams.put("cam", Arrays.asList(
                    message(9, 0, concat(new byte[]{0x17, 0, 0, 0, 0}, avcC(sps(320, 240)))),
                    message(9, 0, concat(new byte[]{0x17, 1, 0, 0, 0}, idr()))));
            PlayerActivity activity = play(rtmp.url("live", "cam"));
            waitFor(clockRunning(() -> tracks(activity).size() == 1));
            // partly covered, its surface kept (a live one), then back in front
            Surface kept = new Surface(new SurfaceTexture(0)) {
                @Override
                public boolean isValid() {
                    return true;
                }
            };
            setHolder(activity, kept);
            // Pausing ends the session, which leaves sessionId at -1.
            players.get(0).pause();
            assertEquals(-1, activity.sessionId);
            players.get(0).resume();
            // A second play command shows that resume opened a new connection.
            waitFor(clockRunning(() -> rtmp.commands("play").size() == 2 && tracks(activity).size() == 1));
        } finally {
            rtmp.stop();
        }
    }

    @Test
    public void theQualityButtonWithoutAStreamDoesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent has no data, so the player has no URL and no stream.
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class)).setup();
        players.add(c);
        c.get().mQuality.performClick();
        // (ButterKnife takes clicks again once the main looper has run)
        shadowOf(Looper.getMainLooper()).idle();
        // No popup means the click found no qualities to offer.
        assertEquals(null, ShadowPopupMenu.getLatestPopupMenu());
    }

    /** ADTS frames of AAC-LC, 44.1 kHz, stereo, each with its payload bytes set to its number. */
    public static byte[] adts(int count, int payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            // The ADTS frame length includes the 7-byte header, so a 93-byte payload gives 100.
            int length = payload + 7;
            // The 13-bit length is split into its top two bits (low bits of byte 3), the next
            // eight (byte 4) and the last three (top of byte 5). For 100 that gives 0x80, 0x0c and
            // 0x9f. Lengths over 8191 do not fit.
            out.writeBytes(new byte[]{(byte) 0xff, (byte) 0xf1, (byte) 0x50, (byte) (0x80 | (length >> 11)),
                    (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1f), (byte) 0xfc});
            byte[] body = new byte[payload];
            // The fill byte is (byte) i, so frame numbers above 127 wrap to negative values.
            Arrays.fill(body, (byte) i);
            out.writeBytes(body);
        }
        return out.toByteArray();
    }

    @Test
    public void anIcecastStreamDeliversItsFramesAndNowPlayingTitle() throws Exception {
        IcecastServer icecast = new IcecastServer(0);
        try {
            // Forty frames of 93 payload bytes, served as audio/aac together with a now-playing
            // title.
            icecast.mounts.put("radio", new IcecastServer.Mount("audio/aac", adts(40, 93), "Night Shift"));
            PlayerActivity activity = play(icecast.url("radio"));

            waitFor(clockRunning(() -> tracks(activity).size() == 1 && tracks(activity).get(0).nextFrameIndex >= 40));
            assertTrue(icecast.requests.get(0).startsWith("GET /radio HTTP/1.1\r\n"));
            // The request asks for in-stream metadata, which is how the title reaches the player.
            assertTrue(icecast.requests.get(0).contains("icy-metadata: 1\r\n"));
            Track track = tracks(activity).get(0);
            // There is no separate config in this stream, so the config comes from the ADTS
            // headers; it matches the RTMP test's AAC config for the same format.
            assertArrayEquals(new byte[]{0x12, 0x10}, track.codecData);
            for (int i = 0; i < 40; i++) {
                Frame frame = track.getFrame(i);
                // Frames are stored without their ADTS header: 93 bytes, the last one holding the
                // frame number.
                assertEquals(93, frame.data.length);
                assertEquals(i, frame.data[92]);
                // Each AAC frame covers 1024 samples at 44.1 kHz, so frame 39 starts at
                // 39*1024*1000/44100 = 905 ms after integer division.
                assertEquals(i * 1024L * 1000 / 44100, frame.time.getStartMs());
            }
            waitFor(clockRunning(() -> ShadowToast.showedToast("Night Shift")));
            assertEquals("Night Shift", activity.streamTitle);
        } finally {
            icecast.stop();
        }
    }

    @Test
    public void aBadUrlShowsTheConnectionError() throws Exception {
        RtmpServer rtmp = RtmpServer.start(0);
        try {
            // a stream the server doesn't have: its error, as the server words it
            play(rtmp.url("live", "nosuch"));
            // The toast repeats the server's own status code.
            waitFor(clockRunning(() -> ShadowToast.getTextOfLatestToast() != null
                    && ShadowToast.getTextOfLatestToast().contains("NetStream.Play.StreamNotFound")));
            // The first player is ended here and the list cleared, so @After does not destroy it a
            // second time.
            closePlayers();
            players.clear();
            // nothing listens on the port
            int port = rtmp.port();
            rtmp.stop();
            PlayerActivity activity = play("rtmp://127.0.0.1:" + port + "/live/cam");
            // A reconnect gets a larger sessionId, so this value marks the first attempt.
            int first = activity.sessionId;
            waitFor(clockRunning(() -> ShadowToast.showedToast(activity.getString(R.string.connection_status_conn_fail))));
            // and tries again on a new connection
            waitFor(clockRunning(() -> activity.sessionId > first));
        } finally {
            rtmp.stop();
        }
    }

    /** The player URL that a signed-in user's tap on a streaming camera's row of the Location tab opens. */
    private String streamingCamerasRow(String stream) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user is saved as signed in against the test server, so the home screen loads its
        // data from there.
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        SessionManager.getInstance(app).saveSignIn(ann.email, ann.password, server.host(), new JSONObject().put("authToken", ann.authToken));
        LocationData.MapItem gate = new LocationData.MapItem("camera", "c-gate", "Gate", "egs", 37.771, -122.41);
        // stream is what the row's tap turns into a player URL.
        gate.stream = stream;
        server.store.location.mapItems.add(gate);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen starts on the chat list; the Location tab is clicked only once that list
        // is in place.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ChatFragment);
        ((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(MainActivity.TAB_LOCATION).performClick();
        // Runs the fragment transaction that the tab click posted.
        shadowOf(Looper.getMainLooper()).idle();
        LocationMapFragment map = (LocationMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // onMapReady is called by hand with a map from MapsHost, and the camera list is awaited
        // only after it.
        map.onMapReady(new MapsHost().map());
        waitFor(() -> map.searchAdapter.getItemCount() == 1);
        // RecyclerView creates rows only after measure and layout; without them
        // findViewByPosition(0) would return null.
        map.cameraList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        map.cameraList.layout(0, 0, 480, 800);
        map.cameraList.getLayoutManager().findViewByPosition(0).findViewById(R.id.camera_click).performClick();
        // The player is started asynchronously, so the test waits for the started intent and
        // returns its data.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity().getDataString();
    }

    @Test
    public void aStreamingCamerasRowPlaysItsSldpStreamAndSwitchesQuality() throws Exception {
        SldpServer sldp = server.store.location.sldp();
        List<SldpServer.Rendition> renditions = new ArrayList<>();
        for (int height : new int[]{720, 360}) {
            // Width is height*16/9, giving 1280x720 and 640x360; only the 360p SPS is cropped.
            SldpServer.Rendition r = new SldpServer.Rendition("cam_" + height + "p", height * 16 / 9 + "x" + height);
            r.video.add(SldpServer.media(SldpConnection.AVC_CONFIG, 0, 0, avcC(sps(height * 16 / 9, height))));
            for (int i = 0; i < 3; i++) {
                // Three frames at 0, 40 and 80 ms, the first one a key frame.
                r.video.add(SldpServer.media(i == 0 ? SldpConnection.AVC_KEY : SldpConnection.AVC_FRAME, 40 * i, 0, idr()));
            }
            r.audio.add(SldpServer.media(SldpConnection.AAC_CONFIG, 0, 0, new byte[]{0x12, 0x10}));
            r.audio.add(SldpServer.media(SldpConnection.AAC_FRAME, 0, 0, new byte[]{1, 2, 3}));
            renditions.add(r);
        }
        sldp.streams.put("live/cam", renditions);
        PlayerActivity activity = play(streamingCamerasRow("live/cam"));

        // the smallest picture and its audio are asked for first, and the server answers
        waitFor(clockRunning(() -> !sldp.commands.isEmpty()));
        // The first Play asks for sn 2 and sn 1, both at offset 0 and delay 0.
        assertEquals("{\"command\":\"Play\",\"streams\":[{\"sn\":2,\"offset\":0,\"delay\":0},{\"sn\":1,\"offset\":0,\"delay\":0}]}",
                sldp.commands.get(0).toString());
        waitFor(clockRunning(() -> ShadowToast.showedToast(activity.getString(R.string.video_quality, "640x360"))));
        // Track 2 is the first stream that Play asked for; all three of its frames have arrived.
        Track small = ConnectionManager.INSTANCE.connections.get(activity.sessionId).getTrack(2);
        assertEquals(3, small.nextFrameIndex);

        // the quality menu lists the pictures, highest first, then Auto; 720p is asked for
        activity.mQuality.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("720p", menu.getMenu().getItem(0).getTitle().toString());
        assertEquals("360p", menu.getMenu().getItem(1).getTitle().toString());
        assertEquals(activity.getString(R.string.player_auto_quality), menu.getMenu().getItem(2).getTitle().toString());
        // The listener is called directly with the 720p item, as a tap would do.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        waitFor(clockRunning(() -> sldp.commands.size() == 2));
        // Choosing 720p sends a new Play whose first stream is sn 0.
        assertEquals(0, sldp.commands.get(1).getJSONArray("streams").getJSONObject(0).getInt("sn"));
    }
}
