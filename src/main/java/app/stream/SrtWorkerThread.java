/*
 * Runs one SRT connection on its own thread. It connects with the connection's config and reports
 * CONNECTED then RECORD through the manager. It then sends each frame the shared StreamBuffer
 * holds from its write position at that moment onward, filtered by stream mode. It ends quietly
 * when interrupted or when the connection's closed flag is set, and reports DISCONNECTED after a
 * failed connect or send.
 */
package app.stream;

/**
 * Connects one SrtConnection and sends the frames pushed to the StreamBuffer from then on.
 */
public class SrtWorkerThread extends Thread {
    public final SrtConnection connection;

    public SrtWorkerThread(SrtConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        SrtConnection c = connection;
        ConnectionConfig2 cfg = c.config;
        com.wmspanel.libsrtsender.SrtSender sender = c.manager.srtSender;
        StreamBuffer buffer = c.manager.context;
        // Without a sender the thread ends with no status report.
        if (sender == null) {
            return;
        }
        c.socket = sender.srtConnect(cfg.host, cfg.port, cfg.passphrase, cfg.pbKeyLength, cfg.latency, cfg.maxBandwidth);
        if (c.socket < 0) {
            c.manager.onConnectionStatus(c.connectionId, Streamer.ConnectionState.DISCONNECTED, Streamer.Status.CONN_FAIL);
            return;
        }
        // Released while connecting: close() found no socket to close.
        if (c.closed) {
            sender.srtClose(c.socket);
            return;
        }
        c.manager.onConnectionStatus(c.connectionId, Streamer.ConnectionState.CONNECTED, Streamer.Status.SUCCESS);
        c.manager.onConnectionStatus(c.connectionId, Streamer.ConnectionState.RECORD, Streamer.Status.SUCCESS);
        long next = buffer.writeIndex;
        try {
            while (!isInterrupted() && !c.closed) {
                MediaFrame frame = buffer.getSample(next);
                if (frame == null) {
                    // No frame at index next yet, so it polls again every 10 ms.
                    Thread.sleep(10);
                    continue;
                }
                next = frame.sequenceNumber + 1;
                boolean video = frame.kind == MediaFrame.Kind.VIDEO;
                // Skipped frames have already advanced next, so an audio-only or video-only stream
                // moves past frames of the other kind.
                if ((video && cfg.mode == Streamer.StreamMode.AUDIO_ONLY) || (!video && cfg.mode == Streamer.StreamMode.VIDEO_ONLY)) {
                    continue;
                }
                int sent = sender.srtSend(c.socket, frame.data, frame.data.length, frame.ptsOffset, video);
                if (sent < 0) {
                    c.manager.onConnectionStatus(c.connectionId, Streamer.ConnectionState.DISCONNECTED, Streamer.Status.UNKNOWN_FAIL);
                    return;
                }
                c.bytesSent += sent;
            }
        } catch (InterruptedException e) {
            // closed
        }
    }
}
