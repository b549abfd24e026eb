/*
 * Drives one non-blocking socket through connect, read and write on the selector thread that calls
 * handleKey, with an optional client-mode TLS engine in between. handleKey finishes the connect,
 * reports CONNECTED and calls onConnected, then reads and flushes. Plain bytes go straight from
 * readBuffer to onReceived, while TLS bytes wait in netIn until flush runs pumpSsl. Outgoing bytes
 * are queued in out by send and leave in flush, which keeps the write interest set only while
 * something is left. Any I/O or runtime failure, including the peer closing, ends in disconnect,
 * which reports DISCONNECTED once.
 */
package app.stream;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * One non-blocking TCP (or TLS) connection run by the ConnectionManager's selector thread: it
 * connects, reads and writes, and reports its state to the manager. The protocol (onConnected,
 * onReceived) is the subclass's; everything runs on the selector thread except close().
 */
public abstract class TcpConnection extends Session {
    public int connectionId;
    public ConnectionManager manager;
    public SocketChannel socketChannel;
    public String host;
    public int port;
    public boolean useSsl;
    public int idleTicks;

    /**
     * Set by close, which may run off the selector thread; handleKey and flush check it so they
     * stay quiet after a close.
     */
    public volatile boolean closed;
    public boolean connected;
    public long bytesSent;
    public long bytesReceived;
    /** bytes waiting to be sent, in write mode */
    public ByteBuffer out = ByteBuffer.allocate(64 * 1024);
    public ByteBuffer readBuffer = ByteBuffer.allocate(64 * 1024);

    public SSLEngine engine;
    public ByteBuffer netIn;
    public ByteBuffer netOut;
    public ByteBuffer appIn;

    public TcpConnection(ConnectionManager manager, int connectionId, String host, int port, boolean useSsl) throws IOException {
        this.manager = manager;
        this.connectionId = connectionId;
        this.host = host;
        this.port = port;
        this.useSsl = useSsl;
        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);
    }

    /** Called once connected (after the TLS handshake starts, for TLS). */
    public abstract void onConnected() throws IOException;

    /** Called with the received bytes (readable from position to limit); all of them are consumed. */
    public abstract void onReceived(ByteBuffer data) throws IOException;

    public boolean initSsl() {
        try {
            // Passing host and port gives the engine the peer's identity, and the three buffers
            // are sized from the session so that one TLS record, or its decrypted content, fits.
            engine = SSLContext.getDefault().createSSLEngine(host, port);
            engine.setUseClientMode(true);
            netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
            netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
            appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
            engine.beginHandshake();
            return true;
        } catch (Exception e) {
            Log.e("TcpConnection", Log.getStackTraceString(e));
            return false;
        }
    }

    /** 0 while connected: the manager then runs checkStalled every 200 ms. */
    public int getState() {
        return connected && !closed ? 0 : 1;
    }

    /** Sends what the subclass has queued since the last call (the selector thread's periodic turn). */
    public void checkStalled() {
        try {
            flush();
        } catch (IOException e) {
            Log.e("TcpConnection", Log.getStackTraceString(e));
            onError();
        }
    }

    public void handleKey(SelectionKey key) {
        try {
            if (key.isConnectable()) {
                // false means the connect is still in progress; the key stays connectable, and a
                // later readiness event finishes it.
                if (!socketChannel.finishConnect()) {
                    return;
                }
                connected = true;
                key.interestOps(SelectionKey.OP_READ);
                manager.onConnectionStatus(connectionId, Streamer.ConnectionState.CONNECTED, Streamer.Status.SUCCESS);
                onConnected();
            }
            if (key.isValid() && key.isReadable()) {
                read();
            }
            // Flushes after every event, so output produced by a read, whether TLS records or
            // protocol bytes, goes out on the same turn; the validity check skips a key that is
            // already cancelled.
            if (key.isValid()) {
                flush();
            }
        } catch (IOException | RuntimeException e) {
            // Once the channel is closed, operations on it throw, and those exceptions are dropped
            // instead of being reported as a failure.
            if (!closed) {
                Log.e("TcpConnection", Log.getStackTraceString(e));
                onError();
            }
        }
    }

    public void read() throws IOException {
        // With TLS the raw bytes only collect in netIn; pumpSsl, run by the flush that follows,
        // unwraps them.
        int n = socketChannel.read(engine != null ? netIn : readBuffer);
        if (n < 0) {
            // A negative count means end of stream; the exception reaches handleKey, which reports
            // it through onError as CONN_FAIL.
            throw new EOFException("closed by the server");
        }
        if (n > 0) {
            bytesReceived += n;
            idleTicks = 0;
        }
        if (engine == null) {
            // The subclass sees everything read so far, and the buffer is cleared afterwards, so
            // any bytes it leaves unread are lost.
            readBuffer.flip();
            onReceived(readBuffer);
            readBuffer.clear();
        }
    }

    /** Queues bytes to send. */
    public void send(byte[] data, int offset, int length) {
        // Grows to at least double: with capacity 65536, 60000 bytes queued and 10000 more coming,
        // the new buffer holds max(131072, 70000) = 131072, and the queued bytes are copied over
        // in order.
        if (out.remaining() < length) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(out.capacity() * 2, out.position() + length));
            out.flip();
            bigger.put(out);
            out = bigger;
        }
        out.put(data, offset, length);
    }

    public int pendingBytes() {
        // Counts plain bytes not yet written or wrapped, plus TLS bytes that are wrapped but not
        // yet written.
        return out.position() + (netOut != null ? netOut.position() : 0);
    }

    public void flush() throws IOException {
        if (closed) {
            return;
        }
        if (engine != null) {
            pumpSsl();
        } else if (out.position() > 0) {
            out.flip();
            written(socketChannel.write(out));
            // compact keeps any unwritten tail at the front and returns the buffer to write mode
            // for send.
            out.compact();
        }
        SelectionKey key = socketChannel.keyFor(manager.selector);
        if (key != null && key.isValid() && connected) {
            // While the handshake runs, queued application bytes cannot be wrapped yet, so only
            // netOut asks for OP_WRITE; otherwise a writable socket would wake the selector on
            // every turn.
            boolean handshaking = engine != null && engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
            boolean pending = (netOut != null && netOut.position() > 0) || (!handshaking && out.position() > 0);
            key.interestOps(SelectionKey.OP_READ | (pending ? SelectionKey.OP_WRITE : 0));
        }
    }

    public void written(int n) {
        if (n > 0) {
            bytesSent += n;
            idleTicks = 0;
        }
    }

    /** Moves bytes through the TLS engine both ways until nothing more moves. */
    public void pumpSsl() throws IOException {
        boolean moved = true;
        while (moved) {
            netIn.flip();
            // Each round first unwraps what netIn holds and runs any delegated work. It then hands
            // decrypted bytes to onReceived, wraps the queued bytes from out and writes netOut.
            SSLEngineResult in = engine.unwrap(netIn, appIn);
            netIn.compact();
            runTasks();
            if (in.getStatus() == SSLEngineResult.Status.CLOSED) {
                throw new EOFException("TLS closed by the server");
            }
            if (appIn.position() > 0) {
                appIn.flip();
                onReceived(appIn);
                appIn.clear();
            }
            out.flip();
            SSLEngineResult wrapped = engine.wrap(out, netOut);
            out.compact();
            runTasks();
            netOut.flip();
            written(socketChannel.write(netOut));
            netOut.compact();
            // Loops while unwrap consumed or produced anything, or while wrap produced bytes
            // without overflowing netOut; a round in which nothing moves ends the loop.
            moved = in.bytesConsumed() > 0 || in.bytesProduced() > 0
                    || (wrapped.bytesProduced() > 0 && wrapped.getStatus() != SSLEngineResult.Status.BUFFER_OVERFLOW);
        }
    }

    public void runTasks() {
        Runnable task;
        // Runs the engine's delegated tasks inline on the selector thread until none is left, so
        // the handshake can go on within the same pump.
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    /** Closes the socket and reports the connection as lost, once. */
    public void disconnect(Streamer.Status status) {
        // closed doubles as the once-only guard, because close sets it before the status report
        // goes out.
        if (closed) {
            return;
        }
        close();
        manager.onConnectionStatus(connectionId, Streamer.ConnectionState.DISCONNECTED, status);
    }

    public void onError() {
        disconnect(Streamer.Status.CONN_FAIL);
    }

    @Override
    public long getReceivedBytes() {
        return bytesReceived;
    }

    @Override
    public long getSentBytes() {
        return bytesSent;
    }

    @Override
    public long getRoundTripTime() {
        return 0;
    }

    @Override
    public void close() {
        closed = true;
        try {
            socketChannel.close();
        } catch (IOException e) {
            Log.e("TcpConnection", Log.getStackTraceString(e));
        }
    }
}
