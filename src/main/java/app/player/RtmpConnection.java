/*
 * An RTMP client connection that works through handshake, connect, createStream and play, driven
 * by bytes passed to processInput. The numeric state field records progress.
 * ConnectionStates.currentStep maps state to the step that processInput and resumeAfterAck switch
 * on, while onResult and getCommandState test command answers against the raw state. handleChunks
 * splits incoming bytes into chunk streams, delegates parsing to RtmpChunkStream, and sends
 * acknowledgements. Commands are written as a hand-built header followed by a typed payload built
 * with MediaUtils. Failures end in disconnect, which reports the current status to
 * ConnectionManager once.
 */
package app.player;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import app.media.util.MediaUtils;
import app.state.ConnectionStates;
import app.util.UrlBuilder;

public class RtmpConnection extends Connection {
    public String appName;
    public String playPath;
    /**
     * The message stream id taken from the createStream answer; it stays -1 until then, and the
     * play answer must match it.
     */
    public double streamId = -1;
    /**
     * Set by onResult when an expected answer is accepted; each processInput step clears it before
     * advancing.
     */
    public boolean resultReceived = false;
    // 1 initial, 2 handshake sent, 3 handshake answered, 4 connect sent,
    // 5 createStream sent, 6 play sent, 7 playing, 8 disconnected
    public int state = 1;
    /**
     * The status sent on disconnect: CONN_FAIL at first, UNKNOWN_FAIL once the handshake begins,
     * and AUTH_FAIL when chunk parsing flags it.
     */
    public HandlerRegistry.ErrorCode status = HandlerRegistry.ErrorCode.CONN_FAIL;

    /**
     * Written first into the handshake buffer, so these nine bytes open the 1537-byte C0+C1.
     */
    public final byte[] chunkHeader =
            new byte[] {0x03, 0x00, 0x00, 0x00, 0x00, 0x0a, 0x00, 0x00, 0x01};
    public int counter = 0;

    public Track primaryStream;
    public Track secondaryStream;

    /**
     * Keyed by message stream id; before play is sent, the createStream id is looked up here.
     */
    public HashMap<Integer, PlayStream> streams = new HashMap<>();
    // The highest message stream id given out so far.
    public int lastStreamId;

    @Override
    public Collection<Track> getStreams() {
        // Returns the non-null tracks, primary first, in a new list on each call.
        ArrayList<Track> ret = new ArrayList<>();
        if (primaryStream != null) {
            ret.add(primaryStream);
        }
        if (secondaryStream != null) {
            ret.add(secondaryStream);
        }
        return ret;
    }

    public RtmpConnection(TrackInfo info) throws IOException {
        super(info);

        // The app name and play path come from the track info's language and label fields.
        appName = info.language;
        playPath = info.label;
    }

    @Override
    public void handshake() {
        // CONNECTED is reported before anything is written, and status moves off CONN_FAIL so a
        // later failure reports UNKNOWN_FAIL.
        status = HandlerRegistry.ErrorCode.UNKNOWN_FAIL;
        ConnectionManager.INSTANCE.notifyStateChanged(connectionId, HandlerRegistry.ConnectionState.CONNECTED, HandlerRegistry.ErrorCode.SUCCESS,
                json);

        try {
            ByteBuffer buffer = ByteBuffer.allocate(1537);
            // C0 + C1 header
            buffer.put(chunkHeader);
            // RANDOM(1528 bytes)
            long now = System.currentTimeMillis() / 1000L;
            byte[] array = new byte[] {
                    (byte)(now), (byte)(now >> 8), (byte)(now >> 16), (byte)(now >> 24)
            };
            int i = 0;
            // The 1537 bytes minus the 9 header bytes leave 1528, exactly 382 groups of 4, so the
            // last put fills the buffer without overflowing it.
            while (buffer.position() < buffer.limit()) {
                switch (i % 4) {
                    case 0:
                        array[0] = (byte) (array[1] + array[2]);
                        break;
                    case 1:
                        array[1] = (byte) (array[2] + array[3]);
                        break;
                    case 2:
                        array[2] = (byte) (array[0] + array[1]);
                        break;
                    case 3:
                        array[3] = (byte) (array[0] + array[2]);
                        break;
                }
                buffer.put(array);
                i++;
                i %= 4;
            }
            writeBytes(buffer.array());
        } catch (IOException e) {
            Log.e("RtmpConnection", Log.getStackTraceString(e));
            disconnect();
            return;
        }
        // Reached only if the write succeeded; state 2 means C0+C1 was sent.
        state = 2;
    }

    /**
     * Returns null when no stream is registered under the id.
     */
    public PlayStream findStream(int streamId) {
        return streams.get(streamId);
    }

    @Override
    public Track getTrack(int slotId) {
        String.format("getStreamByStreamId %d %d", connectionId, slotId);
        // Checks the primary track first, then the secondary; returns null when neither has the
        // slot id.
        if (primaryStream != null && primaryStream.slotId == slotId) {
            return primaryStream;
        } else if (secondaryStream != null && secondaryStream.slotId == slotId) {
            return secondaryStream;
        }
        return null;
    }

    /**
     * Accepts an answer only for the command that the state says is outstanding: transaction 1 for
     * connect, 2 for createStream, and -1 for play, which must also carry this streamId. A
     * mismatch disconnects, and an unknown id is ignored without setting resultReceived.
     */
    public void onResult(double transactionId, double streamId) {
        switch ((int)transactionId) {

            case 1:// connect
                if (state != 4) {
                    disconnect();
                    return;
                }
                break;

            case -1:// play
                if (state != 6 || streamId != this.streamId) {
                    disconnect();
                    return;
                }
                break;

            case 2:// createStream
                if (state != 5) {
                    disconnect();
                    return;
                }
                // This id addresses the play command and is checked again in the play answer.
                this.streamId = streamId;
                break;

            default:
                return;
        }
        resultReceived = true;
    }

    @Override
    public synchronized void disconnect() {
        // The state check under synchronized turns every later call into a no-op, so DISCONNECTED
        // is reported only once.
        if (state != 8) {
            state = 8;
            super.disconnect();
            ConnectionManager.INSTANCE.notifyStateChanged(
                    connectionId, HandlerRegistry.ConnectionState.DISCONNECTED, status, json);
        }
    }

    @Override
    public void resumeAfterAck() {
        // Acts only when ConnectionStates reports step 2; it sends the same window size and
        // connect that processInput sends after the server's handshake, then sets state 4.
        if (ConnectionStates.currentStep(state) == 2) {
            sendWindowAck(1048576);
            sendConnect();
            state = 4;
        } // Else ignore
    }

    @Override
    public void processInput(ByteBuffer buffer) {
        // Every case returns, so a step without a case falls through to disconnect.
        int step = ConnectionStates.currentStep(state);
        switch (step) {
            case 1:// RTMP_HANDSHAKE
            {
                // Waits for S0, S1 and S2 together: 1 + 1536 + 1536 = 3073 bytes.
                if (buffer.limit() < 3073) {
                    return;
                }
                // byte 0 is protocol version
                ByteBuffer buffer1 = buffer;
                if (buffer1.get(0) != 0x03) {
                    Log.e("RtmpConnection", UrlBuilder.newBuilder("Invalid protocol version: ").append(buffer.get(0)).toString());
                    disconnect();
                    return;
                }

                try {
                    // Echoes the 1536 bytes after the version byte back as C2, then marks the
                    // whole input consumed.
                    writeBytes(buffer.array(), 1, 1536);
                } catch (IOException e) {
                    Log.e("RtmpConnection", Log.getStackTraceString(e));
                    disconnect();
                    return;
                }
                buffer1.position(buffer1.limit());

                // State 3 lasts only during this call; the window size and connect go out and
                // state becomes 4.
                state = 3;
                sendWindowAck(1048576);
                sendConnect();
                state = 4;
                return;
            }

            case 3:// RTMP_CONNECT
                handleChunks(buffer);
                // Nothing is sent until onResult has accepted the connect answer during
                // handleChunks.
                if (!resultReceived) {
                    return;
                }
                // each result answers one command: the next step waits for its own
                resultReceived = false;

                try {
                    // createStream carries transaction id 2.0 and a null command object; onResult
                    // matches the 2 when the answer arrives.
                    ByteBuffer buffer1 = ByteBuffer.allocate(128);

                    MediaUtils.writeStringWithType(buffer1, "createStream");
                    buffer1.put((byte)0); // number
                    buffer1.putDouble(2.0);

                    buffer1.put((byte)0x05);// null

                    // The header's length byte takes buffer1.position(), the payload size written
                    // so far.
                    byte[] array = new byte[] {
                            0x03, 0x00, 0x00, 0x00,
                            0x00, 0x00, (byte)buffer1.position(),
                            (byte)0x14, 0x00, 0x00, 0x00, 0x00
                    };
                    writeBytes(array);
                    writeBytes(buffer1.array(), 0, buffer1.position());
                } catch (Exception e) {
                    Log.e("RtmpConnection", Log.getStackTraceString(e));
                    disconnect();
                    return;
                }
                state = 5;
                return;

            case 4:// RTMP_CREATE_STREAM
                handleChunks(buffer);
                if (!resultReceived) {
                    return;
                }
                // each result answers one command: the next step waits for its own
                resultReceived = false;

                // SETUP is reported once createStream has been answered, before the play command
                // is built.
                ConnectionManager.INSTANCE.notifyStateChanged(connectionId, HandlerRegistry.ConnectionState.SETUP,
                        HandlerRegistry.ErrorCode.SUCCESS, json);

                try {
                    ByteBuffer buffer1 = ByteBuffer.allocate(3072);

                    MediaUtils.writeStringWithType(buffer1, "play");
                    buffer1.put((byte)0); // number
                    buffer1.putDouble(3.0);

                    buffer1.put((byte)0x05);// null

                    MediaUtils.writeStringWithType(buffer1, playPath);

                    // Without a stream registered under the createStream id, the connection closes
                    // and play is never sent.
                    PlayStream stream = findStream((int)streamId);
                    if (stream == null) {
                        Log.e("RtmpConnection", "can't find stream_id=" + streamId);
                        disconnect();
                        return;
                    } else {
                        int messageStreamId = (int)streamId;
                        // The two length bytes go high byte first, while the message stream id
                        // goes low byte first.
                        byte[] array = new byte[] {
                                0x08, 0x00, 0x00, 0x00,
                                0x00, (byte)((buffer1.position() >> 8) & 0xff), (byte)(buffer1.position() & 0xff),
                                (byte)0x14, (byte)(messageStreamId & 0xff), (byte)((messageStreamId >> 8) & 0xff),
                                (byte)((messageStreamId >> 16) & 0xff), (byte)((messageStreamId >> 24) & 0xff)
                        };
                        writeBytes(array);
                        writeBytes(buffer1.array(), 0, buffer1.position());
                    }
                } catch (Exception e) {
                    Log.e("RtmpConnection", Log.getStackTraceString(e));
                    disconnect();
                    return;
                }
                state = 6;
                return;

            case 5:// RTMP_PLAY
                handleChunks(buffer);
                if (!resultReceived) {
                    return;
                }
                // each result answers one command: the next step waits for its own
                resultReceived = false;
                // Play accepted: state 7 and the PLAY notification, after which input reaches the
                // playing step, which only parses chunks.
                state = 7;
                ConnectionManager.INSTANCE.notifyStateChanged(connectionId, HandlerRegistry.ConnectionState.PLAY,
                        HandlerRegistry.ErrorCode.SUCCESS, json);
                return;

            case 6:// 播放中
                handleChunks(buffer);
                return;
        }
        disconnect();
    }

    /**
     * Maps an answer's transaction id to the command outstanding in the current state: 2 for
     * connect, 3 for createStream and 4 for play; otherwise 1. A non-integral id such as 1.5 also
     * gives 1.
     */
    public int getCommandState(double transactionId) {
        int id = (int)transactionId;
        if (id != transactionId) {
            return 1;
        }
        switch (id) {
            case 1:
                return state == 4 ? 2 : 1;
            case -1:
                return state == 6 ? 4 : 1;
            case 2:
                return state == 5 ? 3 : 1;
            default:
                return 1;
        }
    }

    /**
     * Chunk streams keyed by chunk stream id; each is created the first time its id appears.
     */
    public HashMap<Integer, RtmpChunkStream> chunkStreams = new HashMap<>();

    public RtmpChunkStream currentChunkStream;
    public int chunkSize;
    /**
     * True when the next byte starts a new chunk's basic header; otherwise the same chunk stream
     * keeps parsing the following data.
     */
    public boolean expectBasicHeader = true;

    public int outChunkSize = 128;

    /**
     * Accumulates currentChunkStream.readState after each chunk. Acknowledgements wait while it is
     * positive, and a negative total disconnects.
     */
    public int pendingBytes = 0;

    /**
     * bytesReceived as of the last acknowledgement sent.
     */
    public long lastAckBytes = 0;

    public void handleChunks(ByteBuffer buffer) {
        try {
            while (buffer.remaining() > 0) {

                if (expectBasicHeader) {
                    // Peeks at the basic header without moving the position. The low 6 bits give
                    // the id; 0 means one extra byte (64 + b1), and 1 means two (64 + b1 +
                    // 256*b2). For example, 0x00 0x05 gives 69 and 0x01 0x05 0x01 gives 325.
                    int channelId = (buffer.get(buffer.position() + 0) & 0x3f);
                    if (channelId == 0) {
                        if (buffer.remaining() < 2) {
                            return;
                        }
                        channelId = (0x0040 + (buffer.get(buffer.position() + 1) & 0xff));
                    } else if (channelId == 1) {
                        if (buffer.remaining() < 3) {
                            return;
                        }
                        channelId = (((buffer.get(buffer.position() + 2) & 0xff) << 8) + (buffer.get(buffer.position() + 1) & 0xff) + 64);
                    }
                    if (channelId < 2) {
                        disconnect();
                        return;
                    }

                    currentChunkStream = chunkStreams.get(channelId);
                    if (currentChunkStream == null) {
                        currentChunkStream = new RtmpChunkStream(this, channelId);
                        chunkStreams.put(channelId, currentChunkStream);
                    }
                }

                // Flag use: 0x02 is an error (with 0x20 marking an authentication failure), 0x08
                // means the chunk ended so a basic header comes next, and 0x01 stops the loop
                // until more data arrives.
                int parseChunkResult = currentChunkStream.parseChunk(buffer);
                if ((parseChunkResult & 0x02) != 0) {
                    if ((parseChunkResult & 0x20) != 0) {
                        status = HandlerRegistry.ErrorCode.AUTH_FAIL;
                    }
                    disconnect();
                    return;
                }

                if ((parseChunkResult & 0x08) != 0) {
                    expectBasicHeader = true;
                } else {
                    expectBasicHeader = false;
                }

                if ((parseChunkResult & 0x01) != 0) {
                    return;
                }

                pendingBytes += currentChunkStream.readState;
            }
            // Marks the buffer fully read; the early returns above skip both this and the
            // acknowledgement.
            buffer.position(buffer.limit());

            // 数据没读完不发ack
            if (pendingBytes > 0) {
                return;
            }

            if (pendingBytes < 0) {
                disconnect();
                return;
            }

            // An acknowledgement goes out only after at least chunkSize bytes have arrived since
            // the last one, and never while chunkSize is zero or less.
            if (chunkSize <= 0) {
                return;
            }

            // Near the 32-bit wrap of the acknowledged count, counting restarts from the last ack.
            if (bytesReceived >= 0xF0000000L) {
                bytesReceived -= lastAckBytes;
                lastAckBytes = 0;
            }

            if ((bytesReceived - lastAckBytes) < chunkSize) {
                return;
            }

            // The acknowledgement carries the low 32 bits of bytesReceived, high byte first.
            int acknowledgementWindowSize = (int)bytesReceived;
            byte[] chunkHeader = new byte[] {
                    0x02, 0, 0, 0,
                    0, 0, 0x04,
                    0x03, 0, 0, 0, 0
            };
            byte[] array = new byte[] {
                    (byte)(acknowledgementWindowSize >> 24),
                    (byte)(acknowledgementWindowSize >> 16),
                    (byte)(acknowledgementWindowSize >> 8),
                    (byte)acknowledgementWindowSize
            };

            boolean written = false;
            try {
                writeBytes(chunkHeader);
                writeBytes(array);
                written = true;
            } catch (Exception e) {
                Log.e("RtmpConnection", Log.getStackTraceString(e));
            }
            if (!written) {
                disconnect();
                return;
            }
            // Recorded only after both writes succeed.
            lastAckBytes = bytesReceived;

        } catch (Exception e) {
            Log.e("RtmpConnection", Log.getStackTraceString(e));
            disconnect();
        }
    }

    /**
     * Writes the window size as four bytes, high byte first, after a fixed 12-byte header; a write
     * failure disconnects.
     */
    public void sendWindowAck(final int windowSize) {
        byte[] chunkHeader = new byte[] {
                0x02, (byte)0x00, 0, 0,
                0, 0, 0x04,
                0x01, 0, 0, 0, 0
        };
        byte[] array = new byte[] {
                (byte)(windowSize>>24),
                (byte)(windowSize>>16),
                (byte)(windowSize>>8),
                (byte)windowSize
        };
        try {
            writeBytes(chunkHeader);
            writeBytes(array);
        } catch (Exception e) {
            Log.e("RtmpConnection", Log.getStackTraceString(e));
            disconnect();
        }
    }

    /**
     * Writes connect with transaction id 1.0, which onResult expects for connect. The command
     * object holds app, a tcUrl built from host, port and appName, and fixed capability numbers.
     */
    public void sendConnect() {
        try {
            ByteBuffer payload = ByteBuffer.allocate(3072);

            MediaUtils.writeStringWithType(payload, "connect");
            payload.put((byte)0); // number
            payload.putDouble(1.0);
            payload.put((byte)0x03);

            MediaUtils.writeKeyName(payload, "app");
            MediaUtils.writeStringWithType(payload, appName);

            MediaUtils.writeKeyName(payload, "tcUrl");
            MediaUtils.writeStringWithType(payload, "rtmp://" + host + ":" + port + "/" + appName);

            MediaUtils.writeKeyName(payload, "flashVer");
            MediaUtils.writeStringWithType(payload, "FMLE/3.0 (compatible; SLDPLib/1.0.9)");

            MediaUtils.writeKeyName(payload, "fpad");
            payload.put((byte)1);

            payload.put((byte)0);
            MediaUtils.writeKeyName(payload, "capabilities");
            payload.put((byte)0x00);
            payload.putDouble(15.0);

            MediaUtils.writeKeyName(payload, "audioCodecs");
            payload.put((byte)0x00);
            payload.putDouble(1028.0);

            MediaUtils.writeKeyName(payload, "videoCodecs");
            payload.put((byte)0x00);
            payload.putDouble(128.0);

            MediaUtils.writeKeyName(payload, "videoFunction");
            payload.put((byte)0x00);
            payload.putDouble(1.0);

            // Two zero bytes (an empty key) followed by 0x09 close the object opened by the 0x03
            // above.
            payload.put((byte)0);
            payload.put((byte)0);
            payload.put((byte)0x09); // endobject

            // The length is kept to 16 bits and written as the header's two length bytes, high
            // byte first.
            int length = payload.position() & 0xffff;
            byte[] array = new byte[] {
                    0x03, 0, 0, 0,
                    0, (byte)((length >> 8) & 0xff), (byte)(length & 0xff),
                    (byte)0x14, 0x00, 0x00, 0x00, 0x00
            };
            writeBytes(array);
            writeBytes(payload.array(), 0, payload.position());
        } catch (Exception e) {
            Log.e("RtmpConnection", Log.getStackTraceString(e));
            disconnect();
        }
    }
}
