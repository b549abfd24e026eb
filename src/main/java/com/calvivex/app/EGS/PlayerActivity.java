/*
 * Plays a camera's live stream on a SurfaceView placed inside an AspectFrameLayout. The stream URL
 * comes from the launch intent, or from LoadStreamTask, which asks the API for the camera's
 * location, rebuilds it as a wss URL carrying the token, and passes it through pendingUrl to
 * loadMediaUri, which builds streamOptions. Surface callbacks and onResume/onPause call
 * startPlayer and stopPlayer. startPlayer creates a HandlerRegistry, registers one connection with
 * the shared ConnectionManager and keeps the returned id in sessionId. Listener callbacks are
 * matched against sessionId to update the loading indicator, aspect ratio and quality menu, and on
 * connection errors they stop the player and start a new one.
 */
package com.calvivex.app.EGS;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvivex.app.R;

import app.adapters.CameraAdapter;
import app.gesture.ZoomTouchListener;
import app.media.ParamStore;
import app.media.StreamUrlResolver;
import app.service.NetworkClient;
import app.service.SessionManager;
import app.media.util.MediaUtils;
import app.player.core.AutoQualityTask;
import app.player.Connection;
import app.player.ConnectionManager;
import app.player.core.FrameComparator;
import app.player.HandlerRegistry;
import app.player.HandlerRegistry.ConnectionState;
import app.player.HandlerRegistry.ErrorCode;
import app.player.HandlerRegistry.Listener;
import app.player.HandlerRegistry.PlayState;
import app.player.HandlerRegistry.PlayerState;
import app.player.HandlerRegistry.Protocol;
import app.player.HandlerRegistry.Resolution;
import app.player.HandlerRegistry.Stream;
import app.player.HandlerRegistry.MediaType2;
import app.player.HandlerRegistry.TrackType;
import app.player.TrackInfo;
import app.player.IcecastConnection;
import app.player.PlaybackController;
import app.player.RtmpConnection;
import app.player.SelectorThread;
import app.player.core.SldpConnection;
import app.player.StreamOptions;
import app.player.Track;
import app.player.VideoDecoderThread;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends Activity implements Listener {
    /**
     * The last URI chosen by loadMediaUri; the reconnect paths in onConnectionStateChanged reuse
     * it as pendingUrl.
     */
    public Uri mediaUri;
    /**
     * Only loadMediaUri sets this; startPlayer does nothing while it is null.
     */
    public StreamOptions streamOptions;
    public String streamTitle;
    /**
     * Assigned 0 in the static initializer at the end of the class.
     */
    public static final int defaultIndex;
    /**
     * Created in onCreate on the main thread's looper and handed out through getHandler.
     */
    public Handler handler;

    /**
     * Fetches a camera's stream location and turns it into a player URL; it is started with
     * execute(new String[]{cameraId}).
     */
    public class LoadStreamTask extends AsyncTask {
        public String response = null,location=null;
        /**
         * Runs on the UI thread before the request and tears down any current player with the same
         * steps as stopPlayer, so the old stream is removed before its URL changes.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (player != null) {
                if (sessionId != -1) {
                    player.removeStream(sessionId);
                    sessionId = -1;
                }
                player.release2();
                player = null;
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            // The cast works only because execute receives a String[]; passing any other array
            // type would throw ClassCastException here.
            String id=((String[])params)[0];
            // Making a request to url and getting response
            String accessToken = SessionManager.getInstance(getApplicationContext()).getUsername();
            String userId = SessionManager.getInstance(getApplicationContext()).getPassword();
            NetworkClient ureq = new NetworkClient ();

            String camList = MediaUtils.getApiBaseUrl(getApplicationContext()) + "/camera/" + id + "/sldp";
            getApplicationContext();
            // Stored for onPostExecute, which does nothing when this is null.
            response = ureq.getRequest(camList, accessToken, userId );

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            if (response != null) {
                JSONObject details = null;

                String token = null;
                try {
                    // If the JSON cannot be parsed or has no location, location stays null and the
                    // method returns below, after the parameters have already been staged.
                    details = new JSONObject(response);
                    location=details.getString("location");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String offset = "0";
                String seekValue = "1000";
                {
                    ParamStore urlProcessor = ParamStore.INSTANCE;
                    // Staged in the shared ParamStore; the next loadMediaUri removes them and
                    // copies 0 into options.port and 1000 into options.bufferMillis.
                    urlProcessor.params.put("offset", Integer.valueOf(offset));
                    urlProcessor.params.put("buffering", Integer.valueOf(seekValue));
                }
                if((location==null) || (location.isEmpty()))
                    return;
                // Host and path are taken from the URL before it is decoded, and the token from
                // the decoded form.
                String resolvedUrl = StreamUrlResolver.resolveStreamUrl(location);
                Uri uri = Uri.parse(resolvedUrl);
                String scheme = uri.getScheme();
                String host = uri.getAuthority();
                String path = uri.getPath();
                Set<String> argNames = uri.getQueryParameterNames();
                String limit = uri.getQueryParameter("limit");
                try {
                    resolvedUrl = URLDecoder.decode(resolvedUrl,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Without "token=" in the decoded URL a failure toast is shown. Everything after the
                // first "token=" up to any second one is kept, so later query parameters come
                // along. Example: ".../live/cam?token=abc&limit=5" gives "abc&limit=5".
                String url[]=resolvedUrl.split("token=");
                if (url.length < 2) {
                    showToast(R.string.connection_status_unknown_fail);
                    return;
                }
                token=url[1];
                String playerUrl = "wss://"+host+path+"?token="+token;

                // loadMediaUri only rebuilds streamOptions; playback starts when startPlayer runs
                // later.
                pendingUrl=playerUrl;
                loadMediaUri();

            }
        }
    }

    /**
     * When non-null, loadMediaUri uses it instead of the intent data; the shown code sets it in
     * LoadStreamTask and in the reconnect paths and never clears it.
     */
    public String pendingUrl = null;
    @BindView(R.id.frame_layout)
    public FrameLayout mFrameLayout;
    @BindView(R.id.player_layout)
    public AspectFrameLayout mLayout;
    @BindView(R.id.mIndicator)
    public ProgressBar mIndicator;
    @BindView(R.id.mquality)
    public Button mQuality;
    @BindView(R.id.control_bar)
    public LinearLayout mControlsBar;
    /**
     * Null when no player exists; set by startPlayer and cleared by stopPlayer and the matching
     * teardown blocks.
     */
    public HandlerRegistry player;
    /**
     * -1 means no open stream; listener callbacks for any other id are ignored.
     */
    public int sessionId = -1;
    @BindView(R.id.mDoneBtn)
    public ImageView mDoneBtn;
    @BindView(R.id.downloadBtn)
    public ImageView downloadImage;
    public SurfaceView surfaceView;
    /**
     * Ties the player to the surface's life: a new surface starts playback and a destroyed one
     * stops it; size changes are ignored.
     */
    public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            startPlayer();

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            stopPlayer();
        }
    };

    /**
     * Events that arrive after teardown, when sessionId is already -1, are dropped.
     */
    @Override
    public void onPlayerStateChanged(PlayerState playState, ErrorCode errorCode, String message) {
        if (sessionId == -1) {
            return;
        }
        switch (playState) {
            case BUFFERING:
                setLoading(true);
                break;
            case PLAYING:

                setLoading(false);
                break;
            case UPDATING_VIDEO:
                if (player.handler == null) {
                    throw new IllegalStateException("After release(), player is no longer available");
                }
                Track videoTrack = player.currentSample;
                Resolution info = videoTrack != null ? videoTrack.window : null;
                if (info != null) {
                    // Example: a 1280x720 track gives a ratio of about 1.778, and the layout
                    // shrinks to fit; the zoom listener is replaced on each update.
                    mLayout.setAspectRatio(((double) info.width) / info.height);
                    mFrameLayout.setOnTouchListener(new ZoomTouchListener(mFrameLayout, mLayout, 0));
                    showMessage(String.format(getString(R.string.video_quality), info));
                }
                break;
            case FAILED:
                // A codec error with an empty message changes nothing here.
                if (errorCode == ErrorCode.CODEC_ERROR) {
                    if (message != null && !message.isEmpty()) {
                        stopPlayer();
                        showMessage(String.format(getString(R.string.playback_status_codec_error), message));
                    }
                } else if (errorCode == ErrorCode.NO_DATA) {
                    startPlayer();
                }
        }
    }

    /**
     * Returns the main-thread handler from onCreate; it is null before onCreate runs.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * Chooses the stream URI, moves the staged ParamStore values into a new StreamOptions and
     * publishes it; it does not start playback.
     */
    public final void loadMediaUri() {
        Uri param = null;
        // pendingUrl takes priority over the intent data; when the chosen URI is null,
        // streamOptions keeps its previous value.
        if (pendingUrl == null) {
            param = getIntent().getData();
        } else {
            param = Uri.parse(pendingUrl);
        }
        mediaUri = param;
        if (mediaUri == null) {
            return;
        }
        StreamOptions options = new StreamOptions();
        options.url = mediaUri.toString();
        Uri uri = Uri.parse(options.url);
        String scheme = uri.getScheme();
        ParamStore params = ParamStore.INSTANCE;
        Object object;
        // Removing the entries means each staged value is used only once; they are cast to
        // Integer, which is how LoadStreamTask stores them.
        if ((object = params.params.remove("offset")) != null) {
            options.port = (Integer) object;
        }
        if ((object = params.params.remove("buffering")) != null) {
            options.bufferMillis = (Integer) object;
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        Display display = getWindowManager().getDefaultDisplay();
        Point windowSize = new Point();
        display.getSize(windowSize);

        streamOptions = options;
    }

    /**
     * The indicator follows isLoading, but the control bar is hidden in both cases.
     */
    public void setLoading(boolean isLoading) {
        mIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mControlsBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing while a player exists or before streamOptions is set. Otherwise it creates the
     * player, gives it the surface and opens one stream through ConnectionManager when the network
     * is up, then stores the stream id, or -1, in sessionId.
     */
    public final void startPlayer() {
        if (player != null) {
            return;
        }
        if (streamOptions == null) {
            return;
        }
        setLoading(true);
        player = new HandlerRegistry();
        // The player's handler is null only after release; the same guard is repeated before each
        // later use of the player.
        if (player.handler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        player.listener = this;

        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        Surface surface = surfaceHolder.getSurface();
        if (player.handler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        player.surface = surface;
        // Without a connected network only a toast is shown; the new player stays assigned, so
        // later calls return early until stopPlayer runs.
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (player.handler == null) {
                throw new IllegalStateException("After release(), player is no longer available");
            }
            String.format("Running on %s %s %d", Build.MANUFACTURER, Build.MODEL,
                    Integer.valueOf(Build.VERSION.SDK_INT));
            int streamId = -1;
            // only one stream is opened per player
            if (player.streams.isEmpty()) {
                player.playState = PlayState.INITIAL;
                player.connectAttempt = 1;
                                Protocol protocol = HandlerRegistry.parseScheme(streamOptions.url);
                // A null surface is allowed only for Icecast or for audio-only streams.
                if (player.surface == null && protocol != Protocol.ICECAST && streamOptions.mediaType != MediaType2.AUDIO_ONLY) {
                    throw new IllegalArgumentException("Passed null surface, but requested video playback");
                }
                ConnectionManager manager = ConnectionManager.INSTANCE;
                Listener listener = player.listener;
                String url = streamOptions.url;
                try {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    String error = null;
                    Connection connection = null;
                    // Parse failures are collected in error and logged below instead of being
                    // thrown, which leaves streamId at -1.
                    if (scheme == null) {
                        error = "failed to parse scheme, uri=" + uri;
                    } else {
                        String host = uri.getHost();
                        if (host == null) {
                            error = "failed to parse host, uri=" + uri;
                        } else {
                            int port = uri.getPort();
                            TrackInfo config = new TrackInfo();
                            // nextId is incremented first, and that same value keys the three
                            // manager maps and becomes the stream id.
                            config.index = ++manager.nextId;
                            config.codecName = host;
                            // default port by scheme
                            if (port == -1) {
                                if (scheme.equalsIgnoreCase("http")) {
                                    port = 8000;
                                } else if (scheme.equalsIgnoreCase("https")
                                        || scheme.equalsIgnoreCase("sldps")
                                        || scheme.equalsIgnoreCase("wss")) {
                                    port = 443;
                                } else if (scheme.equalsIgnoreCase("sldp")
                                        || scheme.equalsIgnoreCase("ws")) {
                                    port = 80;
                                } else if (scheme.equalsIgnoreCase("rtmp")) {
                                    port = 1935;
                                } else {
                                    port = -1;
                                }
                            }
                            // The port is stored in bitRate and the host in codecName; enabled is
                            // true for the TLS schemes https, sldps and wss.
                            config.bitRate = port;
                            config.enabled = scheme.equalsIgnoreCase("https")
                                    || scheme.equalsIgnoreCase("sldps")
                                    || scheme.equalsIgnoreCase("wss");
                            // protocols 0 and 1 carry app and stream in the path, protocol 2 is Icecast
                            int ordinal = HandlerRegistry.parseScheme(url).ordinal();
                            if (ordinal == 0 || ordinal == 1) {
                                String[] parts = url.split("/");
                                if (parts.length < 5) {
                                    error = "failed to get app & stream, uri=" + uri;
                                } else {
                                    config.language = parts[3];
                                    for (int i = 4; i < parts.length - 1; i++) {
                                        config.language = config.language + "/" + parts[i];
                                    }
                                    config.label = parts[parts.length - 1];
                                    // Only the rtmp scheme gets an RtmpConnection; every other
                                    // scheme of these two protocols gets an SldpConnection.
                                    if (scheme.equalsIgnoreCase("rtmp")) {
                                        connection = new RtmpConnection(config);
                                    } else {
                                        connection = new SldpConnection(config);
                                    }
                                }
                            } else if (ordinal == 2) {
                                // User info such as "user:pass" fills mimeType and description
                                // only when it splits into exactly two pieces; a password
                                // containing ':' leaves both unset.
                                String userInfo = uri.getUserInfo();
                                if (userInfo != null) {
                                    String[] credentials = userInfo.split(":");
                                    if (credentials.length == 2) {
                                        config.mimeType = credentials[0];
                                        config.description = credentials[1];
                                    }
                                }
                                config.label = uri.getPath().substring(1);
                                connection = new IcecastConnection(config);
                            } else {
                                error = "unsupported scheme=" + scheme;
                            }
                        }
                    }
                    // The connection, the player and the listener are registered under one id. The
                    // first connection starts the selector thread with all of its timers set to
                    // the current uptime.
                    if (connection != null) {
                        manager.connections.put(manager.nextId, connection);
                        manager.sessions.put(manager.nextId, player);
                        manager.callbacks.put(manager.nextId, listener);
                        if (manager.selectorThread == null) {
                            long uptimeMillis = SystemClock.uptimeMillis();
                            manager.lastTimeoutCheck = uptimeMillis;
                            manager.lastFlushTime = uptimeMillis;
                            manager.lastPollTime = uptimeMillis;
                            manager.lastConnectTime = uptimeMillis;
                            (manager.selectorThread = new SelectorThread(manager)).start();
                        }
                        manager.pendingConnects.add(connection);
                        // Wakes a selector blocked in select so that its thread picks up the newly
                        // queued connection.
                        manager.selector.wakeup();
                        streamId = manager.nextId;
                    } else {
                        Log.e("ConnectionManager", error);
                    }
                } catch (Exception e) {
                    // Any exception keeps streamId at -1, so no per-stream maps are created.
                    e.printStackTrace();
                    streamId = -1;
                }
                if (streamId != -1) {
                    // Per-stream state is keyed by the same id, with video and audio frames held
                    // in TreeSets ordered by FrameComparator.
                    player.streams.put(streamId, streamOptions);
                    player.videoTracks.put(streamId, new TreeSet<>(new FrameComparator()));
                    player.audioTracks.put(streamId, new TreeSet<>(new FrameComparator()));
                }
            }
            // Assigned even on failure, so a failed open leaves sessionId at -1 and later
            // callbacks are ignored.
            sessionId = streamId;
        } else {
            showToast(R.string.not_connected);
        }
    }

    public Toast toast;

    /**
     * The previous toast is cancelled so only the newest one is visible; showMessage does the same
     * for free text.
     */
    public final void showToast(int resId) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
        toast.show();
    }

    public final void showMessage(String text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Builds a popup listing the session's queued video tracks, tallest first and labelled like
     * "720p", with each item id set to the track's slotId.
     */
    @OnClick(R.id.mquality)
    public void qualityClick() {
        if (sessionId == -1) {
            return;
        }
        if (player.handler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        List<Stream> streams = new ArrayList<>();
        for (Track track : ConnectionManager.INSTANCE.getQueued(sessionId)) {
            if (track.mediaType == TrackType.VIDEO) {
                Stream stream = new Stream();
                stream.streamId = track.slotId;
                stream.resolution = track.window;
                streams.add(stream);
            }
        }
        if (streams.size() == 0) {
            return;
        }
        Collections.sort(streams, new Comparator<Stream>() {
            @Override
            public int compare(Stream lhs, Stream rhs) {
                // Descending by height: 480, 1080, 720 becomes 1080, 720, 480; tracks of equal
                // height keep their order because Collections.sort is stable.
                if (lhs.resolution.height > rhs.resolution.height) {
                    return -1;
                } else if (lhs.resolution.height < rhs.resolution.height) {
                    return 1;
                }
                return 0;
            }
        });
        PopupMenu popup = new PopupMenu(this, mQuality);
        for (Stream stream: streams) {
            int height = stream.resolution.height;
            popup.getMenu().add(Menu.NONE, stream.streamId, Menu.NONE, height + "p");
        }

        // The menu resource's items, including auto_quality, are added after the track items.
        popup.inflate(R.menu.popup_menu);
        // With a single track the popup is shown without a click listener, so picking an item has
        // no effect.
        if(streams.size()>1) {
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // the menu resource's item selects automatic quality
                    if (item.getItemId() == R.id.auto_quality) {
                        if (player.handler == null) {
                            throw new IllegalStateException("After release(), player is no longer available");
                        }
                        player.cancelSwitch();
                        // Cancels any pending switch and runs AutoQualityTask on the player's
                        // handler after 5000 ms.
                        player.handler.postDelayed(new AutoQualityTask(player), 5000);
                    } else {
                        int itemId = item.getItemId();
                        if (player.handler == null) {
                            throw new IllegalStateException("After release(), player is no longer available");
                        }
                        PlayState state = player.playState;
                        // A manual switch is ignored while another switch is pending or while
                        // playback is starved, and also when no decoder thread is alive.
                        if (state != PlayState.WILL_SWITCH && state != PlayState.STARVATION) {
                            player.cancelSwitch();
                            PlaybackController controller = player.player;
                            if (controller != null) {
                                VideoDecoderThread decoder = controller.timeline;
                                if (decoder != null && decoder.isAlive()) {
                                    Track playing = null;
                                    for (Track track : ConnectionManager.INSTANCE.getQueued(sessionId)) {
                                        if (track.slotId == itemId && track.state == Track.PlayState.PLAY) {
                                            playing = track;
                                            break;
                                        }
                                    }
                                    // Only a slot that is not already playing is requested: the
                                    // state becomes WILL_SWITCH and a packet request for that
                                    // slot, with two zero arguments, is queued on the session.
                                    if (playing == null) {
                                        player.playState = PlayState.WILL_SWITCH;
                                        ConnectionManager.INSTANCE.queueWrite(sessionId, new Connection.PacketRequest(itemId, 0, 0));
                                    } else {
                                        // the selected track is already playing
                                        String.format("ignore %d %s %s %s", Integer.valueOf(playing.slotId), playing.label, playing.mediaType, playing.state);
                                    }
                                }
                            }
                        }
                    }
                    // The control bar is hidden after any selection.
                    mControlsBar.setVisibility(View.GONE);
                    return true;
                }
            });
        }
        popup.show();
    }

    /**
     * Removes the stream before releasing the player and resets sessionId, so callbacks that
     * arrive later are dropped; it is a no-op when no player exists.
     */
    public void stopPlayer() {
        if (player != null) {
            if (sessionId != -1) {
                player.removeStream(sessionId);
                sessionId = -1;
            }
            player.release2();
            player = null;
        }
    }

    /**
     * Handles only DISCONNECTED for the current session. Auth failure stops playback for good,
     * while the other codes set isError, which ends in a stop followed by a fresh start.
     */
    @Override
    public void onConnectionStateChanged(int id, ConnectionState connectionState, ErrorCode errorCode, JSONObject info) {
        if (sessionId != id) {
            return;
        }
        boolean isError = false;
        if (connectionState == ConnectionState.DISCONNECTED) {
            switch (errorCode) {
                case AUTH_FAIL:
                    // Stops without reconnecting, because isError stays false.
                    stopPlayer();
                    showMessage(String.format(getString(R.string.connection_status_auth_fail), info.toString()));
                    break;
                case CONN_FAIL:
                    isError = true;
                    showToast(R.string.connection_status_conn_fail);
                    break;
                case HANDSHAKE_FAIL:
                    isError = true;
                    // With a camera uuid, the location is fetched again in the background; the
                    // reconnect at the end of this method still uses the current streamOptions
                    // until that task finishes.
                    if(CameraAdapter.cameraUuid != null){
                        new LoadStreamTask().execute(new String[]{CameraAdapter.cameraUuid});
                    }else {
                        // Without a camera uuid, the current URI becomes pendingUrl, the player is
                        // torn down here and the options are rebuilt before the reconnect below.
                        pendingUrl = String.valueOf(mediaUri);
                        mediaUri = Uri.parse(pendingUrl);
                        if (player != null) {
                            if (sessionId != -1) {
                                player.removeStream(sessionId);
                                sessionId = -1;
                            }
                            player.release2();
                            player = null;
                        }
                        loadMediaUri();
                    }
                    break;
                case NO_DATA:
                    isError = true;
                    showToast(R.string.connection_status_conn_fail);
                    break;
                default:
                    isError = true;
                    stopPlayer();
                    // A non-empty info is shown as text; otherwise a toast is shown, and the URI
                    // is either kept as pendingUrl without rebuilding the options or, when a
                    // camera uuid exists, the options are rebuilt.
                    if (info.length() != 0) {
                        showMessage(String.format(getString(R.string.connection_status_fail), info.toString()));
                    } else {
                        showToast(R.string.playback_status_no_data);
                        if(CameraAdapter.cameraUuid == null) {
                            pendingUrl = String.valueOf(mediaUri);
                            mediaUri = Uri.parse(pendingUrl);
                        }else{
                            loadMediaUri();
                        }
                    }
                    break;
            }

        }
        if(isError){
            // a new player reconnects (startPlayer does nothing while the old one is there)
            stopPlayer();
            startPlayer();
        }
    }


    /**
     * Shows stream metadata as a toast. Example: "StreamTitle='Song';" finds quotes at 12 and 17
     * and shows "Song"; with fewer than two quotes substring throws and the whole text is shown
     * instead.
     */
    @Override
    public void onData(int connectionId, byte[] data) {
        try {
            String text = new String(data,"UTF-8").trim();
            if (text.startsWith("StreamTitle=")) {
                try {
                    int i = text.indexOf('\'');
                    int j = text.lastIndexOf('\'');
                    streamTitle = text.substring(i + 1, j);
                    showMessage(streamTitle);
                    return;
                } catch (IndexOutOfBoundsException e) {
                    // bad format, just show verbatim
                }
            }
            showMessage(text);
        } catch (UnsupportedEncodingException e) {
            // ignore meta information in case of encoding failure
        }

    }

    /**
     * Any JSON message from the connection is shown as a toast.
     */
    @Override
    public void onMessage(int connectionId, JSONObject message) {
        showMessage(message.toString());
    }
    /**
     * Binds the views, keeps the screen on and builds streamOptions before the SurfaceView is
     * added, so that the options already exist when surfaceCreated calls startPlayer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        ButterKnife.bind(this);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler = new Handler();
        loadMediaUri();
        surfaceView = new SurfaceView(this);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);
        // The surface view goes inside the aspect layout, so its size follows the ratio set on
        // UPDATING_VIDEO.
        mLayout.addView(surfaceView);
        mDoneBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the surface survived the pause, surfaceCreated will not run again, so start here.
        Surface surface = surfaceView != null ? surfaceView.getHolder().getSurface() : null;
        // startPlayer also returns early if a player still exists.
        if (surface != null && surface.isValid()) {
            startPlayer();
        }
    }

    /**
     * Always stops on pause; a later surfaceDestroyed then calls stopPlayer again, which does
     * nothing.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlayer();
    }


    static {
        defaultIndex = 0;
    }
}
