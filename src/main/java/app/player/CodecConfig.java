/*
 * Turns a stream's codec sequence header into decoder settings, then writes them into an Android
 * MediaFormat. parseSequenceHeader switches on the MIME type and handles AAC, MPEG audio, HEVC,
 * AVC, VP8 and VP9. It reads the header's bit fields into a new instance: sample rate and channel
 * count for audio, width and height for video, plus the raw parameter sets needed later. Any other
 * type, or a header it rejects, gives null. applyToFormat is called on a parsed instance and
 * copies the stored config bytes into csd buffers. appendNalUnit and concatBytes build the byte
 * arrays both steps use.
 */
package app.player;

import app.stream.BitReader;

import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CodecConfig {
    /**
     * Sample rates in Hz, indexed as [version][samplingFrequencyIndex] from the MPEG audio header.
     * Row 1 is all zeros, and parseSequenceHeader rejects version 1 and any index of 3 or more
     * before indexing, so only rows 0, 2 and 3 and columns 0 to 2 are read.
     */
    public static final int[][] MPEG_SAMPLE_RATES = {
            {11025, 12000, 8000},
            {0, 0, 0},
            {22050, 24000, 16000},
            {44100, 48000, 32000}};

    public static final int[][] MPEG_SAMPLES_PER_FRAME = {
            {0, 384, 1152, 576},
            {0, 0, 0, 0},
            {0, 384, 1152, 576, 0},
            {0, 384, 1152, 1152, 0}};

    public static final int[][] MPEG_BITRATES = {
            {0, 0, 0, 0, 0},
            {32, 32, 32, 32, 8},
            {64, 48, 40, 48, 16},
            {96, 56, 48, 56, 24},
            {128, 64, 56, 64, 32},
            {160, 80, 64, 80, 40},
            {192, 96, 80, 96, 48},
            {224, 112, 96, 112, 56},
            {256, 128, 112, 128, 64},
            {288, 160, 128, 144, 80},
            {320, 192, 160, 160, 96},
            {352, 224, 192, 176, 112},
            {384, 256, 224, 192, 128},
            {416, 320, 256, 224, 144},
            {448, 384, 320, 256, 160},
            {-1, -1, -1, -1, -1},
    };

    /**
     * Four-byte prefix that appendNalUnit puts before every HEVC unit and applyToFormat puts
     * before the raw AVC SPS and PPS.
     */
    public static final byte[] START_CODE = {0, 0, 0, 1};

    /**
     * Whitelist of accepted AAC audio object types. Each key maps to itself, so only membership
     * matters, and parseSequenceHeader returns null for any type outside 1 to 6.
     */
    public static final Map<Integer, Integer> AAC_OBJECT_TYPES;

    static {

        Map<Integer, Integer> m = new HashMap<>();
        m.put(1, 1);
        m.put(2, 2);
        m.put(3, 3);
        m.put(4, 4);
        m.put(5, 5);
        m.put(6, 6);
        AAC_OBJECT_TYPES = Collections.unmodifiableMap(m);
    }

    /**
     * Maps the 4-bit AAC sampling frequency index to Hz. Indices 13 to 15 have no entry, so get
     * returns null and parsing fails.
     */
    public static final Map<Integer, Integer> AAC_SAMPLE_RATES;

    static {
        Map<Integer, Integer> m = new HashMap<>();
        m.put(0, 96000);
        m.put(1, 88200);
        m.put(2, 64000);
        m.put(3, 48000);
        m.put(4, 44100);
        m.put(5, 32000);
        m.put(6, 24000);
        m.put(7, 22050);
        m.put(8, 16000);
        m.put(9, 12000);
        m.put(10, 11025);
        m.put(11, 8000);
        m.put(12, 7350);
        AAC_SAMPLE_RATES = Collections.unmodifiableMap(m);
    }

    /**
     * Defaults to AAC. Each parse branch overwrites it, and applyToFormat chooses its csd layout
     * from it.
     */
    public String mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * For AVC these hold one raw parameter set without a start code, the last one in the header.
     * For HEVC they hold every unit of that type, each prefixed by START_CODE through
     * appendNalUnit.
     */
    public byte[] sps;
    public byte[] pps;

    /**
     * Set only by the HEVC branch, as start-code-prefixed units concatenated in header order.
     */
    public byte[] vps;

    /**
     * For AAC this is the caller's sequenceHeader array itself, stored by reference, and it goes
     * unchanged into csd-0.
     */
    public byte[] audioSpecificConfig;
    public int width;
    public int height;
    public int sampleRate;
    public int channelCount;

    /**
     * Returns null for unsupported MIME types and for any header the branch cannot read, so
     * callers must check the result. The HEVC and AVC branches keep a running remainingLength, so
     * each length field or payload is checked against the bytes left before it is read.
     */
    public static CodecConfig parseSequenceHeader(String mimeType, byte[] sequenceHeader) {

        switch (mimeType) {

            case MediaFormat.MIMETYPE_AUDIO_AAC:
                String.format("parseAacSeqHeader %d", sequenceHeader.length);
                // Two bytes are needed because the sampling frequency index spans byte 0 and byte
                // 1.
                if (sequenceHeader.length < 2) {
                    Log.e("CodecData", "failed to read aac sequence header");
                    return null;
                }
                CodecConfig cd = new CodecConfig();
                cd.mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
                cd.audioSpecificConfig = sequenceHeader;
                // The top five bits of byte 0 are the object type. Example: header 0x12 0x10 gives
                // (0x12 & 0xf8) >> 3 = 2.
                int audioObjectType = (sequenceHeader[0] & 0xff & 0xf8) >> 3;
                Integer objectType = AAC_OBJECT_TYPES.get(audioObjectType);

                if (objectType == null) {
                    Log.e("CodecData", "Unsupported aac object type: " + audioObjectType);
                    return null;
                }
                // The frequency index is the low three bits of byte 0 followed by the top bit of
                // byte 1. For 0x12 0x10 that is (2 << 1) | 0 = 4, which AAC_SAMPLE_RATES maps to
                // 44100.
                int samplingFrequency = ((sequenceHeader[0] & 0xff & 0x07) << 1)
                        | ((sequenceHeader[1] & 0xff & 0x80) >> 7);

                Integer sampleRate = AAC_SAMPLE_RATES.get(samplingFrequency);
                if (sampleRate == null) {
                    Log.e("CodecData", "Unsupported aac frequency");
                    return null;
                }
                cd.sampleRate = sampleRate;

                // Bits 6 to 3 of byte 1 give the channel configuration, used directly as the
                // channel count. Byte 0x10 yields 2, and 0 or any value above 8 is rejected.
                int channelConfig = (sequenceHeader[1] & 0xff & 0x78) >> 3;
                if (channelConfig < 1 || channelConfig > 8) {
                    Log.e("CodecData", "Unsupported channel configuration");
                    return null;
                }
                cd.channelCount = channelConfig;
                return cd;
            case MediaFormat.MIMETYPE_AUDIO_MPEG:
                String.format("parseMpegSeqHeader %d", sequenceHeader.length);

                // Four bytes cover the whole frame header, and its first 11 bits must all be set.
                if (sequenceHeader.length < 4
                        // syncword
                        || ((sequenceHeader[0] & 0xff & 0xff) != 0xff
                        || (sequenceHeader[1] & 0xff & 0xe0) != 0xe0)) {
                    return null;
                }
                // Worked example for header 0xFF 0xFB 0x90 0x44: version = (0xFB & 0x18) >> 3 = 3,
                // layer = |1 - 4| = 3, sampling index = (0x90 & 0x0c) >> 2 = 0 and channel mode =
                // (0x44 & 0xc0) >> 6 = 1. This gives 44100 Hz and two channels.
                int version = (sequenceHeader[1] & 0xff & 0x18) >> 3;
                int layer = Math.abs((((sequenceHeader[1] & 0xff & 0x06) >> 1) - 4));
                int samplingFrequencyIndex = (sequenceHeader[2] & 0xff & 0x0c) >> 2;
                int channelMode = (sequenceHeader[3] & 0xff & 0xc0) >> 6;

                // Rejecting version 1 keeps the all-zero row out of the lookup, and rejecting
                // index 3 keeps it inside each three-column row.
                if (version == 1 || layer <= 0 || samplingFrequencyIndex >= 3)
                    return null;

                CodecConfig ctx = new CodecConfig();
                ctx.mimeType = MediaFormat.MIMETYPE_AUDIO_MPEG;
                ctx.sampleRate = MPEG_SAMPLE_RATES[version][samplingFrequencyIndex];
                // Channel mode 3 means one channel; the other three modes all count as two.
                ctx.channelCount = (channelMode == 3) ? 1 : 2;

                return ctx;

            case MediaFormat.MIMETYPE_VIDEO_HEVC: {
                String.format("parseHevcSeqHeader %d", sequenceHeader.length);
                // The fixed fields occupy bytes 0 to 22, with the array count at byte 22 and the
                // first array at offset 23.
                if (sequenceHeader.length < 23)
                    return null;

                byte vps[] = null;
                byte sps[] = null;
                byte pps[] = null;
                HevcHeaderParser hevcHeader = null;

                // Byte 0 must be configuration version 1; any other value logs and returns null.
                if (1 == sequenceHeader[0]) {

                    byte numOfArrays = sequenceHeader[22];
                    // offset walks the arrays and remainingLength stays equal to
                    // sequenceHeader.length - offset. Every read is checked against
                    // remainingLength first, so a truncated record returns null instead of
                    // throwing.
                    int offset = 23;
                    int remainingLength = sequenceHeader.length - offset;
                    for (int i = 0; i < numOfArrays; i++) {
                        if (remainingLength < 3) {
                            Log.e("CodecData", "failed to read NAL unit array header, i=" + i);
                            return null;
                        }
                        // The low 6 bits of this byte hold the NAL unit type and are compared with
                        // 0x20..0x22. Units of other types are
                        // skipped but still consumed.
                        byte NAL_unit_type = (byte) (sequenceHeader[offset] & 0x3f);
                        // An array header is one type byte and a big-endian 16-bit unit count; for
                        // example, 0x00 0x02 means two units follow.
                        int numNalus = ((sequenceHeader[offset + 1] & 0xff) << 8) | (sequenceHeader[offset + 2] & 0xff);
                        offset += 3;
                        remainingLength -= 3;
                        for (int j = 0; j < numNalus; j++) {
                            if (remainingLength < 2) {
                                Log.e("CodecData", "failed to read NAL unit length, NAL_unit_type=" + NAL_unit_type);
                                return null;
                            }
                            // Each unit is a big-endian 16-bit length followed by that many bytes.
                            // A length larger than the bytes left aborts the whole parse.
                            int naluLength = ((sequenceHeader[offset] & 0xff) << 8) | (sequenceHeader[offset + 1] & 0xff);
                            offset += 2;
                            remainingLength -= 2;
                            if (remainingLength < naluLength) {
                                Log.e("CodecData", "failed to read NAL unit, NAL_unit_type=" + NAL_unit_type);
                                return null;
                            }

                            // Units of each type are appended, so several VPS, SPS or PPS units
                            // end up back to back, each behind its own start code.
                            switch (NAL_unit_type) {
                                case 0x20: //VPS
                                    vps = appendNalUnit(vps, sequenceHeader, offset, naluLength);
                                    break;
                                case 0x21: //SPS
                                    // Only the first SPS is parsed for dimensions; later ones are
                                    // only appended.
                                    if (sps == null) {
                                        // Copying the unit gives the parser a zero-based buffer of
                                        // exactly naluLength bytes.
                                        byte[] spsZeroAddedBytes = new byte[naluLength];
                                        System.arraycopy(sequenceHeader, offset, spsZeroAddedBytes, 0, naluLength);
                                        try {
                                            BitReader reader = new BitReader(spsZeroAddedBytes, spsZeroAddedBytes.length);
                                            // The two-byte NAL header is read first, so the reader
                                            // already stands at the SPS payload if no rewrite is
                                            // needed.
                                            int nalHeader1 = reader.readByte();
                                            int nalHeader2 = reader.readByte();
                                            // nal_unit_type 33 is the SPS
                                            if ((nalHeader2 & 0x07) != 0 &&
                                                    (nalHeader1 & 0x7f) >> 1 == 33) {
                                                // If the payload after the two header bytes has no
                                                // embedded start code, it is copied out and
                                                // emulation prevention bytes are removed. A new
                                                // reader limited to bb.position() bytes then
                                                // replaces the old one. Otherwise parsing continues
                                                // on the original reader.
                                                if (!H264SpsParser.hasStartCode(spsZeroAddedBytes, 2, spsZeroAddedBytes.length - 2)) {
                                                    ByteBuffer bb = ByteBuffer.allocate(spsZeroAddedBytes.length - 2);
                                                    bb.put(spsZeroAddedBytes, 2, spsZeroAddedBytes.length - 2);
                                                    H264SpsParser.removeEmulationPrevention(bb);
                                                    reader = new BitReader(bb.array(), bb.position());
                                                }
                                                hevcHeader = HevcHeaderParser.parseHeader(reader);


                                            }
                                        } catch (BitReader.BitReaderException e) {
                                            // failed to parse header
                                        }
                                    }
                                    // Appended whether or not parsing succeeded, so an SPS that
                                    // failed to parse still reaches csd-0.
                                    sps = appendNalUnit(sps, sequenceHeader, offset, naluLength);
                                    break;
                                case 0x22: //PPS
                                    pps = appendNalUnit(pps, sequenceHeader, offset, naluLength);
                                    break;
                            }
                            offset += naluLength;
                            remainingLength -= naluLength;

                        }

                    }
                } else {
                    Log.e("CodecData", "unsupported hevc configurationVersion=" + sequenceHeader[0]);
                    return null;
                }

                // Reached even when no VPS, SPS or PPS was found, so any of the three may be null.
                CodecConfig cc = new CodecConfig();
                cc.mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
                cc.vps = vps;
                cc.sps = sps;
                cc.pps = pps;

                // 420x242 when the SPS could not be parsed
                cc.width = hevcHeader != null ? hevcHeader.width : 420;
                cc.height = hevcHeader != null ? hevcHeader.height : 242;

                return cc;
            }
            case MediaFormat.MIMETYPE_VIDEO_AVC:

                String.format("parseAvcSeqHeader %d", sequenceHeader.length);
                // Bytes 0 to 5 hold the fixed fields. The low five bits of byte 5 give the SPS
                // count, and the SPS entries start at offset 6.
                if (sequenceHeader.length < 6) {
                    Log.e("CodecData", "failed to read sps num");
                    return null;
                }
                int pos = 6;

                // sequenceParameterSetLength starts as the total length only to seed
                // remainingLength. After that it is reused for each SPS and PPS entry length.
                int sequenceParameterSetLength = sequenceHeader.length;
                int numOfSequenceParameterSets = sequenceHeader[5] & 0xff & 0x1f;
                int remainingLength = sequenceParameterSetLength - pos;

                byte[] sps = null;
                byte[] pps = null;

                H264SpsParser avcHeaderDecoder = null;

                // Each pass overwrites sps and avcHeaderDecoder, so only the last SPS entry's
                // bytes and parse result are kept.
                for (int i = 0; i < numOfSequenceParameterSets; i++) {
                    if (remainingLength < 2) {
                        Log.e("CodecData", "failed to read sps length");
                        return null;
                    }
                    sequenceParameterSetLength = ((sequenceHeader[pos] & 0xff) << 8)
                            | (sequenceHeader[pos + 1] & 0xff);
                    pos += 2;
                    remainingLength -= 2;
                    if (remainingLength < sequenceParameterSetLength) {
                        Log.e("CodecData", "failed to read sps");
                        return null;
                    }
                    sps = new byte[sequenceParameterSetLength];
                    System.arraycopy(sequenceHeader, pos, sps, 0,
                            sequenceParameterSetLength);

                    pos += sequenceParameterSetLength;
                    remainingLength -= sequenceParameterSetLength;
                    try {
                        BitReader reader = new BitReader(sps, sps.length);
                        int byte0 = reader.readByte();

                        // The low five bits of the NAL header byte must be 7, the SPS type. When
                        // the payload holds an embedded start code, the reader already past byte 0
                        // is used as is. Otherwise the payload is copied without its header byte
                        // and emulation prevention is removed before parsing.
                        if ((byte0 & 0x1F) == 7) {
                            if (H264SpsParser.hasStartCode(sps, 1, sps.length - 1)) {
                                avcHeaderDecoder = H264SpsParser.parseSps(reader);
                            } else {
                                ByteBuffer bb = ByteBuffer.allocate(sps.length - 1);
                                bb.put(sps, 1, sps.length - 1);
                                H264SpsParser.removeEmulationPrevention(bb);
                                reader = new BitReader(bb.array(), bb.position());

                                avcHeaderDecoder = H264SpsParser.parseSps(reader);
                            }
                        } else {
                            avcHeaderDecoder = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        avcHeaderDecoder = null;
                    }
                }

                // One byte holding the PPS count must follow the SPS entries.
                if (remainingLength < 1) {
                    Log.e("CodecData", "failed to read pps num");
                    return null;
                }
                int numOfPictureParameterSets = (sequenceHeader[pos]);
                pos += 1;
                remainingLength -= 1;

                // Like SPS, each PPS is a 16-bit big-endian length plus payload, and only the last
                // one is kept in pps. Zero PPS entries leave pps null.
                for (int i = 0; i < numOfPictureParameterSets; i++) {
                    if (remainingLength < 2) {
                        Log.e("CodecData", "failed to read pps length");
                        return null;
                    }
                    sequenceParameterSetLength = ((sequenceHeader[pos] & 0xff) << 8)
                            | (sequenceHeader[pos + 1] & 0xff);
                    pos += 2;
                    remainingLength -= 2;
                    if (remainingLength < sequenceParameterSetLength) {
                        Log.e("CodecData", "failed to read pps");
                        return null;
                    }
                    pps = new byte[sequenceParameterSetLength];
                    System.arraycopy(sequenceHeader, pos, pps, 0,
                            sequenceParameterSetLength);

                    pos += sequenceParameterSetLength;
                    remainingLength -= sequenceParameterSetLength;
                }

                // A header without a parseable SPS yields no config, unlike HEVC, which falls back
                // to fixed dimensions.
                if (avcHeaderDecoder == null) {
                    return null;
                }
                CodecConfig config = new CodecConfig();
                config.mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
                config.sps = sps;
                config.pps = pps;
                config.width = avcHeaderDecoder.width;
                config.height = avcHeaderDecoder.height;

                return config;
            case MediaFormat.MIMETYPE_VIDEO_VP8:

                // Dimensions are read only from a keyframe at least ten bytes long with the
                // expected start code; anything else returns null.
                if (sequenceHeader.length < 3
                        // Check keyframe flag
                        || (sequenceHeader[0] & 0xff & 0x01) != 0) {
                    return null;
                }

                ProgressCounter frameHeader;

                // Parse frame header
                if (sequenceHeader.length >= 10
                        // Check start code
                        && (sequenceHeader[3] & 0xff) == 0x9D
                        && (sequenceHeader[4] & 0xff) == 0x01
                        && (sequenceHeader[5] & 0xff) == 0x2A) {
                    frameHeader = new ProgressCounter();
                    // Width and height are 16-bit little-endian values at bytes 6-7 and 8-9, and
                    // their low 14 bits are the size; bytes 0x80 0x02 give 0x0280 = 640.
                    // ProgressCounter's start and end only carry width and height here.
                    int bits = sequenceHeader[6] & 0xff | ((sequenceHeader[7] & 0xff) << 8);
                    frameHeader.start = bits & 0x3FFF;
                    bits = sequenceHeader[8] & 0xff | ((sequenceHeader[9] & 0xff) << 8);
                    frameHeader.end = bits & 0x3FFF;
                } else {
                    return null;
                }

                CodecConfig vp8Config = new CodecConfig();
                vp8Config.mimeType = MediaFormat.MIMETYPE_VIDEO_VP8;
                vp8Config.width = frameHeader.start;
                vp8Config.height = frameHeader.end;
                return vp8Config;

            case MediaFormat.MIMETYPE_VIDEO_VP9:
                // VP9 Frame Header
                TimingCounter vp9FrameHeader = null;

                // Every check below that fails leaves vp9FrameHeader null, so the method returns
                // null. A BitReaderException from any read has the same result.
                try {
                    BitReader reader = new BitReader(sequenceHeader, sequenceHeader.length);

                    // The first two bits must equal 2. The next two bits form the profile, with
                    // the first bit read as its low bit, and profile 3 has one extra bit to skip.
                    if (reader.readBits(2) == 0x2) {

                        int profile = reader.readBit() | reader.readBit() << 1;
                        if (profile == 0x3) {
                            reader.skipBits(1);
                        }
                        // Parsing goes on only if this bit and the one read into showFrame are
                        // both 0. Two further bits are then skipped before the three sync bytes.
                        if (reader.readBit() == 0) {
                            int showFrame = reader.readBit();
                            reader.skipBits(2);

                            if (showFrame == 0) {
                                // Check sync
                                int[] sync = {0x49, 0x83, 0x42};
                                boolean synced = true;
                                for (int i = 0; i < sync.length; i++) {
                                    if (sync[i] != reader.readByte()) {
                                        synced = false;
                                        break;
                                    }
                                }

                                if (synced) {
                                    // sync ok: skip profile, color space info
                                    if (profile >= 2) {
                                        reader.skipBits(1);
                                    }

                                    // Three bits compared with 7 decide how many color bits
                                    // follow. For 7, profiles 1 and 3 skip one more bit; otherwise
                                    // one bit is skipped, plus three more for profiles 1 and 3.
                                    if (reader.readBits(3) == 0x07) {
                                        if (profile == 1 || profile == 3) {
                                            reader.skipBits(1);
                                        }
                                    } else {
                                        reader.skipBits(1);
                                        if (profile == 1 || profile == 3) {
                                            reader.skipBits(3);
                                        }

                                    }

                                    vp9FrameHeader = new TimingCounter();

                                    // Width and height are each stored as a 16-bit value minus
                                    // one, read high byte first; bytes 0x02 0x7F give (2 << 8 |
                                    // 127) + 1 = 640.
                                    vp9FrameHeader.start = ((reader.readByte() << 8) | reader.readByte()) + 1;
                                    vp9FrameHeader.end = ((reader.readByte() << 8) | reader.readByte()) + 1;

                                    // The flag and the four bytes after it are read only to
                                    // consume them; nothing from them is stored.
                                    boolean renderingFlag = (reader.readBit() != 0);

                                    if (renderingFlag) {
                                        reader.readByte();
                                        reader.readByte();
                                        reader.readByte();
                                        reader.readByte();
                                    }
                                }
                            }
                        }
                    }
                } catch (BitReader.BitReaderException e) {
                    // failed to parse header
                    vp9FrameHeader = null;
                }

                if (vp9FrameHeader == null)
                    return null;

                CodecConfig vp9Config = new CodecConfig();
                vp9Config.mimeType = MediaFormat.MIMETYPE_VIDEO_VP9;
                vp9Config.width = vp9FrameHeader.start;
                vp9Config.height = vp9FrameHeader.end;
                return vp9Config;
        }
        // Reached for any MIME type not listed above.
        return null;
    }

    /**
     * Call only on a result of parseSequenceHeader. MPEG audio, VP8 and VP9 set no csd buffers
     * here.
     */
    public void applyToFormat(MediaFormat format) {
        ByteBuffer csd0, csd1;
        switch (mimeType) {
            case MediaFormat.MIMETYPE_AUDIO_AAC:
                csd0 = ByteBuffer.wrap(this.audioSpecificConfig);
                format.setByteBuffer("csd-0", csd0);
                break;
            case MediaFormat.MIMETYPE_VIDEO_AVC:
                // For AVC, sps and pps are stored without start codes, so each gets START_CODE
                // prepended. concatBytes reads both arrays' lengths, so neither may be null.
                csd0 = ByteBuffer.wrap(concatBytes(START_CODE, sps));
                csd1 = ByteBuffer.wrap(concatBytes(START_CODE, pps));
                format.setByteBuffer("csd-0", csd0);
                format.setByteBuffer("csd-1", csd1);
                break;
            case MediaFormat.MIMETYPE_VIDEO_HEVC:
                // HEVC units already carry start codes from appendNalUnit, so the three arrays are
                // joined in VPS, SPS, PPS order into one csd-0 buffer, and all three must be
                // non-null. flip sets the limit to the bytes written and the position to zero, so
                // the buffer is read from its start.
                ByteBuffer configBuffer = ByteBuffer.allocate(vps.length + sps.length + pps.length);
                configBuffer.put(vps);
                configBuffer.put(sps);
                configBuffer.put(pps);
                configBuffer.flip();

                csd0 = configBuffer;
                format.setByteBuffer("csd-0", csd0);
                break;
        }
    }

    /**
     * Returns a new array: the existing bytes, if any, followed by START_CODE and length bytes
     * copied from sequenceHeader at pos. Example: 30 existing bytes and a length of 20 give 30 + 4
     * + 20 = 54. The first argument is left as is, so callers must keep the returned array.
     */
    public static byte[] appendNalUnit(byte[] sps, byte[] sequenceHeader, int pos, int length) {
        byte[] resultSps;

        if (sps == null) {
            resultSps = new byte[START_CODE.length + length];
            System.arraycopy(START_CODE, 0, resultSps, 0, START_CODE.length);
            System.arraycopy(sequenceHeader, pos, resultSps, START_CODE.length, length);
        } else {
            byte[] header = new byte[START_CODE.length + length];
            System.arraycopy(START_CODE, 0, header, 0, START_CODE.length);
            System.arraycopy(sequenceHeader, pos, header, START_CODE.length, length);
            resultSps = concatBytes(sps, header);
        }

        return resultSps;
    }

    /**
     * Returns a new array of a followed by b. Both must be non-null, and an empty array adds
     * nothing.
     */
    public static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }


}
