/*
 * Runs a session through its states. handshake sends the HTTP upgrade; processInput parses the 101
 * reply with HttpResponse and then cuts WebSocket frames out of inBuffer; onFrame routes each
 * frame; onText builds tracks from the status message; and onMedia adds frames to them.
 * writePackets and closeConnections turn player requests into Play and Cancel commands, sent
 * through sendCommand and sendFrame. The status field holds the error code that disconnect
 * reports.
 */
package app.player.core;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.player.Connection;
import app.player.ConnectionManager;
import app.player.HandlerRegistry;
import app.player.HttpResponse;
import app.player.JsonDeliveryTask;
import app.player.Track;
import app.player.TrackInfo;

/**
 * SLDP player connection: a WebSocket to /app/stream (ws, or wss when secure). The server first
 * sends a text message {"command":"status","streams":[{"stream":NAME,"resolution":"WxH",
 * "video":true,"audio":true}]}; each stream gives a video track (slot 2i) and an audio track
 * (slot 2i+1). Commands go out as text: {"command":"Play","streams":[{"sn":SLOT,"offset":MS,
 * "delay":MS}]} and {"command":"Cancel","streams":[SLOT...]}. Media comes as binary messages:
 * sn (1 byte), type (1), timestamp in ms (8, big-endian), composition offset (4), payload; the
 * types are listed below. Other text messages reach the listener's onMessage.
 */
public class SldpConnection extends Connection {
    /**
     * Values of the media type byte. Config types replace a track's codecData, and the other types
     * add frames.
     */
    public static final int AVC_CONFIG = 1, AVC_KEY = 2, AVC_FRAME = 3, HEVC_CONFIG = 4, HEVC_KEY = 5,
            HEVC_FRAME = 6, VP8_KEY = 7, VP8_FRAME = 8, VP9_KEY = 9, VP9_FRAME = 10, AAC_CONFIG = 11,
            AAC_FRAME = 12, MP3_FRAME = 13;

    // 1 ready, 2 upgrade sent, 3 open, 4 closed
    public int state = 1;
    /**
     * Starts as CONN_FAIL. It becomes UNKNOWN_FAIL once the upgrade succeeds, or HANDSHAKE_FAIL on
     * a non-101 reply; disconnect reports whatever value it holds at that moment.
     */
    public HandlerRegistry.ErrorCode status = HandlerRegistry.ErrorCode.CONN_FAIL;
    public final String path;
    public HttpResponse response = new HttpResponse();
    public Map<Integer, Track> tracks = new LinkedHashMap<>();

    public SldpConnection(TrackInfo config) throws IOException {
        super(config);
        // Example: language "live" and label "cam1" give "/live/cam1".
        path = "/" + config.language + "/" + config.label;
    }

    @Override
    public void handshake() {
        // Runs once TCP is up, or TLS when secure, and reports CONNECTED before the upgrade
        // request is sent.
        ConnectionManager.INSTANCE.notifyStateChanged(connectionId, HandlerRegistry.ConnectionState.CONNECTED,
                HandlerRegistry.ErrorCode.SUCCESS, json);
        // Sec-WebSocket-Key is built from 16 random bytes, base64-encoded without line breaks.
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        try {
            writeString("GET " + path + " HTTP/1.1\r\nHost: " + host + ":" + port
                    + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: "
                    + Base64.encodeToString(nonce, Base64.NO_WRAP)
                    + "\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Protocol: sldp.v1\r\nUser-Agent: SLDPLib/1.0.9\r\n\r\n");
            // Set only after the request is written or queued, so that processInput parses the
            // next input as the HTTP reply.
            state = 2;
        } catch (IOException e) {
            Log.e("SldpConnection", Log.getStackTraceString(e));
            disconnect();
        }
    }

    @Override
    public synchronized void disconnect() {
        // The state check, under synchronized, makes the close and the DISCONNECTED notice happen
        // once, even when several error paths call disconnect.
        if (state == 4) {
            return;
        }
        state = 4;
        super.disconnect();
        ConnectionManager.INSTANCE.notifyStateChanged(connectionId, HandlerRegistry.ConnectionState.DISCONNECTED, status, json);
    }

    @Override
    public void processInput(ByteBuffer buffer) {
        if (state == 2) {
            // Parses from the start of the backing array every time; inBuffer is heap-allocated
            // and compacted, so its data begins at index 0.
            int end = response.parse(buffer.array(), buffer.limit());
            if (end < 0) {
                disconnect();
                return;
            }
            // parse returned 0, so the head is incomplete; leaving position unchanged makes
            // compact keep every byte for the next read.
            if (!response.complete) {
                return;
            }
            // Any status other than 101 is a refused upgrade; its code and text go into json for
            // the DISCONNECTED report.
            if (response.statusCode != 101) {
                status = HandlerRegistry.ErrorCode.HANDSHAKE_FAIL;
                try {
                    json.put("statusCode", response.statusCode);
                    json.put("statusText", response.statusText);
                } catch (JSONException ignored) {
                }
                disconnect();
                return;
            }
            // Bytes after the head may already be WebSocket frames, so the loop below continues
            // from there in the same call.
            buffer.position(end);
            status = HandlerRegistry.ErrorCode.UNKNOWN_FAIL;
            state = 3;
        }
        // one WebSocket frame at a time: 2 header bytes, a 2- or 8-byte length, then the payload
        while (state == 3 && buffer.remaining() >= 2) {
            int start = buffer.position();
            // Only the opcode is taken from the first byte, and the second byte's low 7 bits give
            // the length.
            int opcode = buffer.get(start) & 0x0f;
            // A value from 0 to 125 is the length itself; 126 means a 16-bit length follows, and
            // 127 a 64-bit one.
            long length = buffer.get(start + 1) & 0x7f;
            int header = 2;
            if (length == 126) {
                // The extended length has not fully arrived, so the method waits with position
                // still at the frame start.
                if (buffer.remaining() < 4) {
                    return;
                }
                // Masked to read the 16 bits as unsigned: 0xFFFF gives 65535, not -1.
                length = buffer.getShort(start + 2) & 0xffff;
                header = 4;
            } else if (length == 127) {
                if (buffer.remaining() < 10) {
                    return;
                }
                length = buffer.getLong(start + 2);
                header = 10;
            }
            // A frame longer than half the buffer capacity (1 MiB for the 2 MiB inBuffer) ends the
            // connection instead of being waited for.
            if (length > buffer.capacity() / 2) {
                disconnect();
                return;
            }
            // A partial frame stays in the buffer with position at its start, and is tried again
            // after the next read.
            if (buffer.remaining() < header + length) {
                return;
            }
            byte[] payload = new byte[(int) length];
            // The payload starts after the header, and get moves position on to the next frame.
            buffer.position(start + header);
            buffer.get(payload);
            onFrame(opcode, payload);
        }
    }

    public final void onFrame(int opcode, byte[] payload) {
        try {
            switch (opcode) {
                // Opcode 1 is text, 2 binary, 8 close, and 9 ping, which is answered with a pong
                // (10) carrying the same payload; all others, continuation frames included, are
                // ignored.
                case 1:
                    onText(new JSONObject(new String(payload, "UTF-8")));
                    break;
                case 2:
                    onMedia(ByteBuffer.wrap(payload));
                    break;
                case 8:
                    disconnect();
                    break;
                case 9:
                    sendFrame(10, payload);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("SldpConnection", Log.getStackTraceString(e));
            disconnect();
        }
    }

    public final void onText(JSONObject message) throws JSONException {
        // Any text message other than status is posted to the listener's handler; it is dropped
        // when there is no listener or no handler.
        if (!"status".equals(message.optString("command"))) {
            HandlerRegistry.Listener listener = ConnectionManager.INSTANCE.callbacks.get(connectionId);
            Handler handler = listener != null ? listener.getHandler() : null;
            if (handler != null) {
                handler.post(new JsonDeliveryTask(ConnectionManager.INSTANCE, listener, connectionId, message));
            }
            return;
        }
        JSONArray streams = message.getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject info = streams.getJSONObject(i);
            // getString throws for an entry without a stream name, which ends the connection
            // through the catch in onFrame.
            String name = info.getString("stream");
            if (info.optBoolean("video")) {
                // A missing resolution defaults to -1x-1; "1280x720", for example, splits into
                // width 1280 and height 720.
                String[] size = info.optString("resolution", "-1x-1").split("x");
                // Slots follow the stream's index: stream 0 gives video 0 and audio 1, and stream
                // 2 gives video 4 and audio 5.
                Track video = newTrack(new Track(500), HandlerRegistry.TrackType.VIDEO, 2 * i, name);
                video.window = new HandlerRegistry.Resolution(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            }
            if (info.optBoolean("audio")) {
                newTrack(Track.createAudioTrack(), HandlerRegistry.TrackType.AUDIO, 2 * i + 1, name);
            }
        }
        // SETUP is reported only after every track in the message exists; a later status message
        // adds or replaces tracks by slot and reports again.
        ConnectionManager.INSTANCE.notifyStateChanged(connectionId, HandlerRegistry.ConnectionState.SETUP,
                HandlerRegistry.ErrorCode.SUCCESS, json);
        startPlayback();
    }

    public final Track newTrack(Track track, HandlerRegistry.TrackType type, int slotId, String name) {
        track.mediaType = type;
        track.channelId = connectionId;
        track.slotId = slotId;
        track.timescale = 1000;
        track.label = name;
        // LinkedHashMap keeps insertion order, so getStreams lists tracks in the order the status
        // message gave them; a repeated slot replaces its track but keeps its place.
        tracks.put(slotId, track);
        return track;
    }

    public final void onMedia(ByteBuffer media) {
        // Unknown slots are skipped. The header is 14 bytes (1+1+8+4), and a shorter message
        // throws BufferUnderflowException.
        Track track = tracks.get(media.get() & 0xff);
        if (track == null) {
            return;
        }
        int type = media.get() & 0xff;
        long timestamp = media.getLong();
        int cto = media.getInt();
        // The rest of the message is the payload, so its size follows from the WebSocket frame
        // length.
        byte[] data = new byte[media.remaining()];
        media.get(data);
        switch (type) {
            case AVC_CONFIG:
            case HEVC_CONFIG:
            case AAC_CONFIG:
                // A config message replaces the track's decoder configuration instead of adding a
                // frame.
                track.codecData = data;
                break;
            case AVC_KEY:
            case AVC_FRAME:
                track.addAvcFrame(timestamp, cto, data, type == AVC_KEY);
                break;
            case HEVC_KEY:
            case HEVC_FRAME:
                track.addHevcFrame(timestamp, cto, data, type == HEVC_KEY);
                break;
            case VP8_KEY:
            case VP8_FRAME:
                track.addVp8Frame(timestamp, cto, data, type == VP8_KEY);
                break;
            case VP9_KEY:
            case VP9_FRAME:
                track.addVp9Frame(timestamp, cto, data, type == VP9_KEY);
                break;
            case AAC_FRAME:
                track.addAudioFrame(timestamp, data);
                break;
            case MP3_FRAME:
                track.addMpegFrame(timestamp, data);
                break;
            default:
                break;
        }
    }

    @Override
    public Collection<Track> getStreams() {
        // Returns a copy, so callers can iterate over it while onText adds tracks.
        return new ArrayList<>(tracks.values());
    }

    @Override
    public Track getTrack(int slotId) {
        return tracks.get(slotId);
    }

    @Override
    public void requestPackets(Vector<PacketRequest> requests) {
        // Same as writePackets, so every request sends a Play command.
        writePackets(requests);
    }

    /** Sends Play for the requested tracks, which then play. */
    @Override
    public void writePackets(Vector<PacketRequest> requests) {
        JSONArray streams = new JSONArray();
        try {
            for (PacketRequest request : requests) {
                // One Play command carries all the requests; the tracks are marked PLAY at once,
                // before the server answers.
                streams.put(new JSONObject().put("sn", request.slotId).put("offset", request.offset).put("delay", request.delay));
                Track track = tracks.get(request.slotId);
                if (track != null) {
                    track.state = Track.PlayState.PLAY;
                }
            }
            sendCommand(new JSONObject().put("command", "Play").put("streams", streams));
        } catch (JSONException | IOException e) {
            Log.e("SldpConnection", Log.getStackTraceString(e));
            disconnect();
        }
    }

    /** Sends Cancel for the cancelled tracks, which stop. */
    @Override
    public void closeConnections(Vector<Integer> slots) {
        try {
            for (Integer slot : slots) {
                Track track = tracks.get(slot);
                if (track != null) {
                    track.state = Track.PlayState.STOP;
                }
            }
            // The JSON array is built straight from the slot list, for example [2,3].
            sendCommand(new JSONObject().put("command", "Cancel").put("streams", new JSONArray(slots)));
        } catch (JSONException | IOException e) {
            Log.e("SldpConnection", Log.getStackTraceString(e));
            disconnect();
        }
    }

    public final void sendCommand(JSONObject command) throws IOException {
        // A text frame (opcode 1) holding the JSON as UTF-8.
        sendFrame(1, command.toString().getBytes("UTF-8"));
    }

    /** Writes one masked client frame (the mask is all zero bytes). */
    public final void sendFrame(int opcode, byte[] payload) throws IOException {
        // Room for the longest header, 2 + 8 + 4 bytes, although only the 7-bit and 16-bit length
        // forms are written here.
        ByteBuffer frame = ByteBuffer.allocate(payload.length + 14);
        // 0x80 sets FIN, so each message goes out as a single frame.
        frame.put((byte) (0x80 | opcode));
        if (payload.length < 126) {
            // The high bit marks the frame as masked, as client frames must be; a 30-byte payload
            // gives 0x9E.
            frame.put((byte) (0x80 | payload.length));
        } else {
            frame.put((byte) (0x80 | 126)).putShort((short) payload.length);
        }
        frame.putInt(0).put(payload);
        // Only the part of the array up to position is sent: a 30-byte payload gives 2 + 4 + 30 =
        // 36 bytes.
        writeBytes(frame.array(), 0, frame.position());
    }
}
