/*
 * Broadcasts to the go-live URL passed by intent and to every saved connection, using the base
 * screen's streaming flow. onCreate keeps the intent values and marks the session live.
 * createStreamer builds a GL camera streamer at 1280 by 720 with AAC audio, preferring a back
 * camera, and connectionsToOpen puts the go-live connection first. onPause when finishing, or any
 * onStop, calls endBroadcast, which posts the end to the server once from its own thread.
 */
package com.calvivex.app.LarixBroadCast;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.util.Log;

import com.calvivex.app.R;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import app.core.streaming.connection.ConnectionConfig;
import app.db.DbManager;
import app.media.util.MediaUtils;
import app.service.NetworkClient;
import app.service.SessionManager;
import app.stream.AacConfig;
import app.stream.CameraStreamer;
import app.stream.CodecConfig;
import app.stream.EncoderConfig;
import app.stream.GlStreamBuilder;
import app.stream.Streamer;

import java.util.ArrayList;
import java.util.List;

/**
 * Go live: broadcasts the camera and microphone to the streaming URL the go-live flow got
 * (extras "streamingurl", "UniqueIdGoLive", "streamingid") and to the saved connections. When it
 * stops it tells the server the broadcast ended (setTimeForLiveBroadcast) and finishes.
 */
public class MainActivityGLES extends MainActivityBase {
    /**
     * Static, so each new go-live screen overwrites it; endBroadcast sends an empty string when it
     * is null.
     */
    public static String uniqueId;

    public String streamingUrl;
    public String streamingId;
    /**
     * Makes endBroadcast act only once, even though both onPause and onStop call it.
     */
    public boolean broadcastEnded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        streamingUrl = getIntent().getStringExtra("streamingurl");
        streamingId = getIntent().getStringExtra("streamingid");
        uniqueId = getIntent().getStringExtra("UniqueIdGoLive");
        SessionManager session = SessionManager.getInstance(this);
        // Marked live before streaming starts; only a 200 answer to endBroadcast turns it off
        // again.
        session.setLive(true);
        session.setStreamingUrl(streamingUrl);
        session.setStreamingId(streamingId);
    }

    @Override
    public Streamer createStreamer() {
        GlStreamBuilder builder = new GlStreamBuilder();
        builder.context = this;
        builder.listener = this;
        builder.videoConfig = new EncoderConfig();
        // The same 1280 by 720 object serves as the encoder resolution and the stream resolution,
        // and is also given to the camera option below.
        builder.videoConfig.resolution = builder.streamResolution = new Streamer.Facing(1280, 720);
        builder.audioConfig = new AacConfig();
        CameraManager cameras = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String camera = null;
            // Picks the first back-facing camera, keeping the first listed id as a fallback until
            // one is found. With a front id listed before a back id, the back one wins; with only
            // front cameras, the first is used.
            for (String id : cameras.getCameraIdList()) {
                Integer facing = cameras.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    camera = id;
                    break;
                }
                if (camera == null) {
                    camera = id;
                }
            }
            if (camera != null) {
                CodecConfig option = new CodecConfig();
                option.name = camera;
                option.facing = builder.streamResolution;
                builder.addCamera(option);
                // a camera that only emulates Camera2 runs through the Camera1 API
                Integer level = cameras.getCameraCharacteristics(camera).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // A missing hardware level counts as non-legacy, so Camera2 is used.
                builder.setUseCamera2(level == null || level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
            }
        } catch (CameraAccessException e) {
            Log.e("MainActivityGLES", Log.getStackTraceString(e));
        }
        // A camera access failure is only logged, and the streamer is still built; a null result
        // from build makes the base screen close.
        return builder.build();
    }

    @Override
    public void startVideoCapture() {
        CameraStreamer cameraStreamer = (CameraStreamer) streamer;
        // No layouts means there is nothing to capture into, so video isn't started.
        if (cameraStreamer.layouts.isEmpty()) {
            return;
        }
        cameraStreamer.previewSurface = previewSurface;
        try {
            // A runtime failure while preparing is shown to the user, but audio and the open
            // connections keep running.
            cameraStreamer.prepareStream();
        } catch (RuntimeException e) {
            Log.e("MainActivityGLES", Log.getStackTraceString(e));
            showMessage(getString(R.string.err_video_failed));
        }
    }

    @Override
    public List<ConnectionConfig> connectionsToOpen() {
        // Only the name and url are set for the go-live connection; its other fields keep the
        // values a new ConnectionConfig has.
        ConnectionConfig goLive = new ConnectionConfig();
        goLive.name = getString(R.string.go_live_connection);
        goLive.url = streamingUrl;
        List<ConnectionConfig> list = new ArrayList<>();
        list.add(goLive);
        // Saved connections are read from the database sorted by name and follow the go-live one.
        list.addAll(DbManager.query(ConnectionConfig.class, null, null, null, "name ASC", null));
        return list;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopped or left: the broadcast ends before the go-live tab shows again
        if (isFinishing()) {
            endBroadcast();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after super.onStop has released the streamer; the screen is then finished, so
        // leaving it ends the broadcast rather than pausing it.
        endBroadcast();
        finish();
    }

    /**
     * Tells the server the broadcast ended, once; the session stays live until it agrees. Its
     * recording now waits to be posted as a report (the go-live tab offers it).
     */
    public void endBroadcast() {
        if (broadcastEnded) {
            return;
        }
        broadcastEnded = true;
        final SessionManager session = SessionManager.getInstance(this);
        // Set before the request is sent, so the recording waits as a draft even if the request
        // fails.
        session.setDraftPending(true);
        final String url = MediaUtils.getApiBaseUrl(this) + "/setTimeForLiveBroadcast";
        final List<BasicNameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("useruuid", session.getUserUuid()));
        form.add(new BasicNameValuePair("status", "false"));
        form.add(new BasicNameValuePair("displayname", session.getDisplayName()));
        // Unix time in whole seconds.
        form.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
        form.add(new BasicNameValuePair("uniqueid", uniqueId == null ? "" : uniqueId));
        form.add(new BasicNameValuePair("streamingid", session.getStreamingId()));
        // The request runs off the UI thread; the screen may already be finished when it
        // completes, so it touches only the session, never the views.
        new Thread(() -> {
            String reply = new NetworkClient().postFormRequest(url, session.getUsername(), session.getPassword(), form);
            try {
                // A reply without httpCode throws and is logged below, and the session then stays
                // as it was.
                if (reply != null && new JSONObject(reply).getInt("httpCode") == 200) {
                    session.setLive(false);
                    session.setStreamingUrl("");
                }
            } catch (Exception e) {
                Log.e("MainActivityGLES", Log.getStackTraceString(e));
            }
        }).start();
    }
}
