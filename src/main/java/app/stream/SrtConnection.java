package app.stream;

/**
 * One SRT caller connection: its worker thread sends the StreamBuffer's frames through the SRT
 * sender library, which does the muxing and the SRT socket.
 */
public class SrtConnection extends Session {
    public final int connectionId;
    public final ConnectionManager manager;
    public final ConnectionConfig2 config;
    public Thread workerThread;
    public volatile int socket = -1;
    public volatile boolean closed;
    public volatile long bytesSent;

    public SrtConnection(int connectionId, ConnectionManager manager, ConnectionConfig2 config) {
        this.connectionId = connectionId;
        this.manager = manager;
        this.config = config;
    }

    @Override
    public long getReceivedBytes() {
        return 0;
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
        if (workerThread != null) {
            workerThread.interrupt();
        }
        if (socket >= 0 && manager.srtSender != null) {
            manager.srtSender.srtClose(socket);
        }
    }
}
