/*
 * Keeps the registry of streaming connections by id and drives their networking. TCP connections
 * are queued by addConnection, then registered, connected and polled on a single SelectorThread.
 * SRT connections each get their own worker thread once a shared SRT sender has started. The
 * selector thread calls the three static maintenance methods on every pass, and each is throttled
 * by its own timestamp field. onConnectionStatus may rebuild an RTMP connection after an auth
 * failure; otherwise it posts to the activity's handler, which updates UI state, messages and
 * retries.
 */
package app.stream;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import app.settings.ConnectionStatistics;

import com.calvivex.app.LarixBroadCast.MainActivityBase;
import com.calvivex.app.R;
import com.wmspanel.libsrtsender.SrtSender;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class ConnectionManager {

    /**
     * Incremented before use, so the first SRT id is 1. TCP ids come from connection.connectionId
     * instead.
     */
    public int nextId = 0;
    public StreamBuffer context;
    public Streamer.StateListener listener;
    /**
     * Every live connection by id, TCP and SRT alike. It is a concurrent map because it is used
     * from the calling thread, the selector thread and the handler thread.
     */
    public Map<Integer, Session> sessions;
    /**
     * TCP connections waiting for the selector thread to register and connect them.
     */
    public Queue<TcpConnection> pendingSessions;
    /**
     * Per-id settings that onConnectionStatus uses to rebuild a connection; removeConnection drops
     * the entry.
     */
    public Map<Integer, ConnectionConfig> configs;

    public AacConfig sessionState;
    public EncoderConfig tlsSettings;

    public Selector selector;
    public Thread selectorThread;

    /**
     * Start times of the last pending-start, stall and idle passes. The -1 lets the first stall
     * pass run at once, 0 marks the idle check as not yet begun, and SelectorThread resets
     * lastTickMs when it starts.
     */
    public long lastTickMs = -1;
    public long lastStallCheckMs = -1;
    public long lastIdleCheckMs = 0;

    public String userAgent = "Larix/1.0.47";

    /**
     * Created on the first SRT connection, and torn down in shutdown or when startup fails.
     */
    public SrtSender srtSender;

    public ConnectionManager(StreamBuffer context) {
        this.context = context;
        this.sessions = new ConcurrentHashMap<>();
        this.pendingSessions = new ConcurrentLinkedQueue<>();
        this.configs = new ConcurrentHashMap<>();
        // A failure here is only logged, which leaves selector null.
        try {
            this.selector = Selector.open();
        } catch (IOException e) {
            Log.e("ConnectionManager", Log.getStackTraceString(e));
        }
    }

    /**
     * Starts the SRT library on first use; a startup result of -1 cleans it up and returns -1
     * without creating a connection. Otherwise the connection is stored under the next id, given
     * its own worker thread, and that id is returned.
     */
    public synchronized int openSrtConnection(ConnectionConfig2 cfg) {
        if (this.srtSender == null) {
            this.srtSender = new SrtSender();
            if (this.srtSender.srtStartup() == -1) {
                this.srtSender.srtCleanup();
                this.srtSender = null;
                return -1;
            }
        }

        int connectionId = ++this.nextId;
        SrtConnection connection = new SrtConnection(connectionId, this, cfg);
        this.sessions.put(connectionId, connection);
        if (connection.workerThread == null) {
            connection.workerThread = new SrtWorkerThread(connection);
            connection.workerThread.start();
        }
        return this.nextId;
    }

    /**
     * Queues the connection instead of registering it here, because SelectableChannel.register can
     * block while another thread is inside select(). The selector thread is started lazily on
     * first use, and wakeup() cuts the current 250 ms select short.
     */
    public final void addConnection(TcpConnection connection) {
        this.sessions.put(connection.connectionId, connection);
        if (this.selectorThread == null) {
            this.selectorThread = new SelectorThread(this);
            this.selectorThread.start();
        }
        this.pendingSessions.add(connection);
        this.selector.wakeup();
    }

    /**
     * Closes every session, then clears listener so that handler runnables already posted return
     * early. It then empties both maps, joins the selector thread and shuts SRT down.
     */
    public void shutdown() {
        for (Map.Entry<Integer, Session> entry : sessions.entrySet()) {
            entry.getValue().close();
        }
        listener = null;

        this.sessions.clear();
        this.configs.clear();

        this.stopSelectorThread();

        if (this.srtSender != null) {
            this.srtSender.srtCleanup();
            this.srtSender = null;
        }
    }

    /**
     * The interrupt wakes the thread out of select() and its loop exits; join waits for that. If
     * the caller is interrupted while joining, its flag is restored and the field is still
     * cleared.
     */
    public final void stopSelectorThread() {
        if (this.selectorThread == null) return;
        try {
            this.selectorThread.interrupt();
            this.selectorThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            this.selectorThread = null;
        }
    }

    /**
     * An unknown id only loses its config. Removing the last session stops the selector thread,
     * and a later addConnection starts a fresh one.
     */
    public synchronized void removeConnection(int connectionId) {
        this.configs.remove(connectionId);
        Session s = this.sessions.remove(connectionId);

        if (s == null)
            return;

        s.close();

        if (this.sessions.isEmpty()) {
            //no more services running, stop the thread
            this.stopSelectorThread();
        }
    }

    /**
     * Runs at most every 500 ms of uptime and drains the whole queue. Each connection optionally
     * sets up SSL, reports INITIALIZED with SUCCESS, registers for OP_CONNECT with itself as the
     * attachment, and starts a connect that completes later through handleKey. An SSL setup
     * failure or any exception sends that connection to onError, and the loop moves on.
     */
    public static void startPendingConnections(ConnectionManager manager) {
        long currentTime = SystemClock.uptimeMillis();
        if ((currentTime - manager.lastTickMs) < 500L)
            return;

        manager.lastTickMs = currentTime;

        TcpConnection connection;
        while ((connection = manager.pendingSessions.poll()) != null) {
            try {
                if (connection.useSsl) {
                    if (!connection.initSsl()) {
                        Log.e("TcpConnection", "failed to init ssl");
                        connection.onError();
                        continue;
                    }
                }

                Streamer.ConnectionState state = Streamer.ConnectionState.INITIALIZED;
                Streamer.Status status = Streamer.Status.SUCCESS;

                ConnectionManager owner = connection.manager;
                if (owner != null) {
                    owner.onConnectionStatus(connection.connectionId, state, status);
                }

                connection.socketChannel.register(connection.manager.selector, SelectionKey.OP_CONNECT, connection);
                InetSocketAddress address = new InetSocketAddress(connection.host, connection.port);
                connection.socketChannel.connect(address);
            } catch (Exception e) {
                Log.e("TcpConnection", Log.getStackTraceString(e));
                connection.onError();
            }
        }
    }

    /**
     * Runs at most every 200 ms, and the initial -1 makes the first call run. Only valid keys
     * whose connection reports getState() of 0 get checkStalled().
     */
    public static void checkStalledConnections(ConnectionManager manager) {
        long curTime = SystemClock.uptimeMillis();
        if ((curTime - manager.lastStallCheckMs) < 200L)
            return;

        manager.lastStallCheckMs = curTime;

        Set<SelectionKey> keys = manager.selector.keys();
        for (SelectionKey key : keys) {
            if (!key.isValid())
                continue;

            TcpConnection connection = (TcpConnection) key.attachment();
            if (connection == null)
            {
                Log.e("ConnectionManager", "null connection");
                continue;
            }

            if (connection.getState() != 0) {
                continue;
            }

            connection.checkStalled();
        }
    }

    /**
     * The first call only records the wall-clock time. Later calls run once more than 2000 ms have
     * passed and add an idle tick to every registered key, invalid ones included. Each connection
     * whose count is above 5 is reported as IDLE with UNKNOWN_FAIL. If its count is never lowered,
     * that report first comes on the sixth pass, over 12 s after counting began, and then on every
     * pass.
     */
    public static void checkIdleConnections(ConnectionManager manager) {
        long curTime;
        if (manager.lastIdleCheckMs == 0) {
            curTime = System.currentTimeMillis();
        } else {
            curTime = System.currentTimeMillis();
            if ((curTime - manager.lastIdleCheckMs) <= 2000L)
                return;

            Set<SelectionKey> keys = manager.selector.keys();
            for (SelectionKey key : keys) {
                TcpConnection connection = (TcpConnection) key.attachment();
                if (connection == null)
                {
                    Log.e("ConnectionManager", "null connection");
                    continue;
                }

                connection.idleTicks++;
                if (connection.idleTicks > 5) {
                    Streamer.ConnectionState state = Streamer.ConnectionState.IDLE;
                    Streamer.Status status = Streamer.Status.UNKNOWN_FAIL;

                    ConnectionManager owner = connection.manager;
                    if (owner != null) {
                        owner.onConnectionStatus(connection.connectionId, state, status);
                    }
                }
            }
        }
        // Updated only on the first call or when a pass runs, so the 2000 ms is measured between
        // passes.
        manager.lastIdleCheckMs = curTime;
    }

    public void onConnectionStatus(int connectionId, Streamer.ConnectionState state, Streamer.Status status) {
        ConnectionConfig config = configs.get(connectionId);
        // Automatic re-login needs all of these: a stored config, a DISCONNECTED state with
        // AUTH_FAIL, the one CDN type checked here, and non-empty username, password and stream
        // name.
        if (config != null && state == Streamer.ConnectionState.DISCONNECTED && status == Streamer.Status.AUTH_FAIL && config.protocol == Streamer.CdnType.LLNW) {
            if (config.username != null && config.password != null && !config.username.isEmpty() && !config.password.isEmpty() && config.streamName != null && !config.streamName.isEmpty()) {
                // removeConnection also deletes the config, so this rebuild happens at most once
                // unless the config is stored again. The new RtmpConnection reuses the same id;
                // only if its construction throws does the failure fall through to normal
                // reporting.
                removeConnection(connectionId);
                Streamer.Credentials connectionCredentials = new Streamer.Credentials();
                connectionCredentials.cdnType = config.protocol;
                connectionCredentials.username = config.username;
                connectionCredentials.password = config.password;
                connectionCredentials.streamName = config.streamName;
                boolean error = false;
                try {
                    addConnection(new RtmpConnection(this, connectionId, config.videoSettings, connectionCredentials, config.host, config.port, config.useTls, config.path, config.app));
                } catch (Exception e) {
                    error = true;
                }
                if (!error) {
                    return;
                }
            }
        }

        // The status is dropped when no listener is set, as after shutdown, or when the activity
        // has no handler. The listener must be a MainActivityBase because it is cast to one.
        if (listener == null)
            return;

        MainActivityBase mainActivity = (MainActivityBase) listener;
        Handler handler = mainActivity.handler;

        if (handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the handler thread, because shutdown can clear listener after
                // the post.
                if (listener == null)
                    return;

                // A session that is already removed, or that is not RTMP, yields an empty JSON
                // object.
                Session session = sessions.get(connectionId);
                JSONObject responseData;
                if (session instanceof RtmpConnection)
                    responseData = ((RtmpConnection) session).serverResponse;
                else
                    responseData = new JSONObject();

                Streamer.StateListener l = listener;
                int s = connectionId;
                MainActivityBase context = (MainActivityBase) l;
                // Ignores ids the activity no longer tracks, and ignores everything when the
                // activity has no streamer.
                if (context.streamer == null
                        || !context.connections.keySet()
                        .contains(s))
                    return;

                context.connectionStates.put(s, state);
                // Dispatches on the state's ordinal: 0, 2 and 3 only record the state, 1 resets
                // the statistics, and any other value ends the connection with a message.
                switch (state.ordinal()) {
                    default: {
                        // Read before releaseConnection; this same object is later handed to
                        // RetryRunnable.
                        final app.core.streaming.connection.ConnectionConfig cfg = context.connections.get(s);
                        context.releaseConnection(s);

                        Streamer.Status fail = Streamer.Status.AUTH_FAIL;

                        String statusMessage;
                        // CONN_FAIL gives the plain failure text. AUTH_FAIL gives the
                        // unsupported-auth text when the server response contains the authmod
                        // value tested below, and the auth-fail text otherwise. Any other status
                        // shows the response if it has entries, or a generic unknown-failure text
                        // if it is empty.
                        if (status == Streamer.Status.CONN_FAIL) {
                            statusMessage = String.format(context.getString(R.string.connection_status_fail), cfg.name);
                        } else if (status == fail) {
                            if (responseData.toString().contains("authmod=adobe")) {
                                statusMessage = String.format(context.getString(R.string.connection_status), cfg.name, context.getString(R.string.unsupported_auth));
                            } else {
                                statusMessage = String.format(context.getString(R.string.connection_status_auth_fail), cfg.name);
                            }
                        } else {
                            if (responseData.length() == 0) {
                                statusMessage = String.format(context.getResources().getString(R.string.connection_status_unknown_fail), cfg.name);
                            } else {
                                statusMessage = String.format(context.getString(R.string.connection_status_fail_with_info), cfg.name, responseData.toString());
                            }
                        }

                        context.showMessage(statusMessage);

                        // Auth failures are never retried. Anything else retries after 3000 ms and
                        // raises pendingRetries, so the all-closed check below waits for that
                        // retry.
                        if (status != fail) {
                            context.handler.postDelayed(context.new RetryRunnable(cfg), 3000);
                            context.pendingRetries.incrementAndGet();
                        }
                        if (context.connections.isEmpty() && context.pendingRetries.get() == 0)
                            context.onAllConnectionsClosed();
                        break;
                    }
                    case 0:
                    case 2:
                    case 3: {
                        break;
                    }
                    // Resets the byte-rate baseline to now and to the bytes already sent. Nothing
                    // is reset when there is no statistics entry or no streamer.
                    case 1: {
                        ConnectionStatistics set = context.connectionStatistics.get(s);
                        if (set == null)
                            break;
                        Streamer trackerConn = context.streamer;
                        if (trackerConn != null) {
                            set.startTime = set.lastTime = System.currentTimeMillis();
                            set.lastBytes = trackerConn.getBytesSent(s);
                        }
                        break;
                    }
                }
            }
        });
    }
}
