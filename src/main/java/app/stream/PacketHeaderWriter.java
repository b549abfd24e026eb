package app.stream;

import app.media.util.MediaUtils;

/**
 * Chunk header writer that encodes each header relative to the state left by the previous call.
 */
public class PacketHeaderWriter {
    // Packet type constants
    private static final int TYPE_FULL = 0x00;
    private static final int TYPE_PARTIAL = 0x01;
    private static final int TYPE_DELTA = 0x02;
    private static final int TYPE_MINIMAL = 0x03;

    // Frame type constants
    private static final byte FRAME_TYPE_VIDEO = 0x09;
    private static final byte FRAME_TYPE_AUDIO = 0x08;
    private static final byte FRAME_TYPE_METADATA = 0x12;

    // Fields for state tracking
    public int lastOffset = 0;
    public int deltaOffset = 0;
    public int lastExtra = 0;
    /**
     * -1 means no header has been written yet, so the first call always emits TYPE_FULL.
     */
    public int packetType = -1;
    public int extraValue = 0;  // For full header type
    public byte frameType;

    public PacketHeaderWriter(byte frameType) {
        this.frameType = frameType;
    }

    /**
     * Returns the number of bytes written; buffer must hold up to 16 bytes.
     */
    public int writeHeader(byte[] buffer, int currentExtra, int currentOffset) {
        // Analyze current state
        if (packetType == -1) {
            // First packet
            packetType = TYPE_FULL;
            deltaOffset = currentOffset;
            lastOffset = currentOffset;
            lastExtra = currentExtra;
        } else if (currentOffset < lastOffset) {
            // Offset went backwards
            packetType = TYPE_FULL;
            deltaOffset = currentOffset;
            lastOffset = currentOffset;
            lastExtra = currentExtra;
        } else if (lastExtra != currentExtra) {
            // Different extra value
            packetType = TYPE_PARTIAL;
            deltaOffset = currentOffset - lastOffset;
            lastOffset = currentOffset;
            lastExtra = currentExtra;
        } else if (currentOffset - lastOffset == deltaOffset) {
            // Same delta offset
            packetType = TYPE_MINIMAL;
            lastOffset = currentOffset;
        } else {
            // New delta offset
            packetType = TYPE_DELTA;
            deltaOffset = currentOffset - lastOffset;
            lastOffset = currentOffset;
        }

        int index = 0;
        // First byte: packet type + frame type
        byte firstByte = getHeaderTypePrefix();
        // The type takes the top two bits; for example TYPE_DELTA with the video prefix 0x05 gives
        // 0x85.
        byte chunkFirst = (byte)((packetType << 6) | firstByte);
        buffer[index++] = chunkFirst;
        // Write fields based on packet type
        switch (packetType) {
            case TYPE_FULL:
                // 3-byte offset, capped at 0xFFFFFF
                if (lastOffset >= 0xFFFFFF) {
                    MediaUtils.writeUInt24(buffer, index, 0xFFFFFF);
                } else {
                    MediaUtils.writeUInt24(buffer, index, lastOffset);
                }
                index += 3;

                // 3-byte extra value
                MediaUtils.writeUInt24(buffer, index, lastExtra);
                index += 3;
                buffer[index++] = frameType;

                // 4-byte little-endian extra type for FULL header
                buffer[index++] = (byte)extraValue;
                buffer[index++] = (byte)(extraValue >> 8);
                buffer[index++] = (byte)(extraValue >> 16);
                buffer[index++] = (byte)(extraValue >> 24);

                // Full 32-bit offset when the 24-bit field overflows
                if (lastOffset >= 0xFFFFFF) {
                    MediaUtils.writeInt32(buffer, index, lastOffset);
                    return 16;
                }
                // 1 + 3 + 3 + 1 + 4 = 12 bytes, or 16 with the extended offset.
                return 12;

            case TYPE_PARTIAL:
                // 3-byte delta, capped at 0xFFFFFF
                if (deltaOffset >= 0xFFFFFF) {
                    MediaUtils.writeUInt24(buffer, index, 0xFFFFFF);
                } else {
                    MediaUtils.writeUInt24(buffer, index, deltaOffset);
                }
                index += 3;

                // 3-byte extra value
                MediaUtils.writeUInt24(buffer, index, lastExtra);
                index += 3;
                buffer[index++] = frameType;

                // Full 32-bit delta when the 24-bit field overflows
                if (deltaOffset >= 0xFFFFFF) {
                    MediaUtils.writeInt32(buffer, index, deltaOffset);
                    return 12;
                }
                // 1 + 3 + 3 + 1 = 8 bytes, or 12 with the extended delta.
                return 8;

            case TYPE_DELTA:
                // Write 3-byte delta
                if (deltaOffset >= 0xFFFFFF) {
                    MediaUtils.writeUInt24(buffer, index, 0xFFFFFF);
                } else {
                    MediaUtils.writeUInt24(buffer, index, deltaOffset);
                }
                index += 3;

                // Full 32-bit delta when the 24-bit field overflows
                if (deltaOffset >= 0xFFFFFF) {
                    MediaUtils.writeInt32(buffer, index, deltaOffset);
                    return 8;
                }
                // 1 + 3 = 4 bytes, or 8 with the extended value.
                return 4;

            case TYPE_MINIMAL:
                // Only the first byte, unless the delta overflows: then the full 32-bit delta follows
                if (deltaOffset >= 0xFFFFFF) {
                    MediaUtils.writeInt32(buffer, index, deltaOffset);
                    return 5;
                }
                return 1;
        }

        return 1; // Should not reach here
    }

    private byte getHeaderTypePrefix() {
        switch (this.frameType) {
            case FRAME_TYPE_VIDEO:
                return 0x05;
            case FRAME_TYPE_AUDIO:
                return 0x06;
            case FRAME_TYPE_METADATA:
                return 0x04;
        }
        // Frame types not listed get prefix 0.
        return 0;
    }
}
