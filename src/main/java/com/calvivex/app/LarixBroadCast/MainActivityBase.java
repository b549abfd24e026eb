/*
 * Runs a camera broadcast to several connections at once. onResume checks the camera and
 * microphone permissions, then startStreaming builds the streamer through the subclass, starts
 * audio and opens every connection from connectionsToOpen. Video starts once the preview surface
 * exists, and onStop tears everything down. Each open connection is kept in three maps under the
 * id the streamer returned; createConnection fills them together and releaseConnection empties
 * them together. showStatus redraws every connection once a second through the main-thread handler
 * while a streamer exists, and RetryRunnable reopens a lost connection, closing the screen when
 * nothing is open or waiting.
 */
package com.calvivex.app.LarixBroadCast;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calvivex.app.LarixBroadCast.preference.PreferenceFragmentRecord;
import com.calvivex.app.R;

import app.core.streaming.connection.ConnectionConfig;
import app.core.streaming.connection.UrlParser;
import app.media.util.MediaUtils;
import app.settings.ConnectionStatistics;
import app.stream.ConnectionConfig2;
import app.stream.Streamer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The broadcaster screen: camera preview, connection status, record, connections and stop. While
 * it is shown it streams to every connection the subclass names (the streamer reports to it on
 * handler); it stops when it stops showing. A lost connection is retried after 3 s, except when
 * the server refused the login.
 */
public abstract class MainActivityBase extends AppCompatActivity implements Streamer.StateListener, SurfaceHolder.Callback {
    /**
     * Both must be granted before startStreaming runs; onResume requests only the ones still
     * missing.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    public Handler handler;
    public Streamer streamer;
    public Map<Integer, ConnectionConfig> connections = new HashMap<>();
    public Map<Integer, Streamer.ConnectionState> connectionStates = new HashMap<>();
    public Map<Integer, ConnectionStatistics> connectionStatistics = new HashMap<>();
    /**
     * Counts retries still waiting to run; RetryRunnable takes its own off before deciding whether
     * the broadcast is over.
     */
    public AtomicInteger pendingRetries = new AtomicInteger();

    public Surface previewSurface;
    public TextView statusView;
    public Button recordButton;
    public Toast toast;
    /**
     * Limits the permission prompt to once per screen instance; a later onResume that still finds
     * a permission missing closes the screen.
     */
    public boolean permissionsAsked;
    /**
     * A single shared Runnable, so removeCallbacks can cancel the pending refresh before another
     * is posted and when streaming stops.
     */
    public final Runnable statusUpdate = this::showStatus;

    /** The streamer for this screen, with its audio encoder and cameras; null when it can't be made. */
    public abstract Streamer createStreamer();

    /** Starts the camera into the streamer, once both exist. */
    public abstract void startVideoCapture();

    /** The connections to stream to. */
    public abstract List<ConnectionConfig> connectionsToOpen();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Main looper, so status refreshes run on the UI thread that owns the views and the maps.
        handler = new Handler(Looper.getMainLooper());
        setContentView(R.layout.activity_broadcast);
        statusView = findViewById(R.id.stream_status);
        recordButton = findViewById(R.id.btn_record);
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
        recordButton.setOnClickListener(v -> toggleRecord());
        findViewById(R.id.btn_connections).setOnClickListener(v -> startActivity(new Intent(this, PreferenceFragmentRecord.class)));
        findViewById(R.id.btn_stop).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // All permissions are granted, so streaming starts, or carries on if a streamer already
        // exists.
        if (missing.isEmpty()) {
            startStreaming();
        } else if (!permissionsAsked) {
            permissionsAsked = true;
            // The result isn't handled here; when the dialog closes, onResume runs again and
            // repeats the check.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        } else {
            // A permission is still missing after the one request, so the screen can't stream and
            // closes.
            showMessage(getString(R.string.permissions_needed));
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Because this runs in onStop, the streamer and all connections are released whenever the
        // screen is hidden, and onResume builds them anew.
        stopStreaming();
    }

    public void startStreaming() {
        // Guards against a second start when onResume runs again while already streaming.
        if (streamer != null) {
            return;
        }
        streamer = createStreamer();
        if (streamer == null) {
            showMessage(getString(R.string.err_streamer_failed));
            finish();
            return;
        }
        // Audio starts before the connections are opened; video waits for the preview surface.
        streamer.startAudioCapture();
        for (ConnectionConfig connection : connectionsToOpen()) {
            createConnection(connection);
        }
        // If the surface isn't ready yet, surfaceCreated starts video later.
        if (previewSurface != null) {
            startVideoCapture();
        }
        // Starts the once-a-second status refresh loop.
        showStatus();
    }

    public void stopStreaming() {
        // Cancelled first, even when there is no streamer, so an already posted refresh doesn't
        // run after stopping.
        handler.removeCallbacks(statusUpdate);
        if (streamer == null) {
            return;
        }
        // Iterates over a copy of the ids, because releaseConnection removes entries from
        // connections during the loop.
        for (Integer id : new ArrayList<>(connections.keySet())) {
            releaseConnection(id);
        }
        streamer.release();
        // Cleared so startStreaming can build a fresh streamer and a waiting retry sees that
        // streaming has stopped.
        streamer = null;
    }

    /** Opens one connection (RTMP, RTMPS or SRT); false when its URL can't be streamed to. */
    public boolean createConnection(ConnectionConfig connection) {
        UrlParser.ParseResult url = UrlParser.parse(this, connection.url);
        int id;
        // An unparsed URL or an rtsp scheme is refused before any streamer call, and nothing is
        // stored.
        if (url.url == null || url.scheme.startsWith("rtsp")) {
            Log.e("MainActivityBase", "can't stream to " + connection.url);
            return false;
        } else if (url.isEncrypted()) {
            // Encrypted URLs are opened through ConnectionConfig2 with the host, port, passphrase,
            // key length, latency and bandwidth limit.
            ConnectionConfig2 srt = new ConnectionConfig2();
            srt.host = url.host;
            srt.port = url.port;
            // connection.mode indexes StreamMode.values(); a value outside its range throws.
            srt.mode = Streamer.StreamMode.values()[connection.mode];
            srt.passphrase = connection.passphrase;
            srt.pbKeyLength = connection.keyLength;
            srt.latency = connection.latency;
            srt.maxBandwidth = connection.maxBw;
            id = streamer.createConnection(srt);
        } else {
            // Otherwise the stream part of the URL serves as both path and stream name, and TLS is
            // on only for the rtmps scheme.
            app.stream.ConnectionConfig rtmp = new app.stream.ConnectionConfig();
            rtmp.url = connection.url;
            rtmp.host = url.host;
            rtmp.port = url.port;
            rtmp.app = url.app;
            rtmp.path = url.stream;
            rtmp.streamName = url.stream;
            rtmp.username = connection.username;
            rtmp.password = connection.password;
            rtmp.videoSettings = Streamer.StreamMode.values()[connection.mode];
            rtmp.protocol = Streamer.CdnType.values()[connection.cdnType];
            rtmp.useTls = "rtmps".equals(url.scheme);
            id = streamer.createConnection(rtmp);
        }
        // A negative id means the streamer failed; the user is told the connection's name and
        // nothing is stored.
        if (id < 0) {
            showMessage(String.format(getString(R.string.connection_status_fail), connection.name));
            return false;
        }
        // All three maps receive the id together, so showStatus finds statistics for every
        // connection it lists.
        connections.put(id, connection);
        connectionStates.put(id, Streamer.ConnectionState.INITIALIZED);
        connectionStatistics.put(id, new ConnectionStatistics());
        return true;
    }

    public void releaseConnection(int connectionId) {
        // The maps are cleared even when the streamer is already gone.
        if (streamer != null) {
            streamer.releaseConnection(connectionId);
        }
        connections.remove(connectionId);
        connectionStates.remove(connectionId);
        connectionStatistics.remove(connectionId);
    }

    /** Reconnects a connection that was lost. */
    public class RetryRunnable implements Runnable {
        public final ConnectionConfig connection;

        public RetryRunnable(ConnectionConfig connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            // Its own count is removed first, so the check below sees only the other retries still
            // waiting.
            pendingRetries.decrementAndGet();
            // Does nothing once streaming has stopped. The screen closes only when this reopening
            // fails, no other connection is open and no retry is waiting. For example, two lost
            // connections with the second still queued keep the screen up.
            if (streamer != null && !createConnection(connection) && connections.isEmpty() && pendingRetries.get() == 0) {
                onAllConnectionsClosed();
            }
        }
    }

    /** No connection is left and none will be retried: the broadcast is over. */
    public void onAllConnectionsClosed() {
        finish();
    }

    public void toggleRecord() {
        if (streamer == null) {
            return;
        }
        // A non-null recorder means recording is on, so the button stops it.
        if (streamer.recorder != null) {
            streamer.stopRecord();
            recordButton.setText(R.string.record);
            return;
        }
        File dir = MediaUtils.getRecordingDir(this);
        // Names the file by the local start time to the second, in
        // year-month-day_hour-minute-second form, with .mp4 added.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        // A null directory and a failed start both leave the button text unchanged and show the
        // error.
        if (dir != null && streamer.startRecord(new File(dir, name))) {
            recordButton.setText(R.string.stop_record);
        } else {
            showMessage(getString(R.string.err_record_failed));
        }
    }

    @Override
    public void onStateChanged(Streamer.StreamState state) {
        // Only these two states are reported; every other state changes nothing here.
        if (state == Streamer.StreamState.FAILED || state == Streamer.StreamState.ENCODER_FAIL) {
            showMessage(getString(R.string.err_video_failed));
        }
    }

    public void showMessage(String message) {
        // Cancels the previous toast, so messages replace each other instead of queueing.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /** Each connection's name, state and bit rate since the last reading; again in a second. */
    public void showStatus() {
        StringBuilder text = new StringBuilder();
        long now = System.currentTimeMillis();
        for (Map.Entry<Integer, ConnectionConfig> e : connections.entrySet()) {
            ConnectionStatistics statistics = connectionStatistics.get(e.getKey());
            long bytes = streamer == null ? 0 : streamer.getBytesSent(e.getKey());
            // Bytes times 8 divided by milliseconds gives kilobits per second: 250000 bytes sent
            // in 1000 ms gives 2000000 / 1000 = 2000. The first reading, with lastTime still 0,
            // shows 0.
            long kbps = statistics.lastTime > 0 && now > statistics.lastTime
                    ? (bytes - statistics.lastBytes) * 8 / (now - statistics.lastTime) : 0;
            // Each call resets the baseline, so the rate covers only the time since the previous
            // refresh.
            statistics.lastTime = now;
            statistics.lastBytes = bytes;
            text.append(String.format(getString(R.string.connection_line), e.getValue().name, connectionStates.get(e.getKey()), kbps));
        }
        statusView.setText(text.toString().trim());
        // Removed before reposting, so an early call from startStreaming doesn't start a second
        // refresh loop.
        handler.removeCallbacks(statusUpdate);
        // With no streamer, the loop ends after this final redraw.
        if (streamer != null) {
            handler.postDelayed(statusUpdate, 1000);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stored for startVideoCapture; when the streamer doesn't exist yet, startStreaming uses
        // the surface later.
        previewSurface = holder.getSurface();
        if (streamer != null) {
            startVideoCapture();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so a later startStreaming won't start video without a surface.
        previewSurface = null;
        if (streamer != null) {
            streamer.stopVideoCapture();
        }
    }
}
