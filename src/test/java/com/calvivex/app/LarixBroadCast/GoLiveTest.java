package com.calvivex.app.LarixBroadCast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calvivex.app.AppRun;
import com.calvivex.app.R;

import org.json.JSONObject;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodecList;

import app.service.SessionManager;
import stubserver.Store;
import stubserver.rtmp.Amf0;
import stubserver.rtmp.RtmpServer;

/** Go live: the broadcaster publishes to the streaming URL and tells the server when it stops. */
public class GoLiveTest extends AppRun {
    private RtmpServer rtmp;

    @Before
    public void startRtmp() throws Exception {
        rtmp = RtmpServer.start(0);
    }

    @After
    public void stopRtmp() {
        rtmp.stop();
    }

    /** The condition, checked while the clock (SystemClock, which the selector thread reads) runs. */
    public static BooleanSupplier clockRunning(BooleanSupplier condition) {
        return () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        };
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x ", b));
        }
        return s.toString().trim();
    }

    /**
     * A device with a microphone, AAC and H.264 encoders and, if asked, a camera; camera and
     * microphone may be used.
     */
    public static void broadcastDevice(Application app, boolean camera) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        if (camera) {
            shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        }
        // encoders (Robolectric looks every codec's info up at index 0, so one info lists both types)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("encoder").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)).build(),
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        // the microphone gives 20 ms of sound every 20 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return Math.min(size, 44100 * 2 / 50);
            }
        });
    }

    /** Signs Ann in and starts the broadcaster on the streaming URL, on a broadcastDevice. */
    private ActivityController<MainActivityGLES> goLive(boolean camera, String streamingUrl) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store.User ann = server.store.addUser("ann@example.com", "secret1", "Ann", false);
        SessionManager.getInstance(app).saveSignIn("ann@example.com", "secret1", server.host(),
                new JSONObject().put("uuid", ann.uuid).put("displayName", "Ann"));
        broadcastDevice(app, camera);

        Intent intent = new Intent(app, MainActivityGLES.class)
                .putExtra("streamingurl", streamingUrl)
                .putExtra("UniqueIdGoLive", "u-1")
                .putExtra("streamingid", "android_a_1");
        return Robolectric.buildActivity(MainActivityGLES.class, intent).setup();
    }

    @Test
    public void goLivePublishesToTheStreamingUrlAndStopTellsTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivityGLES> controller = goLive(true, rtmp.url("live", "android_a_1"));
        MainActivityGLES activity = controller.get();
        // the window makes the preview surface
        SurfaceView preview = activity.findViewById(R.id.preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        waitFor(clockRunning(() -> rtmp.messages(8).size() >= 5));

        // connect, createStream, then publish of the streaming URL's stream name on the created stream
        Map<?, ?> connect = (Map<?, ?>) rtmp.commands("connect").get(0).args.get(0);
        assertEquals("live", connect.get("app"));
        assertEquals("rtmp://127.0.0.1:" + rtmp.port() + "/live", connect.get("tcUrl"));
        assertEquals(1, rtmp.commands("createStream").size());
        RtmpServer.Command publish = rtmp.commands("publish").get(0);
        assertEquals(Arrays.asList(null, "android_a_1", "live"), publish.args);
        assertEquals(1, publish.streamId);
        // the stream's metadata, then AAC: the sequence header with a full (type 0) chunk header on
        // the audio chunk stream, then frames with shorter headers and growing timestamps
        RtmpServer.Message meta = rtmp.messages(18).get(0);
        assertEquals(Arrays.asList("@setDataFrame", "onMetaData"), Amf0.decode(meta.payload).subList(0, 2));
        assertEquals(10.0, ((Map<?, ?>) Amf0.decode(meta.payload).get(2)).get("audiocodecid"));
        List<RtmpServer.Message> audio = rtmp.messages(8);
        assertEquals(0, audio.get(0).fmt);
        assertEquals(6, audio.get(0).csid);
        assertEquals("af 00 13 10", hex(audio.get(0).payload));
        for (int i = 1; i < audio.size(); i++) {
            RtmpServer.Message frame = audio.get(i);
            assertTrue(frame.fmt > 0);
            assertEquals(1, frame.streamId);
            assertEquals("af 01", hex(Arrays.copyOf(frame.payload, 2)));
            assertTrue(frame.timestamp >= audio.get(i - 1).timestamp);
        }
        waitFor(clockRunning(() -> visibleTexts(activity).get(0).startsWith("Go live: RECORD")));

        activity.findViewById(R.id.btn_stop).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        waitFor(() -> !SessionManager.getInstance(app).isLive());
        assertFalse(server.store.goLive.broadcast("u-1").live);
        assertEquals("android_a_1", server.store.goLive.broadcast("u-1").streamingId);
    }

    @Test
    public void anAudioOnlyBroadcastIsRecordedToAnMp4File() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivityGLES activity = goLive(false, rtmp.url("live", "android_a_1")).get();
        waitFor(clockRunning(() -> rtmp.messages(8).size() >= 2));
        activity.findViewById(R.id.btn_record).performClick();
        assertEquals(activity.getString(R.string.stop_record), activity.recordButton.getText().toString());
        File file = activity.streamer.recorder.outputFile;
        waitFor(clockRunning(() -> file.length() > 2000));
        activity.findViewById(R.id.btn_record).performClick();
        assertEquals(activity.getString(R.string.record), activity.recordButton.getText().toString());
        assertTrue(file.getName().endsWith(".mp4"));
    }

    @Test
    public void anRtmpsUrlPublishesOverTls() throws Exception {
        RtmpServer tls = RtmpServer.startTls(0);
        try {
            goLive(false, tls.url("live", "android_a_2"));
            waitFor(clockRunning(() -> tls.messages(8).size() >= 2));
            assertEquals("android_a_2", tls.commands("publish").get(0).args.get(1));
            assertEquals("rtmps://127.0.0.1:" + tls.port() + "/live", ((Map<?, ?>) tls.commands("connect").get(0).args.get(0)).get("tcUrl"));
        } finally {
            tls.stop();
        }
    }
}
