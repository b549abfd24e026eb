/*
 * Reassembles one RTMP chunk stream from incoming bytes and acts on each completed message.
 * parseChunk is called repeatedly on a shared input buffer. Each call decodes a chunk header,
 * inherits header fields from earlier chunks, copies at most one chunk's payload into
 * payloadBuffer, and dispatches the message once messageLength bytes have gathered. Control
 * messages on chunk stream 2 adjust the connection's chunk sizes or answer pings. Commands go
 * through handleCommand, which matches replies to pending calls on the RtmpConnection, and
 * metadata, audio and video go to the PlayStream found by message stream id.
 */
package app.player;

import android.os.Handler;
import android.util.Log;

import app.media.util.MediaUtils;

import app.state.ConnectionStates;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds the state of one chunk stream id. Its fields persist between parseChunk
 * calls because type 1, 2 and 3 headers only carry what changed since the previous chunk, and a
 * message's payload may arrive across many calls.
 */
public class RtmpChunkStream {
    /*
    * process fields
    * */
    public ByteBuffer payloadBuffer = null;   // temporary buffer for chunk payloads
    /**
     * Until a type 0 header has been read, parseChunk returns 2 for any other header type, since
     * there are no earlier length, type or timestamp values to inherit.
     */
    public boolean headerSeen = false;      //  a full (type 0) chunk header has been read
    /**
     * While false, parseChunk skips header parsing and resumes copying the current chunk's payload
     * at the buffer's position.
     */
    public boolean messageComplete = true;  //  the next read starts with a chunk header
    /**
     * Payload bytes of the current chunk copied so far; reset to 0 after each parsed header and
     * compared with chunkLength to detect the end of a chunk.
     */
    public int chunkReceived;
    /**
     * Payload size of the current chunk: the rest of the message capped at session.outChunkSize,
     * computed after each header.
     */
    public int chunkLength;

    /*
    * create fields
    * */
    public int chunkStreamId = 0;

    /*
    * control structure fields
    * */
    public RtmpConnection session = null;
    /**
     * True when the last chunk ended a message; parseChunk flips it so that readState can mark the
     * first and last chunk of a multi-chunk message.
     */
    public boolean wasComplete = true;
    // chunk payload fields
    public int timestamp;
    /**
     * Type 3 headers carry no delta and reuse this stored value.
     */
    public int timestampDelta;             // unsigned, 3 low
    public int messageLength;              // unsigned, 3
    public byte messageType;               // unsigned, 1
    /**
     * Only type 0 headers change it. It selects the PlayStream for data, audio and video messages,
     * and it must be 0 for control messages on chunk stream 2 to be acted on.
     */
    public int messageStreamId;            // unsigned, 4 LE
    // chunk state up to the next header byte
    public int readState = 0;
    /**
     * Cleared at the start of handleCommand and set when an _error reply's description contains
     * AccessManager.Reject; parseChunk then returns 34 instead of 2 for that message.
     */
    public boolean rejected;

    /**
     * The 1 MiB payload buffer bounds message size: a header announcing a longer message makes
     * parseChunk return 2.
     */
    public RtmpChunkStream(
            RtmpConnection session,
            int cs_id)
    {
        this.payloadBuffer = ByteBuffer.allocate(1*1024*1024);
        this.session = session;
        this.chunkStreamId = cs_id;
    }

    /**
     * Works as a resumable state machine. One call consumes at most one chunk header and whatever
     * payload bytes of that chunk are present, storing its progress in the fields so the next call
     * continues where this one stopped. The buffer's position only moves once a header or payload
     * slice has been taken, so a return of 1 before that leaves the position on the same byte for
     * a retry with more data.
     */
    public int parseChunk(
            // parse current chunk starting at the buffer's position;
            // beware: data in chunks really is BIG_ENDIAN encoded;
            // chunk header fields are updated when necessary;
            // 1 - need readable data bytes; 2 - chunk stream corrupted;
            // 34 - command rejected by the server;
            // 8 on success
            ByteBuffer buffer)
    {
        // Absolute index of the next byte to decode; all reads use absolute get calls, so the
        // buffer's position stays put until a step completes.
        int i = buffer.position();  // chunk header index
        readState = 0;
        // Holds the starting position, so bufferLength + buffer.remaining() - i counts the bytes
        // from i to the limit: position 100, limit 150 and i 112 leave 38 bytes.
        int bufferLength = buffer.position();

        if (messageComplete) {
            byte headerFormat;// format of the chunk message header - 11, 7, 3, 0 bytes
            int headerPayloadLength = 0;
            int chunkHeaderLength;// basic chunk header length

            if (!buffer.hasRemaining()) {
                return 1;
            }
            // The first basic header byte packs the header format into its top 2 bits and the
            // chunk stream id into its low 6 bits; 0x43 gives format 1 and id 3.
            int formatAndCsId = buffer.get(i + 0) & 0xFF;
            headerFormat = (byte) (formatAndCsId >> 6);   // left 2 bits
            int csid = (formatAndCsId & 0x3F); // 6 bits
            // The low 6 bits decide the basic header length: values 0 and 1 mean one or two
            // further id bytes follow.
            switch (csid) {
                case 0: // 64 .. 319
                    // 2 bytes to define cs_id
                    chunkHeaderLength = 2;
                    break;
                case 1: // 64 .. 65599
                    // 3 bytes to define cs_id
                    chunkHeaderLength = 3;
                    break;
                default: // 2 .. 63
                    chunkHeaderLength = 1;
                    break;
            }
            // A stream's first chunk needs a type 0 header, because the other formats inherit
            // fields that were never read.
            if (!headerSeen && headerFormat != 0) {
                return 2;
            }
            // Format 3 keeps headerPayloadLength at 0, so only the basic header must be present
            // before parsing.
            switch (headerFormat) {
                case 0: // type 0 - 11 bytes: timestamp, message length, type id, stream id
                    headerPayloadLength = 11;
                    break;
                case 1: // type 1 - 7 bytes: timestamp delta, message length, type id
                    headerPayloadLength = 7;
                    break;
                case 2:  // type 2 - 3 bytes: timestamp delta
                    headerPayloadLength = 3;
                    break;
            } // default: headerPayloadLength = 0;
            // check for insufficient data in the buffer
            if (chunkHeaderLength + headerPayloadLength > buffer.remaining()) {
                /* need to read more data! - signal it */
                return 1;
            }
            // move along the index past the basic header
            i += chunkHeaderLength;
            //----------  Processing as per header type -----
            switch (headerFormat) {
                // Type 0 layout after the basic header: a 3-byte timestamp, 3-byte length, 1-byte
                // type id and 4-byte stream id. The timestamp also becomes the delta that later
                // type 3 headers reuse.
                case 0x00: // process a full chunk chunkHeader; at least 11 bytes of data are
                           // expected in the buffer
                    timestampDelta = timestamp = MediaUtils.readUInt24(buffer, i);  // len 3
                    messageLength = MediaUtils.readUInt24(buffer, i + 3);           // len 3
                    messageType = buffer.get(i + 6);                                // len 1
                    // len 4, LITTLE_ENDIAN
                    messageStreamId = ((int)buffer.get(i + 10)&0xFF) << 24 |
                            ((int)buffer.get(i + 9)&0xFF) << 16 | ((int)buffer.get(i+8)&0xFF) << 8 |
                            ((int)buffer.get(i + 7)&0xFF);
                    if (!headerSeen) headerSeen = true;
                    i += 11;    // move the read index
                    // A 24-bit value of 0xFFFFFF signals that a 4-byte extended timestamp follows
                    // the 11 header bytes and replaces it.
                    if (timestampDelta == 0xFFFFFF) {     // len 4
                        // need EXTENDED chunkHeader?
                        if (buffer.remaining() + bufferLength - i < 4) return 1;
                        timestampDelta = timestamp = MediaUtils.readInt32(buffer, i);
                        i += 4;
                    }
                    // A type 0 header starts a new message, so any partly gathered payload is
                    // dropped.
                    payloadBuffer.clear();
                    break;
                case 0x01: // process a partial chunk chunkHeader; at least 7 bytes are
                           // expected in the buffer
                    timestampDelta = MediaUtils.readUInt24(buffer, i);              // len 3
                    messageLength = MediaUtils.readUInt24(buffer, i + 3);           // len 3
                    messageType = buffer.get(i + 6);                                // len 1
                    i += 7;
                    if (timestampDelta == 0xFFFFFF) {  // extended
                        if ((buffer.remaining() + bufferLength - i) < 4) return 1;
                        // Type 1 keeps the message stream id but sets length and type anew. It
                        // advances the timestamp by the delta, extended or not; timestamp 1000
                        // with delta 40 becomes 1040.
                        timestamp += (timestampDelta = MediaUtils.readInt32(buffer, i));
                        i += 4;
                    } else {  // unextended
                        timestamp += timestampDelta;
                    }
                    // Type 1 also begins a new message, so the payload gathered so far is
                    // discarded.
                    payloadBuffer.clear();
                    break;
                // Type 2 only changes the delta; length, type and the gathered payload carry over
                // from earlier headers.
                case 0x02: // process a quick-header
                    timestampDelta = MediaUtils.readUInt24(buffer, i);  // len 3
                    i += 3;
                    if (timestampDelta == 0xFFFFFF) {  // extended
                        if (buffer.remaining() + bufferLength - i < 4) return 1;
                        timestampDelta = MediaUtils.readInt32(buffer, i);
                        i += 4;
                    }
                    timestamp += timestampDelta;
                    break;
                case 0x03: // process a minimal header - the previous timestamp delta is reused
                    // Type 3 has no header fields. A stored delta of 0xFFFFFF or more means four
                    // extended-timestamp bytes follow and become the new delta.
                    if (timestampDelta >= 0xFFFFFF) {  // extended
                        if (buffer.remaining() + bufferLength - i < 4) return 1;
                        timestampDelta = MediaUtils.readInt32(buffer, i);
                        i += 4;
                    }
                    // An empty payload buffer means this chunk starts a message, so a chunk that
                    // continues a message leaves the timestamp unchanged.
                    if (payloadBuffer.position() == 0) {
                        // only the first chunk of a message advances the timestamp
                        timestamp += timestampDelta;
                    }
                    break;
            }
            // Checked before any payload copy: a message longer than the 1 MiB buffer could never
            // be assembled.
            if (messageLength > payloadBuffer.capacity()) {
                // message does not fit into the payload buffer
                return 2;
            }
            // need to receive CHUNK BY CHUNK
            chunkLength = Math.min(messageLength - payloadBuffer.position(), session.outChunkSize);
            // Length 300 with outChunkSize 128 gives chunks of 128, 128 and 44. Zero means no
            // bytes of the message remain, as with a zero-length message; the header is consumed
            // and 8 returned without any dispatch.
            if (chunkLength == 0) {
                // nothing to read
                messageComplete = true;
                buffer.position(i);
                return 8;
            }
            // With the header done, the payload read that follows starts a fresh chunk, and header
            // parsing is skipped until this chunk is whole.
            chunkReceived = 0;
            messageComplete = false;
            }
        // read continues at i
        int toRead = Math.min(bufferLength + buffer.remaining() - i, chunkLength - chunkReceived);
        // toRead is the smaller of the bytes left in the buffer and the bytes still owed to this
        // chunk. Zero means the buffer ends right after the header, so the position is moved past
        // the header and 1 asks for more data.
        if (toRead == 0) {
            // need more data to read
            buffer.position(i);
            return 1;
        }
        // slowly filling up  payloadBuffer for this chunk stream
        try {
            // Copies straight from the backing array at absolute index i; any exception from the
            // copy is reported as a corrupted stream.
            payloadBuffer.put(buffer.array(), i, toRead);
        } catch (Exception e) {
            return 2;
        }
        chunkReceived += toRead;
        // The caller's position is set here. Later branches reuse the local name buffer for
        // payloadBuffer, which does not touch the caller's buffer.
        buffer.position(i + toRead); // any access after this need pay attention

        // The chunk is whole. The message is whole only when payloadBuffer holds messageLength
        // bytes; otherwise more chunks follow.
        if (chunkLength == chunkReceived) {
            messageComplete = true;
            int remainingPayloadSize = payloadBuffer.position();
            // processed starts true for a whole message. Branches set it false on malformed or
            // unsupported input, so that the call returns 2 or 34.
            boolean processed = remainingPayloadSize == messageLength;
            // whole message received, parse the data
            if (remainingPayloadSize == messageLength) { // message complete
                // Chunk stream 2 carries protocol control messages; every other id is treated as
                // command, data or media traffic.
                switch (chunkStreamId) {
                    case 2: // protocol control channel
                        // should be messageStreamId == 0
                        if (this.messageStreamId != 0) break;
                        // invoke Protocol Control Message
                        switch (messageType) {
                            // Type 5 must carry exactly 4 bytes. The value read is stored in
                            // session.chunkSize, while type 1 below updates outChunkSize instead.
                            case 5: // window acknowledgement size, set by server
                                if (messageLength != 4) {
                                    processed = false;
                                    break;  // message length error
                                }
                                session.chunkSize = MediaUtils.readInt32(payloadBuffer, 0);
                                break;
                            case 4: // user control message
                                if (this.messageLength != 6) {
                                    break;
                                }
                                // Event type from the first two payload bytes; bytes 00 06 give 6.
                                int eventType = (payloadBuffer.get(0) << 16) + payloadBuffer.get(1);

                                // The answer is a 12-byte type 0 header on chunk stream 2: zero
                                // timestamp, length 6 in byte 6, type id 4 in byte 7 and a zero
                                // message stream id. Event 7 and the 4 bytes after the event type
                                // follow it, and a write failure marks the message unprocessed.
                                if (eventType == 6) {
                                    // answer the ping request with event 7 and the same payload
                                    byte[] buf = new byte[12];
                                    buf[0] = 0x02;  // CSID-2 (0b000010)
                                    buf[6] = 6;     // Message length
                                    buf[7] = 4;     // Message type id
                                    try {
                                        session.writeBytes(buf); // Chunk header
                                        buf = new byte[]{0x00, 0x07}; // Event type 7
                                        session.writeBytes(buf);
                                        session.writeBytes(payloadBuffer.array(), 2, 4);
                                    } catch (Exception e) {
                                        processed = false;
                                    }
                                }
                                break;
                            // The 4-byte value is clamped to 1..0xFFFFFF before it becomes
                            // outChunkSize, which bounds chunkLength for later chunks; 0 becomes 1
                            // and 0x01000000 becomes 0xFFFFFF.
                            case 1: // set chunk size
                                if (messageLength != 4) {
                                    processed = false;
                                    break;  // message length error
                                }
                                int readChunkSize = MediaUtils.readInt32(payloadBuffer, 0);
                                if (readChunkSize > 0xFFFFFF) {
                                    readChunkSize = 0xFFFFFF;
                                }
                                if (readChunkSize < 1) {
                                    readChunkSize = 1;
                                }
                                session.outChunkSize = readChunkSize;
                                break;
                            // Abort is not handled and counts as an unprocessed message.
                            case 2: // abort
                                processed = false;
                                break;
                        }
                        break;
                    default:  // channels for invokes and data
                        // process AMF or  audio/video  packets;
                        // here we handle the readed payload to the appropriate destination
                        switch (messageType) {
                            // Both command types go to handleCommand, which reads from absolute
                            // offset 0 of the buffer it receives.
                            case 20: // AMF0 command
                            case 17: // AMF3 command
                                ByteBuffer payloadReader = payloadBuffer;
                                if (messageType == 17) {
                                    // An AMF3 command needs at least one byte, and a payload that
                                    // fills the whole buffer is refused.
                                    if (payloadReader.position() < 1
                                            || payloadReader.position() >= payloadReader.limit()) {
                                        Log.e("RtmpChunkStream", "failed to parse AMF3 command");
                                        processed = false;
                                        break;
                                    }
                                    // Skip 1 extra byte for AMF3 command
                                    payloadReader = ByteBuffer.allocate(payloadBuffer.capacity());
                                    // The first payload byte is dropped by copying the rest into a
                                    // new buffer, so the AMF0 command name lands at offset 0.
                                    payloadReader.put(payloadBuffer.array(), 1, payloadBuffer.position() - 1);
                                }
                                processed = this.handleCommand(payloadReader);
                                break;
                            case 18: // AMF0 data message
                                payloadReader = payloadBuffer;
                                // Data messages without a known stream are logged and still
                                // counted as processed.
                                PlayStream stream = session.findStream(messageStreamId);
                                if (stream == null) {
                                    Log.e("RtmpChunkStream", "unknown message stream id for DataMessageAMF0, msg_id=" + messageStreamId);
                                    break;
                                }
                                try {
                                    Integer depth = 0;
                                    int codecType = 0, off = 0;
                                    String result1 = MediaUtils.readStringValueStrict(payloadReader,
                                            off);
                                    // AMF0 strings take a marker byte and a 2-byte length before
                                    // the text, hence 3 plus the length: "onMetaData" moves off by
                                    // 13.
                                    off += 3;
                                    off += result1.length();
                                    // A @setDataFrame wrapper puts the real handler name second,
                                    // so the next string is read after it.
                                    if (result1.equalsIgnoreCase("@setDataFrame")) {
                                        result1 = MediaUtils.readStringValueStrict(payloadReader,
                                                off);
                                        off += 3 + result1.length();
                                    }
                                    // Only onMetaData is parsed; other data messages pass through
                                    // without effect.
                                    if (result1.equalsIgnoreCase("onMetaData")) {
                                        JSONObject metaData = new JSONObject();
                                        int valueType = MediaUtils.readUnsignedByteStrict(
                                                payloadReader, off);
                                        // The property list starts after the marker. An ECMA array
                                        // also has a 4-byte count to skip (5 bytes in all), an
                                        // object only the marker (1 byte); any other value ends
                                        // processing.
                                        if (valueType == 8) {         // ECMA array
                                            off += 5;
                                        } else if (valueType == 3) {  // object
                                            off += 1;
                                        } else {
                                            break;
                                        }
                                        String key;
                                        int w = -1, h = -1;
                                        boolean keyframe = false;
                                        // Each property is a name with a 2-byte length followed by
                                        // a typed value. readFieldNameStrict returning null ends
                                        // the list, and every branch must advance off past the
                                        // value.
                                        for (; ; ) {
                                            key = MediaUtils.readFieldNameStrict(payloadReader, off);
                                            if (key == null) break;
                                            off += 2 + key.length();
                                            // Every value is copied into metaData first,
                                            // independently of the special handling below.
                                            PlayStream.putMetaValue(metaData,
                                                    key, payloadReader, off);
                                            if (key.equalsIgnoreCase("width")) {
                                                // Numbers take a marker byte and an 8-byte double,
                                                // hence 9 bytes.
                                                w = (int) MediaUtils.readNumberStrict(payloadReader, off);
                                                off += 9;
                                                if (stream.connection.primaryStream != null) {
                                                    stream.connection.primaryStream.window
                                                            .width = w;
                                                }
                                                continue;
                                            }
                                            if (key.equalsIgnoreCase("height")) {
                                                h = (int) MediaUtils.readNumberStrict(payloadReader, off);
                                                off += 9;
                                                if (stream.connection.primaryStream != null) {
                                                    stream.connection.primaryStream.window
                                                            .height = h;
                                                }
                                                continue;
                                            }
                                            if (key.equalsIgnoreCase("videocodecid")) {
                                                // The value's marker byte decides how far to skip: 0
                                                // is a number (9 bytes), 2 a string (3 plus length),
                                                // and anything else goes to skipFieldStrict.
                                                codecType = MediaUtils.readUnsignedByteStrict(payloadReader, off);
                                                if (0 == codecType) {
                                                    MediaUtils.readNumberStrict(payloadReader, off);
                                                    off += 9;
                                                } else if (2 == codecType) {
                                                    String str = MediaUtils.readStringValueStrict(payloadReader, off);
                                                    off += 3 + str.length();
                                                } else {
                                                    off += MediaUtils.skipFieldStrict(payloadReader, off, 0, depth);
                                                }
                                                // Without a primary stream, the size read so far is
                                                // applied, which is -1 for a width or height listed
                                                // later. Playback is then requested after the loop.
                                                if (stream.connection.primaryStream == null) {
                                                    stream.setVideoSize(w, h);
                                                    keyframe = true;
                                                }
                                                continue;
                                            }
                                            if (key.equalsIgnoreCase("audiocodecid")) {
                                                codecType = MediaUtils.readUnsignedByteStrict(payloadReader, off);
                                                if ((0 == codecType)) {
                                                    MediaUtils.readNumberStrict(payloadReader, off);
                                                    off += 9;
                                                } else if (2 == codecType) {
                                                    String str = MediaUtils.readStringValueStrict(payloadReader, off);
                                                    off += 3 + str.length();
                                                } else {
                                                    off += MediaUtils.skipFieldStrict(payloadReader, off, 0, depth);
                                                }
                                                // Audio tracks are set up only when the connection
                                                // has no secondary stream yet.
                                                if (stream.connection.secondaryStream == null) {
                                                    stream.initTracks();
                                                    keyframe = true;
                                                }
                                                continue;
                                            }
                                            off += MediaUtils.skipFieldStrict(payloadReader, off, 0, depth);
                                        }
                                        // Playback starts as soon as the metadata has set up a
                                        // track.
                                        if (keyframe) {
                                            stream.connection.startPlayback(); // rightaway
                                        }
                                        // hand the metadata to the view's thread
                                        ConnectionManager dispatcher = ConnectionManager.INSTANCE;
                                        // The listener registered under the connection's id gets
                                        // the metadata posted to its handler's thread; with no
                                        // listener or no handler the metadata is dropped.
                                        int playerId = stream.connection.connectionId;
                                        HandlerRegistry.Listener target = dispatcher.callbacks.get(playerId);
                                        if (target != null) {
                                            Handler handler = target.getHandler();
                                            if (handler != null) {
                                                handler.post(new JsonDeliveryTask(dispatcher, target, playerId, metaData));
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // A malformed metadata payload is abandoned but still counts
                                    // as processed.
                                    break;
                                }
                                break;
                            case 8: // audio message
                                // From here the local name buffer refers to the assembled message,
                                // and payloadBuffer.position() is its length.
                                buffer = payloadBuffer;
                                processed = true;
                                stream = this.session.findStream(messageStreamId);
                                if (stream == null) {
                                    Log.e("RtmpChunkStream", "unknown message stream id for audio message, msg_id="+ messageStreamId);
                                    break;
                                }
                                String err = "";
                                // The do-while(false) lets each check break out with err set; a
                                // non-empty err is logged and marks the message unprocessed.
                                do {
                                    if (buffer.position() < 1) {
                                        err = String.format("[AM] wrong message size %d",
                                                buffer.position());
                                        break;
                                    }
                                    // The first byte's high nibble is the sound format; only
                                    // formats 2 and 10 (AAC) are accepted.
                                    int audioFrameType = (buffer.get(0) & 0xf0) >> 4;
                                    if (audioFrameType != 2 && audioFrameType != 10) {
                                        err = String.format("[AM] format not supported %d",
                                                audioFrameType);
                                        break;
                                    }
                                    // save track's audio codec flag
                                    if (stream.audioCodec == -1) {
                                        // first message?
                                        if (stream.connection.secondaryStream == null) {
                                            // The first audio message on a connection without a
                                            // secondary stream sets up the tracks and starts
                                            // playback. The format seen then stays fixed for the
                                            // stream.
                                            stream.initTracks();
                                            stream.connection.startPlayback();
                                        }
                                        stream.audioCodec = audioFrameType;
                                    }
                                    // A format differing from the first one seen is refused.
                                    if (audioFrameType != stream.audioCodec) {
                                        err = String.format("[AM] sound format changed %d->%d",
                                                stream.audioCodec, audioFrameType);
                                        break;
                                    }
                                    int msgOffset = 1;
                                    int aacPacketType = -1;
                                    if (audioFrameType == 10) {  // AAC
                                        if (buffer.position() < 2) {
                                            err = String.format("[AM] wrong message size %d",
                                                    buffer.position());
                                            break;
                                        }
                                        // Byte 1 of an AAC message is the packet type. 0 carries
                                        // the decoder configuration, and other values carry
                                        // frames, which are refused until a configuration has
                                        // arrived.
                                        aacPacketType = buffer.get(1);
                                        if (!stream.aacHeaderSeen && aacPacketType != 0) {
                                            err = "[AM] aac data MUST follow aac sequence header";
                                            break; // aac frames must follow the configuration
                                        }
                                        if (aacPacketType == 0) {  //   aac sequence start
                                            stream.aacHeaderSeen = true;
                                            if (buffer.position() < 4) {
                                                err = String.format("[AM] wrong message size %d",
                                                        buffer.position());
                                                break;
                                            }
                                            // The configuration is everything after the 2-byte
                                            // header and must be at least 2 bytes long.
                                            byte[]aacConfig = new byte[buffer.position() - 2];
                                            for (int ii= 2, o=0; ii < buffer.position(); ++ii)
                                                aacConfig[o++] = buffer.get(ii);
                                            // Configuration messages produce no frame.
                                            stream.connection.secondaryStream.codecData = aacConfig;
                                            break;
                                        }
                                        msgOffset++; // AAC packets have a 2-byte header
                                    }

                                    // The frame is the payload past the header: a 10-byte AAC
                                    // message (2-byte header) yields an 8-byte frame, and a
                                    // 10-byte format 2 message yields a 9-byte frame.
                                    byte [] audioFrame = new byte[buffer.position() - msgOffset];
                                    for (int ii = msgOffset, o = 0; ii < buffer.position(); ++ii, ++o) {
                                        audioFrame[o] = buffer.get(ii);
                                    }
                                    // Each frame is tagged with the chunk-level timestamp of its
                                    // message.
                                    if (audioFrameType == 2) {
                                        stream.connection.secondaryStream.addMpegFrame(timestamp, audioFrame);
                                    }
                                    else if (audioFrameType == 10) {
                                        stream.connection.secondaryStream.addAudioFrame(timestamp, audioFrame);
                                    }
                                } while (false);
                                if (err.length() > 0) {
                                    processed = false;
                                    Log.e("RtmpMessageStream", err);
                                }
                                break;
                            case 9: // video message
                                buffer = payloadBuffer;
                                processed = true;
                                stream = this.session.findStream(messageStreamId);
                                if (stream == null) {
                                    Log.e("RtmpChunkStream", "unknown message stream id for video message, msg_id=" + messageStreamId);
                                    break;
                                }
                                err = "";
                                do {
                                    if (!(buffer.position() >= 1)) {
                                        err = String.format("[VM] wrong message size %d", buffer.position());
                                        break;
                                    }
                                    // The first byte holds the frame type in its high nibble and
                                    // the codec id in its low nibble; only codec 7 is accepted.
                                    int videoFrameType = (buffer.get(0) & 0xf0) >> 4;
                                    int videoCodec = buffer.get(0) & 0x0f;
                                    if (videoCodec != 7) {
                                        err = String.format("[VM] wrong codec %d", videoCodec);
                                        break;
                                    }
                                    if (stream.videoCodec == -1) {
                                        stream.videoCodec = videoCodec;
                                    }
                                    if (videoCodec != stream.videoCodec) { // should be only AVC
                                        err = String.format("[VM] video codec changed %d->%d",
                                                stream.videoCodec, videoCodec);
                                        break;
                                    }
                                    // Frame type 5 messages are skipped without error.
                                    if (videoFrameType == 5) {
                                        break;
                                    }
                                    if (buffer.position() < 2) {
                                        err = String.format("[VM] wrong message size %d",
                                                buffer.position());
                                        break;
                                    }
                                    if (stream.videoCodec != 7) { // expect AVC (7)
                                        err = String.format("unsupported video format %d", stream.videoCodec);
                                        break;
                                    }
                                    // Byte 1 is the AVC packet type: 0 is configuration and 1 is
                                    // frame data, while 2 is accepted but produces nothing.
                                    byte avcPacketType = buffer.get(1);
                                    if ((avcPacketType != 0) && (avcPacketType != 1) && (avcPacketType != 2)) {
                                        err = String.format("[VM] avc packet type not supported %d", avcPacketType);
                                        break;
                                    }
                                    int compositeTimeOffset = 0;
                                    // All AVC messages need the 5-byte header: tag byte, packet
                                    // type and a 3-byte composition offset.
                                    if (buffer.position() < 5) {
                                        err = String.format("[VM] wrong message size %d", buffer.position());
                                        break;
                                    }
                                    // The composition offset is 24-bit unsigned big-endian: bytes
                                    // 00 00 28 give 40.
                                    compositeTimeOffset = (((int) buffer.get(2)) & 0xFF) << 16;
                                    compositeTimeOffset += (((int) buffer.get(3)) & 0xFF) << 8;
                                    compositeTimeOffset += (((int) buffer.get(4)) & 0xFF);
                                    // Frames before the first configuration are dropped with a
                                    // log, yet still count as processed.
                                    if (!stream.avcHeaderSeen && avcPacketType != 0) {
                                        Log.e("RtmpMessageStream", "[VM] we need to have AVC SEQUENCE HEADER first");
                                        break;
                                    }
                                    if (avcPacketType == 0) { // AVC SEQUENCE HEADER
                                        stream.avcHeaderSeen = true;
                                        // copy decoder configuration
                                        byte[] pps_pack = new byte[buffer.position() - 5];
                                        for (int ii = 5, o = 0; ii < buffer.position(); ++ii, ++o)
                                            pps_pack[o] = buffer.get(ii); // config
                                        // Without a primary stream, the size decoded from the
                                        // configuration is applied and playback starts; nothing
                                        // happens here if decoding returns null.
                                        if (stream.connection.primaryStream == null) {
                                            CodecConfig p = CodecConfig.parseSequenceHeader("video/avc",
                                                    pps_pack);
                                            if (p != null) {
                                                stream.setVideoSize(p.width, p.height);
                                                stream.connection.startPlayback();
                                            }
                                        }
                                        // The configuration bytes after offset 5 are stored only
                                        // when the connection has a primary stream at this point.
                                        if (stream.connection.primaryStream != null) {
                                            stream.connection.primaryStream.codecData = pps_pack;
                                        }
                                        break;
                                    }
                                    if (avcPacketType == 1) {
                                        // skip the 5-byte header and add the rest as a frame
                                        byte[] dataFrame = new byte[buffer.position() - 5];
                                        for (int ii = 5, o = 0; ii < buffer.position(); ++ii, ++o)
                                            dataFrame[o] = buffer.get(ii);
                                        // The frame is flagged as a keyframe when the frame type
                                        // is 1.
                                        stream.connection.primaryStream.addAvcFrame(timestamp,
                                                compositeTimeOffset, dataFrame, videoFrameType == 1);
                                    }
                                } while (false);
                                if (err.length() > 0) {
                                    Log.e("RtmpMessageStream", err);
                                    processed = false;
                                }
                                break;
                            // Type 22 is refused as unprocessed.
                            case 22:
                                processed = false;
                                break;
                            // Other types are ignored and count as processed.
                            default:
                                break;
                        }
                        break;
                }
                // Cleared after every whole message, so the next chunk starts at position 0 and a
                // type 3 header there advances the timestamp.
                payloadBuffer.clear();
                if (!processed) {
                    // A rejection reported by handleCommand returns 34; other failures return 2.
                    return rejected ? 34 : 2;
                }
                // readState is -1 only when this whole message closes a run of partial chunks.
                if(wasComplete) {
                    return 8;
                } else {
                    readState = -1; // message finished after partial chunks
                    wasComplete = true;
                    return 8;
                }
            } else {
                // The message is still incomplete; only the first such chunk after a finished
                // message sets readState to 1.
                if(wasComplete) {
                    readState = 1;  // message continues in later chunks
                    wasComplete = false;
                    return 8;
                } else {
                    return 8;  // already reading
                }
            }
        }
        // Part of the chunk is still missing, so messageComplete stays false and the next call
        // resumes the payload copy.
        return 1; // chunkLength != chunkReceived
    }
    /**
     * Handles an AMF command message (_result, onStatus or _error) from the server.
     * @param buffer the message payload
     * @return false when the command could not be processed or reports an error
     */
    public boolean handleCommand(
            ByteBuffer buffer)
    {
        // values are read at absolute offsets from the start of the buffer
        int off;
        // Transaction id from the reply, used to look up the pending call on the session.
        double callId = 0;
        Integer depth = 0;

        // Cleared for each command, so a rejection from an earlier reply does not carry over to
        // this one.
        rejected = false;

        String cmd;

        try {
            // Any failure to read the command name makes the message unprocessed.
            cmd = MediaUtils.readStringValueStrict(buffer, 0);
        } catch (Exception e) {
            return false;
        }

        // Offsets follow AMF0 encoding of 3 bytes plus the name: "_result" puts the transaction id
        // at 10, and its 9-byte number moves off to 19.
        off = 3 + cmd.length();

        switch (cmd) {
            case "_result":
                try {
                    callId = MediaUtils.readNumberStrict(buffer, off);
                } catch (Exception e) {
                    Log.e("RtmpChunkStream", "failed to process transaction id for _result command");
                    return false;
                }
                off += 9;
                // The session's state for this transaction id decides what the reply means. Step 0
                // is an unknown id, 1 a plain success forwarded with the message stream id, and 2
                // a reply carrying a new stream id.
                switch (ConnectionStates.currentStep(session.getCommandState(callId))) {
                    case 0:
                        Log.e("RtmpChunkStream", "unknown command _result response");
                        return false;
                    case 1:
                        // success from server; so we reply to that
                        session.onResult(callId, this.messageStreamId);
                        return true;
                    case 2:
                        // stream creation with the allocated stream id;
                        try {
                            // The reply arguments are a null command object followed directly by
                            // the stream id number.
                            MediaUtils.checkNullValueStrict(buffer, off);
                            double streamId = MediaUtils.readNumberStrict(buffer, off + 1);
                            int id = (int) streamId;
                            PlayStream stream;
                            // An id of 0 is replaced by one past the highest id seen, and an id
                            // already in use creates no stream. A new id raises lastStreamId when
                            // larger, so ids 1 then 5 leave it at 5.
                            if (id == 0) {
                                // no id given: allocate the next one
                                id = session.lastStreamId + 1;
                                session.lastStreamId = id;
                                stream = new PlayStream(session, id);
                                session.streams.put(id, stream);
                            } else if (session.streams.get(id) != null) {
                                stream = null;
                            } else {
                                if (session.lastStreamId < id) {
                                    session.lastStreamId = id;
                                }
                                stream = new PlayStream(session, id);
                                session.streams.put(id, stream);
                            }
                            if (stream == null) {
                                Log.e("RtmpChunkStream", "failed to create stream id for createStream command " + streamId);
                            } else {
                                session.onResult(callId, streamId);
                            }
                        } catch (Exception ignored) {
                        }
                        // Failures while reading the stream id are swallowed, and the reply still
                        // counts as handled.
                        return true;
                    default:
                        return true;
                }
            case "onStatus":
                try {
                    // The transaction id is read only to step past it.
                    MediaUtils.readNumberStrict(buffer, off);
                } catch (Exception e) {
                    Log.e("RtmpChunkStream", "failed to process transaction id for _result command");
                    return false;
                }
                off += 9;
                try {
                    MediaUtils.checkNullValueStrict(buffer, off);
                    off += 1;
                    // The arguments are a null followed by an info object, whose string properties
                    // are copied into session.json.
                    MediaUtils.checkObjectStart(buffer, off);
                    off += 1;
                    // process key-value pairs
                    String key;
                    boolean error = false;
                    while (true) {
                        key = MediaUtils.readFieldNameStrict(buffer, off);
                        if (key == null) break; // no more
                        off += 2 + key.length();
                        if (MediaUtils.readUnsignedByteStrict(buffer, off) == 0x02) {
                            String str = MediaUtils.readStringValueStrict(buffer, off);
                            off += 3 + str.length();
                            // A level of error fails the command, but only after the whole object
                            // is read.
                            if (key.equals("level") && str.equals("error")) {
                                Log.e("RtmpChunkStream", "onStatus level:error received");
                                error = true;
                            }
                            try {
                                session.json.put(key, str);
                            } catch (JSONException e) { /* no key duplication here*/ }
                        } else {
                            off += MediaUtils.skipFieldStrict(buffer, off, 0, depth);
                        }
                    }
                    if (error) {
                        return false;
                    }
                } catch (Exception e) {
                    Log.e("RtmpChunkStream", Log.getStackTraceString(e));
                    return false;
                }
                // session.json is reset only after a status without error; on failure it keeps the
                // collected properties.
                session.json = new JSONObject();
                // State 4 for transaction -1 marks a call awaiting onStatus; it is completed with
                // this message's stream id.
                if (session.getCommandState(-1) == 4) {
                    session.onResult(-1, this.messageStreamId);
                }
                break;
            case "_error":
                Log.e("RtmpChunkStream", "_error response received");
                try {
                    callId = MediaUtils.readNumberStrict(buffer, off);
                } catch (Exception e) {
                    Log.e("RtmpChunkStream", Log.getStackTraceString(e));
                    return false;
                }
                off += 9;
                // Only errors answering a call in state 2 are examined; others fail straight away.
                if (session.getCommandState(callId) != 2) {
                    return false;
                }
                try {
                    MediaUtils.checkNullValueStrict(buffer, off);  // error commands have other arg(s);
                    off += 1;
                    MediaUtils.checkObjectStart(buffer, off);
                    off += 1;
                    // process key-value pairs
                    String key;
                    while (true) {
                        key = MediaUtils.readFieldNameStrict(buffer, off);
                        if (key == null) break; // no more
                        off += 2 + key.length();
                        if (MediaUtils.readUnsignedByteStrict(buffer, off) == 0x02) {
                            String str = MediaUtils.readStringValueStrict(buffer, off);
                            off += 3 + str.length();
                            // An AccessManager.Reject description sets rejected, which turns
                            // parseChunk's result into 34.
                            if (key.equals("description") && str.contains("AccessManager.Reject")) {
                                Log.e("RtmpChunkStream", str);
                                rejected = true;
                            }
                            try {
                                session.json.put(key, str);
                            } catch (JSONException e) { /* no key duplication here*/ }
                        } else {
                            off += MediaUtils.skipFieldStrict(buffer, off, 0, depth);
                        }
                    }
                } catch (Exception e) {
                    Log.e("RtmpChunkStream", Log.getStackTraceString(e));
                    return false;
                }
                // An _error reply always fails the message, even when fully parsed.
                return false;
            default:
                break;
        }

        // Unknown command names are ignored and count as handled.
        return true;
    }
}
