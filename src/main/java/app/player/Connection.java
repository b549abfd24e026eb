/*
 * Runs one player socket on the ConnectionManager selector. handleKey is the single entry for
 * selector events. A finished connect starts either handshake() or the TLS handshake. A readable
 * key fills inBuffer, directly or through sslIn and sslStep when sslEngine is set, and hands it
 * flipped to processInput. A writable key drains pendingBuffer. Outgoing bytes go through
 * writeBytes and sendRaw: they write what the socket accepts, queue the rest and turn on write
 * interest until handleKey has sent it. For TLS to be used, sslEngine must already be set (by
 * initSsl) when the connect completes.
 */
package app.player;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * One player connection on the ConnectionManager's selector: a non-blocking socket (TLS when
 * secure) that hands what it reads to processInput, with the unread rest kept for the next call,
 * and queues what the socket can't take at once in pendingBuffer. handshake() runs once connected.
 */
public abstract class Connection {
    /** Asks the server for a track (slotId) from offset ms back, after delay ms. */
    public static class PacketRequest {
        public int slotId;
        public int offset;
        public int delay;

        public PacketRequest(int slotId, int offset, int delay) {
            this.slotId = slotId;
            this.offset = offset;
            this.delay = delay;
        }
    }

    /**
     * The constructor fills these from the TrackInfo fields as they stand. The read and write
     * paths here test sslEngine, not secure.
     */
    public int connectionId;
    public String host;
    public int port;
    public boolean secure;
    public SocketChannel channel;
    /** Status details reported with the connection's state changes. */
    public JSONObject json = new JSONObject();
    /**
     * Bytes accepted for sending that the socket has not yet taken, in order. It is null until the
     * first short write and is drained by the writable branch of handleKey.
     */
    public ByteBuffer pendingBuffer;
    /**
     * Reset to zero on every read that does not hit end of stream.
     */
    public int idleTicks;
    /**
     * Counts raw socket bytes, so with TLS it includes record overhead and not just the plain data
     * processInput sees.
     */
    public long bytesReceived;

    /**
     * Whatever processInput leaves unread is compacted to the front for the next read, so a
     * message split across reads is completed later.
     */
    public ByteBuffer inBuffer = ByteBuffer.allocate(2 * 1024 * 1024);
    public SSLEngine sslEngine;
    /**
     * Encrypted bytes read from the socket that wait to be unwrapped into inBuffer; initSsl sizes
     * it to four packet sizes so several records fit.
     */
    public ByteBuffer sslIn;
    /**
     * Set once the TLS handshake finishes; from then on sslStep lets reads through to
     * processInput.
     */
    public boolean sslReady;

    /**
     * The channel is made non-blocking so connect, read and write return at once and the selector
     * reports readiness.
     */
    public Connection(TrackInfo info) throws IOException {
        connectionId = info.index;
        host = info.codecName;
        port = info.bitRate;
        secure = info.enabled;
        channel = SocketChannel.open();
        channel.configureBlocking(false);
    }

    public abstract void handshake();

    public abstract void processInput(ByteBuffer buffer);

    public abstract Collection<Track> getStreams();

    public abstract Track getTrack(int slotId);

    public void resumeAfterAck() {
    }

    public void flushWrites() {
    }

    public void writePackets(Vector<PacketRequest> requests) {
    }

    public void requestPackets(Vector<PacketRequest> requests) {
    }

    public void closeConnections(Vector<Integer> slots) {
    }

    /** The tracks are known: the connection's listener builds the player for them (its onError does). */
    public void startPlayback() {
        TrackListener listener = ConnectionManager.INSTANCE.getSession(connectionId);
        if (listener != null) {
            listener.onError(connectionId);
        }
    }

    public boolean initSsl() {
        try {
            // Client mode is set before any handshake begins. On any failure the error is logged
            // and false is returned.
            sslEngine = SSLContext.getDefault().createSSLEngine(host, port);
            sslEngine.setUseClientMode(true);
            sslIn = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize() * 4);
            return true;
        } catch (Exception e) {
            Log.e("BaseConnection", Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Close errors are only logged.
     */
    public void disconnect() {
        try {
            channel.close();
        } catch (IOException e) {
            Log.e("BaseConnection", Log.getStackTraceString(e));
        }
    }

    public void handleKey(SelectionKey key) {
        try {
            // On connect, interest becomes read only. With TLS, handshake() waits until sslStep
            // sees the TLS handshake finish.
            if (key.isConnectable()) {
                channel.finishConnect();
                key.interestOps(SelectionKey.OP_READ);
                if (sslEngine == null) {
                    handshake();
                } else {
                    sslEngine.beginHandshake();
                    sslStep();
                }
                return;
            }
            // This is not an else branch: a key can be writable and readable at once, and both are
            // handled in one call.
            if (key.isWritable()) {
                channel.write(pendingBuffer);
                // Only an empty queue drops interest back to read and runs resumeAfterAck. A
                // partial write keeps write interest for the next selection.
                if (!pendingBuffer.hasRemaining()) {
                    key.interestOps(SelectionKey.OP_READ);
                    resumeAfterAck();
                }
            }
            if (key.isReadable()) {
                // With TLS the socket bytes go to sslIn, and only sslStep moves plain data into
                // inBuffer.
                int count = channel.read(sslEngine == null ? inBuffer : sslIn);
                // A negative count means end of stream, so the channel is closed and nothing is
                // processed.
                if (count < 0) {
                    disconnect();
                    return;
                }
                idleTicks = 0;
                bytesReceived += count;
                // While the TLS handshake is still running, sslStep returns false and any plain
                // bytes stay in inBuffer for a later call.
                if (sslEngine != null && !sslStep()) {
                    return;
                }
                // flip exposes the buffered bytes and compact keeps what processInput did not
                // consume. For example, 300 bytes buffered with 250 consumed leaves 50 at the
                // front, with room after them.
                inBuffer.flip();
                processInput(inBuffer);
                inBuffer.compact();
            }
        } catch (Exception e) {
            Log.e("BaseConnection", Log.getStackTraceString(e));
            disconnect();
        }
    }

    /**
     * Drives TLS: unwraps what was read into inBuffer and answers the handshake; returns whether
     * application data may be processed. handshake() runs when the TLS handshake ends.
     */
    public boolean sslStep() throws IOException {
        // The loop repeats until an unwrap makes no progress or needs more bytes, so one read can
        // finish several handshake steps.
        while (true) {
            SSLEngineResult.HandshakeStatus status = sslEngine.getHandshakeStatus();
            if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                // Delegated tasks run on the calling selector thread and block it until they are
                // done.
                while ((task = sslEngine.getDelegatedTask()) != null) {
                    task.run();
                }
            } else if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                // An empty plain buffer makes sendRaw wrap only the handshake data the engine has
                // to send.
                sendRaw(ByteBuffer.allocate(0));
            } else {
                // sslIn is flipped for unwrap and compacted after, so a partial record
                // (BUFFER_UNDERFLOW) stays for the next read.
                sslIn.flip();
                SSLEngineResult result = sslEngine.unwrap(sslIn, inBuffer);
                sslIn.compact();
                if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                    throw new SSLException("closed");
                }
                boolean progress = result.bytesConsumed() > 0 || result.bytesProduced() > 0;
                // sslReady is never cleared, so handshake() runs at most once per connection.
                if (!sslReady && sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                    sslReady = true;
                    handshake();
                }
                if (!progress || result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    return sslReady;
                }
            }
        }
    }

    public void writeBytes(byte[] data) throws IOException {
        writeBytes(data, 0, data.length);
    }

    public void writeString(String text) throws IOException {
        writeBytes(text.getBytes("US-ASCII"));
    }

    public synchronized void writeBytes(byte[] data, int offset, int length) throws IOException {
        ByteBuffer plain = ByteBuffer.wrap(data, offset, length);
        if (sslEngine == null) {
            sendRaw(plain);
            return;
        }
        // Each wrap consumes at most one TLS record's worth of plain data, so sendRaw is called
        // until the whole slice is wrapped.
        while (plain.hasRemaining()) {
            sendRaw(plain);
        }
    }

    /** Writes (wrapped, when TLS is on) what the socket takes; the rest waits in pendingBuffer. */
    public synchronized void sendRaw(ByteBuffer data) throws IOException {
        if (sslEngine != null) {
            ByteBuffer wrapped = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());
            sslEngine.wrap(data, wrapped);
            wrapped.flip();
            data = wrapped;
        }
        // If anything is already queued, new data is appended without a direct write, so bytes
        // leave in the order given.
        if (pendingBuffer == null || !pendingBuffer.hasRemaining()) {
            channel.write(data);
            if (!data.hasRemaining()) {
                return;
            }
            // A short direct write starts an empty queue, so the join below holds just the
            // remainder. For example, 100 bytes of which the socket takes 60 queues 40.
            pendingBuffer = ByteBuffer.allocate(0);
        }
        // The old queue comes first: 10 queued plus 5 new gives a 15-byte buffer that starts with
        // the 10.
        ByteBuffer joined = ByteBuffer.allocate(pendingBuffer.remaining() + data.remaining());
        joined.put(pendingBuffer).put(data).flip();
        pendingBuffer = joined;
        // Write interest makes the selector call handleKey when the socket can take more.
        channel.keyFor(ConnectionManager.INSTANCE.selector).interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
    }
}
