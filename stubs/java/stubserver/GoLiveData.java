package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.rtmp.RtmpServer;

/**
 * The server stand-in's live broadcasts, by their unique id; the admins' go-live requests; and the
 * streaming server's ingest (an RTMP stand-in, started when first needed) with its recordings.
 */
public class GoLiveData {
    public static class Broadcast {
        public final String uniqueId;
        public String userUuid;
        public String displayName;
        public String streamingId;
        public boolean live;
        public long endedAt;
        // the go-live tab
        public String channels, message;
        /** the token the streaming server asks for (Bearer) */
        public String jwtToken;

        Broadcast(String uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    /** An admin's request that members go live. */
    public static class Request {
        public String adminUuid, adminName, message;
        public List<String> memberUuids, memberNames;
    }

    /** The streaming server's host: this server, which also answers its routes (below /api/golive). */
    public String streamingServer;
    public final Map<String, Broadcast> broadcasts = new LinkedHashMap<>();
    public final List<Request> requests = new ArrayList<>();
    private RtmpServer ingest;

    public synchronized Broadcast broadcast(String uniqueId) {
        return broadcasts.computeIfAbsent(uniqueId, Broadcast::new);
    }

    /** A broadcast that begins now, with a new unique id and token. */
    public synchronized Broadcast begin() {
        Broadcast broadcast = broadcast(UUID.randomUUID().toString());
        broadcast.jwtToken = UUID.randomUUID().toString();
        broadcast.live = true;
        return broadcast;
    }

    public synchronized Broadcast byStreamingId(String streamingId) {
        for (Broadcast b : broadcasts.values()) {
            if (streamingId.equals(b.streamingId)) {
                return b;
            }
        }
        return null;
    }

    /** The streaming server's RTMP ingest on 127.0.0.1. */
    public synchronized RtmpServer ingest() throws IOException {
        if (ingest == null) {
            ingest = RtmpServer.start(0);
        }
        return ingest;
    }

    /** The URL a stream is published to and played from. */
    public String streamUrl(String streamingId) throws IOException {
        return ingest().url("live", streamingId);
    }

    /**
     * The recording of a stream: an FLV file of the audio, video and data messages its publisher
     * sent (a real streaming server writes MP4; that muxer is not rebuilt here). Null when nothing
     * was published under that name.
     */
    public synchronized byte[] recording(String streamName) {
        if (ingest == null) {
            return null;
        }
        ByteArrayOutputStream flv = new ByteArrayOutputStream();
        flv.writeBytes(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
        boolean any = false;
        for (RtmpServer.Message m : ingest.messages) {
            if (streamName.equals(m.session.streamName) && (m.type == 8 || m.type == 9 || m.type == 18)) {
                int size = m.payload.length;
                long t = m.timestamp;
                flv.writeBytes(new byte[]{(byte) m.type, (byte) (size >> 16), (byte) (size >> 8), (byte) size,
                        (byte) (t >> 16), (byte) (t >> 8), (byte) t, (byte) (t >> 24), 0, 0, 0});
                flv.writeBytes(m.payload);
                int tag = size + 11;
                flv.writeBytes(new byte[]{(byte) (tag >> 24), (byte) (tag >> 16), (byte) (tag >> 8), (byte) tag});
                any = true;
            }
        }
        return any ? flv.toByteArray() : null;
    }

    public synchronized void stop() {
        if (ingest != null) {
            ingest.stop();
        }
    }
}
