/*
 * Writes fixed-position header fields into a caller-supplied array in place, after the constructor
 * zeroes it; the array needs at least 18 bytes. Setters other than setFlags return this for
 * chaining, and multi-byte fields are big-endian.
 */
package app.stream;

import java.util.Arrays;

public class PacketHeader {
    public byte[] buffer;

    public PacketHeader(byte[] buffer) {
        Arrays.fill(buffer, (byte)0);
        this.buffer = buffer;
    }

    public PacketHeader setLayerId(byte layerId) {
        // ORs into the top two bits of byte 4, so bits set by an earlier call cannot be cleared;
        // layerId 2 sets 0x80.
        buffer[4] |= (layerId & 0x03) << 6;
        return this;
    }

    public PacketHeader setHeaderIds(int headerNumId, int headerId) {
        buffer[0] = 0b00100100;
        buffer[1] = (byte)(headerNumId & 0xFF);
        buffer[2] = (byte)((headerId >> 8) & 0xFF);
        buffer[3] = (byte)(headerId & 0xFF);
        return this;
    }

    public void setFlags(byte streamIdType, boolean isRtcp, boolean isVp9) {
        // Assigns byte 17, replacing any earlier flags. isRtcp sets bit 7, and when both flags are
        // true, isVp9's bit 6 is skipped.
        buffer[17] = (byte)(streamIdType & 0x1F);
        if (isRtcp)
            buffer[17] |= 0x80;
        else if (isVp9)
            buffer[17] |= 0x40;
    }

    public PacketHeader setKeyFlag(byte isKeyFrame) {
        // The key flag uses bit 7 of byte 5, and setMarker ORs into the low seven bits of the same
        // byte.
        buffer[5] |= (isKeyFrame & 0x01) << 7;
        return this;
    }

    public PacketHeader setMarker(byte hasMarker) {
        buffer[5] |= hasMarker & 0x7F;
        return this;
    }

    public PacketHeader setSequenceNumber(int sequence) {
        // A sequence of 0x1234 gives bytes 0x12 and 0x34; bits above 16 are dropped.
        buffer[6] = (byte)((sequence >> 8) & 0xFF);
        buffer[7] = (byte)(sequence & 0xFF);
        return this;
    }

    public PacketHeader setTimestamp(int timestamp) {
        buffer[8] = (byte)((timestamp >> 24) & 0xFF);
        buffer[9] = (byte)((timestamp >> 16) & 0xFF);
        buffer[10] = (byte)((timestamp >>8 ) & 0xFF);
        buffer[11] = (byte)((timestamp      ) & 0xFF);
        return this;
    }

    public PacketHeader setSourceId(int userId) {
        buffer[12] = (byte)((userId >> 24) & 0xFF);
        buffer[13] = (byte)((userId >> 16) & 0xFF);
        buffer[14] = (byte)((userId >>8 ) & 0xFF);
        buffer[15] = (byte)((userId      ) & 0xFF);
        return this;
    }
}
