/*
 * Plays an Icecast audio stream. handshake sends an HTTP GET for the mount path, adding Basic
 * credentials when both are given, and processInput then runs a state machine. In state 2 it
 * parses the HTTP response header, chooses MP3 or AAC from the content type and creates a single
 * audio track. In state 3 it removes the interleaved metadata blocks, collects the audio in
 * dataBuffer and cuts complete frames out of it, with millisecond timestamps worked out from frame
 * counts. disconnect moves to state 4 only once and reports the current status to
 * ConnectionManager.
 */
package app.player;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONException;

/*
 * Connection type to play icecast stream
 */

public class IcecastConnection extends Connection {
    // connection state: 1 = ready, 2 = request sent, 3 = playing, 4 = closed

    public int state = 1;
    /**
     * Error that disconnect reports; it stays CONN_FAIL unless a non-200 response sets
     * HANDSHAKE_FAIL.
     */
    public HandlerRegistry.ErrorCode status = HandlerRegistry.ErrorCode.CONN_FAIL;
    public HttpResponse response = new HttpResponse();
    // buffer for stream data
    public ByteBuffer dataBuffer = ByteBuffer.allocate(1024 * 1024);
    // 1 = mp3, 2 = aac, 4 = unsupported
    public int audioFormat = 4;

    /**
     * The only track this connection exposes; it is created on the first accepted response and
     * reused after that.
     */
    public Track currentStream;

    // Server authentication
    public String mountPath;
    public String username;
    public String password;

    // temporal data for audio header parsing
    public boolean headerParsed;
    /**
     * Number of frames cut so far, not samples; it is multiplied by samplesPerFrame to give
     * timestamps.
     */
    public long sampleCount;
    /**
     * Audio bytes still expected before the next metadata length byte; reset to
     * response.bodyOffset after each metadata block.
     */
    public int  pendingBytes;
    /**
     * Taken from the first accepted frame only and then used for every later timestamp.
     */
    public int  samplesPerFrame;

    /**
     * Mount path and credentials are taken from the label, mimeType and description of the given
     * params.
     */
    public IcecastConnection(TrackInfo params) throws IOException {
        super(params);

        mountPath = params.label;
        username = params.mimeType;
        password = params.description;
    }

    @Override
    public synchronized void disconnect() {
        // Repeated calls do nothing, so DISCONNECTED is sent once; synchronized stops two threads
        // from both passing this check.
        if (state == 4)
            return;
        state = 4;

        super.disconnect();

        ConnectionManager dispatcher = ConnectionManager.INSTANCE;
        // json carries statusCode and statusText when the response was rejected.
        dispatcher.notifyStateChanged(connectionId, HandlerRegistry.ConnectionState.DISCONNECTED, status, json);
    }

    @Override
    public Collection<Track> getStreams() {
        // Returns null, not an empty list, until a response header has been accepted and the track
        // created.
        if (currentStream != null) {
            ArrayList<Track>  streams = new ArrayList<>();
            streams.add(currentStream);
            return streams;
        }
        return null;
    }

    @Override
    public Track getTrack(int streamId) {
        String.format("getStreamByStreamId %d %d", connectionId, streamId);
        // Only slot 0 is ever assigned, so any other streamId yields null.
        if (currentStream != null && currentStream.slotId == streamId) {
            return currentStream;
        }
        return null;
    }

    @Override
    public void processInput(ByteBuffer buffer) {
        // States other than 2 and 3 throw away the whole input by moving position to limit.
        switch (state) {
            case 2: {
                // parse response header.
                int pos = this.response.parse(buffer.array(), buffer.limit());
                // A negative return means the parse failed; the connection closes with status
                // still CONN_FAIL.
                if (pos < 0) {
                    Log.e("IcecastConnection", "failed to parse play response");
                    disconnect();
                    return;
                }

                // Returning here leaves buffer's position untouched.
                if (!this.response.complete) {
                    // Response not completed, try to parse again on next receive event
                    return;
                }

                // HTTP responses other than 200 are considered fail.
                if (this.response.statusCode != 200) {
                    status = HandlerRegistry.ErrorCode.HANDSHAKE_FAIL;
                    // A JSONException only leaves the fields out of json; the disconnect still
                    // goes ahead.
                    try {
                        json.put("statusCode", this.response.statusCode);
                        json.put("statusText", this.response.statusText);
                    } catch (JSONException err) { }
                    disconnect();
                    return;
                }

                // consume buffer until body offset
                pendingBytes = this.response.bodyOffset;
                // Skips past the header bytes up to where parse stopped.
                buffer.position(pos);

                // Matching ignores case; any other type leaves audioFormat at 4, so state 3 drops
                // all the audio.
                if (this.response.contentType.equalsIgnoreCase("audio/mpeg")) {
                    audioFormat = 1;
                } else if (this.response.contentType.equalsIgnoreCase("audio/aac") ||
                        this.response.contentType.equalsIgnoreCase("audio/aacp")) {
                    audioFormat = 2;
                }

                // timescale 1000 fits the millisecond timestamps computed in state 3.
                if (currentStream == null) {
                    currentStream = Track.createAudioTrack();
                    currentStream.channelId = connectionId;
                    currentStream.slotId = 0;
                    currentStream.timescale = 1000;
                    currentStream.state = Track.PlayState.PLAY;
                    currentStream.label = mountPath;
                }

                startPlayback();
                // Any body bytes after pos in this buffer are not handled in this call, because
                // the case breaks here.
                state = 3;
                break;
            }

            case 3: {
                // A bodyOffset of zero means no metadata is interleaved, so all input goes
                // straight to dataBuffer.
                if (this.response.bodyOffset > 0) {
                    // audio data is interleaved with metadata blocks; split them apart
                    while (true) {
                        int limit = buffer.limit();
                        int remaining = pendingBytes;
                        // Reads start at array index 0, not at position, so the unread bytes must
                        // begin at index 0. Example: with pendingBytes 16000 and a 4000-byte
                        // buffer, all 4000 bytes go to dataBuffer and pendingBytes becomes 12000.
                        if (limit <= remaining) {
                            pendingBytes = remaining - buffer.limit();
                            dataBuffer.put(buffer.array(), 0, buffer.limit());
                            buffer.position(buffer.limit());
                            break;
                        }
                        // metadata length byte counts 16-byte blocks
                        int metadataLength = (buffer.get(remaining) & 0xff) * 16;
                        // The length byte sits at index pendingBytes, so a value of 2 means 32
                        // metadata bytes. If the whole block is not yet in the buffer, stop and
                        // leave pendingBytes and position as they are.
                        if (buffer.limit() < pendingBytes + 1 + metadataLength) {
                            break;
                        }
                        // The audio before the length byte is kept, and position then moves past
                        // the length byte so get reads the metadata.
                        dataBuffer.put(buffer.array(), 0, pendingBytes);
                        buffer.position(pendingBytes + 1);
                        if (metadataLength > 0) {
                            byte[] metadata = new byte[metadataLength];
                            buffer.get(metadata);
                            ConnectionManager dispatcher = ConnectionManager.INSTANCE;
                            int id = connectionId;
                            HandlerRegistry.Listener listener = dispatcher.callbacks.get(id);
                            if (listener != null) {
                                Handler handler = listener.getHandler();
                                if (handler != null) {
                                    // Metadata goes to the listener's own Handler as a
                                    // DataDeliveryTask; it is dropped when no listener or handler
                                    // is registered.
                                    handler.post(new DataDeliveryTask(dispatcher, listener, id, metadata));
                                }
                            }
                            buffer.position(pendingBytes + 1 + metadataLength);
                        }
                        // After every block, the next run of audio is bodyOffset bytes long again.
                        pendingBytes = this.response.bodyOffset;
                        // compact moves the unread bytes to index 0 and flip makes them the
                        // readable range, which keeps reads from index 0 correct. Example: limit
                        // 100 and position 40 leave 60 bytes at indices 0 to 59, with limit 60.
                        buffer.compact();
                        buffer.flip();
                    }
                } else {
                    dataBuffer.put(buffer.array(), 0, buffer.limit());
                    buffer.position(buffer.limit());
                }
                // Switches dataBuffer to reading; it holds bytes left over from earlier calls
                // followed by the new audio.
                dataBuffer.flip();

                switch (audioFormat) {
                    case 1: {
                        int offset = 0;
                        // Bytes offset through offset+4 must be readable before a header is
                        // examined.
                        while (offset + 4 < dataBuffer.limit()) {
                            // MP3 frame sync: 11 set bits
                            if ((peekUnsignedByte(offset, 0) & 0xff) == 255 && (peekUnsignedByte(offset, 1) & 0xe0) == 224) {
                                // Version codes 0, 2 and 3 are MPEG 2.5, MPEG 2 and MPEG 1; code 1
                                // is reserved and rejected below.
                                int version = (peekUnsignedByte(offset, 1) & 0x18) >> 3;
                                // Maps layer bits 3, 2 and 1 to layers 1, 2 and 3.
                                int layer = Math.abs(((peekUnsignedByte(offset, 1) & 6) >> 1) - 4);
                                int sampleRateIndex = (peekUnsignedByte(offset, 2) & 0xc) >> 2;
                                int bitRateIndex = (peekUnsignedByte(offset, 2) & 0xf0) >> 4;
                                int padding = (peekUnsignedByte(offset, 2) & 2) >> 1;
                                // Rejects reserved sample-rate index 3 and bitrate indexes 0 and
                                // 15, so that stray sync bits are less likely to be taken for a
                                // frame.
                                if (version != 1 && layer > 0 && sampleRateIndex < 3 && bitRateIndex != 15 && bitRateIndex != 0) {
                                    int sampleRate = CodecConfig.MPEG_SAMPLE_RATES[version][sampleRateIndex];
                                    int bitRate;
                                    // After the check only version 3 is odd. MPEG 1 uses columns 0
                                    // to 2 by layer; the other versions use column 3 for layer 1
                                    // and column 4 for layers 2 and 3.
                                    if ((version & 1) == 1) {
                                        bitRate = CodecConfig.MPEG_BITRATES[bitRateIndex][layer - 1];
                                    } else {
                                        bitRate = CodecConfig.MPEG_BITRATES[bitRateIndex][((layer & 2) >> 1) + 3];
                                    }
                                    int frameLength;
                                    if (layer == 1) {
                                        // Layer 1 frames are counted in 4-byte slots, and padding
                                        // adds one slot.
                                        int slots = bitRate * 12 * 1000 / sampleRate;
                                        frameLength = (slots + padding) * 4;
                                    } else {
                                        // Example: bitRate 128 and sampleRate 44100 for MPEG 1
                                        // layer 3 give 128*144*1000/44100 = 417 bytes, or 418 with
                                        // padding.
                                        frameLength = (layer == 3 && (version == 0 || version == 2) ? bitRate * 72 : bitRate * 144)
                                                * 1000 / sampleRate + padding;
                                    }
                                    int next = offset + frameLength;
                                    // When the following header is not fully buffered, scanning
                                    // stops and the frame stays in dataBuffer for the next call.
                                    if (next + 4 >= dataBuffer.limit()) {
                                        break;
                                    }
                                    // accept the frame only if another frame header follows it
                                    if ((peekUnsignedByte(next, 0) & 0xff) == 255 && (peekUnsignedByte(next, 1) & 0xe0) == 224) {
                                        // A frame is cut only when a second sync follows it at the
                                        // computed length.
                                        if (!headerParsed) {
                                            String.format("version=%d, layer=%d, sampleRate=%d, bitRate=%d, padding=%d, frameLength=%d",
                                                    version, layer, sampleRate, bitRate, padding, frameLength);
                                            samplesPerFrame = CodecConfig.MPEG_SAMPLES_PER_FRAME[version][layer];
                                            headerParsed = true;
                                        }
                                        dataBuffer.position(offset);
                                        byte[] frame = new byte[frameLength];
                                        dataBuffer.get(frame);
                                        // Timestamp in ms from the frame count: frame 10 with 1152
                                        // samples per frame at 44100 gives 10*1152*1000/44100 =
                                        // 261.
                                        currentStream.addMpegFrame(sampleCount * samplesPerFrame * 1000L / sampleRate, frame);
                                        sampleCount += 1L;
                                        dataBuffer.position(next);
                                        offset = next;
                                        continue;
                                    }
                                }
                            }
                            // Without a valid frame here, step forward one byte. Position does not
                            // move, so skipped bytes are dropped only once a later frame is
                            // accepted; otherwise they stay for the next call.
                            offset++;
                        }
                        break;
                    }
                    case 2: {
                        int offset = 0;
                        // Room for the largest header: 7 bytes plus a 2-byte CRC.
                        while (offset + 7 + 2 < dataBuffer.limit()) {
                            // ADTS sync word 0xFFF
                            if ((peekUnsignedByte(offset, 0) << 4 | peekUnsignedByte(offset, 1) >> 4) == 4095) {
                                // A value of 1 means no CRC, giving a 7-byte header; 0 adds the
                                // CRC for 9 bytes.
                                int protectionAbsent = peekUnsignedByte(offset, 1) & 1;
                                int lengthHigh = (3 & peekUnsignedByte(offset, 3)) << 11;
                                // The 13-bit length includes the header. It takes the low 2 bits
                                // of byte 3, all of byte 4 and the top 3 bits of byte 5; for
                                // example 0, 46 and 0 give 368.
                                int frameLength = peekUnsignedByte(offset, 4) << 3 | lengthHigh | peekUnsignedByte(offset, 5) >> 5;
                                int sampleRateIndex = peekUnsignedByte(offset, 2) >> 2 & 0xf;
                                Map<Integer, Integer> sampleRates = CodecConfig.AAC_SAMPLE_RATES;
                                // Indexes missing from AAC_SAMPLE_RATES, and lengths shorter than
                                // the header, are treated as false syncs.
                                if (sampleRates.get(sampleRateIndex) != null && frameLength >= (protectionAbsent == 1 ? 7 : 9)) {
                                    int headerLength;
                                    if (protectionAbsent == 1) {
                                        headerLength = 7;
                                    } else {
                                        headerLength = 9;
                                    }
                                    int payloadLength = frameLength - headerLength;
                                    int next = offset + frameLength;
                                    // A partial next header stops the scan; the frame waits in
                                    // dataBuffer.
                                    if (next + headerLength >= dataBuffer.limit()) {
                                        break;
                                    }
                                    // accept the frame only if another frame header follows it
                                    if ((peekUnsignedByte(next, 0) << 4 | peekUnsignedByte(next, 1) >> 4) == 4095) {
                                        if (!headerParsed) {
                                            int profileIndex = peekUnsignedByte(offset, 2) >> 6 & 3;
                                            int channelHigh = (peekUnsignedByte(offset, 2) & 1) << 2;
                                            int channels = peekUnsignedByte(offset, 3) >> 6 | channelHigh;
                                            // The ADTS profile plus 1 is the audio object type
                                            // written into the config.
                                            int profile = profileIndex + 1;
                                            // build the two-byte audio specific config
                                            ByteBuffer config = ByteBuffer.allocate(2);
                                            // The config packs 5 bits of object type, 4 bits of
                                            // rate index and 4 bits of channels; profile 2, index
                                            // 4 and 2 channels give 0x12 and 0x10.
                                            config.put(0, (byte) (profile << 3 | sampleRateIndex >> 1));
                                            config.put(1, (byte) ((sampleRateIndex & 1) << 7 | channels << 3));
                                            currentStream.codecData = config.array();
                                            String.format("aac header; offset=%d, protectionAbsent=%d, profile=%d, srate=%d, channel=%d, frameLength=%d",
                                                    offset, protectionAbsent, profile, sampleRateIndex, channels, frameLength);
                                            samplesPerFrame = 1024;
                                            headerParsed = true;
                                        }
                                        dataBuffer.position(offset + headerLength);
                                        // The payload leaves out the header, including the CRC.
                                        byte[] frame = new byte[payloadLength];
                                        dataBuffer.get(frame);
                                        int sampleRate = sampleRates.get(sampleRateIndex).intValue();
                                        // Example: frame 3 at 48000 Hz gives 3*1024*1000/48000 =
                                        // 64 ms.
                                        long timestamp = sampleCount * samplesPerFrame * 1000L / sampleRate;
                                        currentStream.addAudioFrame(timestamp, frame);
                                        sampleCount += 1L;
                                        dataBuffer.position(next);
                                        offset = next;
                                        continue;
                                    }
                                }
                            }
                            offset++;
                        }
                        break;
                    }
                    default:
                        // drop data of unsupported format.
                        dataBuffer.position(dataBuffer.limit());
                        break;
                }
                // Drops everything before position, meaning up to the end of the last accepted
                // frame, and leaves dataBuffer ready for the next put.
                dataBuffer.compact();

                break;
            }
            default:
                buffer.position(buffer.limit());
        }
    }


    @Override
    public void handshake() {
        ConnectionManager dispatcher = ConnectionManager.INSTANCE;
        // CONNECTED is reported before the request is written, so a failed write is followed by
        // DISCONNECTED with CONN_FAIL.
        dispatcher.notifyStateChanged(connectionId, HandlerRegistry.ConnectionState.CONNECTED, HandlerRegistry.ErrorCode.SUCCESS, json);

        try {
            writeString(String.format("GET /%s HTTP/1.1\r\n", mountPath));
            writeString(String.format("Host: %s:%s\r\n", host, Integer.toString(port)));
            // Asks the server to interleave metadata blocks, which state 3 separates out.
            writeString("icy-metadata: 1\r\n");
            // add authentication field if specified
            if (username != null && password != null && username.length() > 0 && password.length() > 0) {
                writeString(String.format("Authorization: Basic %s\r\n", Base64.encodeToString(String.format("%s:%s",
                        username,password).getBytes("US-ASCII"), Base64.NO_WRAP)));
            }
            writeString(String.format("User-Agent: %s\r\n", "SLDPLib/1.0.9"));
            byte[] tail = "\r\n".getBytes("US-ASCII");
            // The empty line ends the request headers.
            writeBytes(tail, 0, tail.length);
        } catch (Exception err) {
            err.printStackTrace();
            disconnect();
            return;
        }

        // Reached only when every write succeeded; state 2 sends the response into header parsing.
        state = 2;
    }


    /**
     * Absolute read that leaves dataBuffer's position unchanged and always returns 0 to 255.
     */
    public final int peekUnsignedByte(int offset, int skip) {
        return dataBuffer.get(offset + skip) & 0xff;
    }

}
