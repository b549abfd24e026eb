/*
 * Reads an MSB-first bitstream from the first length bytes of data, with the cursor kept as a byte
 * index plus a bit offset of 0 to 7. The checked reads call canRead first, so they throw
 * BitReaderException instead of running past length. skipBits moves the cursor without a check.
 * readUe decodes unsigned Exp-Golomb codes, and readSe maps them to signed values.
 */
package app.stream;

public class BitReader {

    /**
     * lowBitMasks[k] keeps the low 8-k bits of a byte, which are the bits not yet consumed at
     * offset k. highBitMasks[k] keeps the top k bits.
     */
    public static final int[] lowBitMasks = {0xFF, 0x7F, 0x3F, 0x1F, 0x0F, 0x07, 0x03, 0x01};
    public static final int[] highBitMasks = {0x00, 0x80, 0xC0, 0xE0, 0xF0, 0xF8, 0xFC, 0xFE, 0xFF};

    public byte[] data;
    public int length;
    public int bytePos = 0;
    public int bitPos = 0;

    public BitReader(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public int readByte() throws BitReaderException {
        if (!canRead(8)) {
            throw new BitReaderException();
        }

        int currentByte = data[bytePos] & 0xFF;
        if (bitPos != 0) {
            // The unaligned result spans two bytes. With bitPos 3, the low 5 bits of this byte
            // shift up 3 and the top 3 bits of the next byte shift down 5. canRead(8) already
            // ensured the next byte exists. bitPos stays the same because exactly 8 bits are
            // consumed.
            currentByte = ((currentByte & lowBitMasks[bitPos]) << bitPos) + ((data[bytePos + 1] & highBitMasks[bitPos]) >> (8 - bitPos));
            bytePos++;
        } else {
            bytePos++;
        }

        return currentByte;
    }

    public int readBit() throws BitReaderException {
        if (!canRead(1)) {
            throw new BitReaderException();
        }

        int currentBit = (data[bytePos] >> (7 - bitPos)) & 1;

        skipBits(1);

        return currentBit;
    }

    public int readUe() throws BitReaderException {
        int codeNum = 0;
        int currentBit = readBit();
        int numBits = 0;
        // Counts the leading zero bits of the code. Running out of data, or reaching 32 zeros,
        // throws.
        while (currentBit == 0 && numBits <= 31) {
            numBits++;
            currentBit = readBit();
        }

        if (currentBit == 0 || numBits > 31) {
            throw new BitReaderException();
        }

        int m = numBits;
        // The numBits suffix bits are read as whole bytes first, then any last 1 to 7 bits are
        // read with the masks.
        while (m >= 8) {
            m -= 8;
            codeNum += readByte() << m;
        }

        if (m > 0) {
            if (!canRead(m)) {
                throw new BitReaderException();
            }

            int mask;
            int currenByte = data[bytePos];
            if (bitPos != 0) {
                int remaining = 8 - bitPos;
                mask = lowBitMasks[bitPos];
                // When the last bits cross into the next byte, the rest of this byte is joined to
                // the top bits of the next one.
                if (m > remaining) {
                    //max low bits + (m - remaining) high bits
                    codeNum += ((currenByte & mask) << (m - remaining)) + ((data[bytePos + 1] & highBitMasks[m - remaining]) >> (8 - (m - remaining)));
                } else {
                    int platform = (currenByte & mask) & highBitMasks[(bitPos + m)];
                    codeNum += platform >> (remaining - m);
                }
            } else {
                codeNum += (currenByte & highBitMasks[m]) >> (8 - m);
            }

            skipBits(m);
        }

        // For the bits 00101, numBits is 2 and the suffix 01 is 1, so the value is 4 - 1 + 1 = 4.
        int val = (1 << numBits) + codeNum - 1;
        return val;
    }

    /**
     * Reads n bits, most significant first (the player's VP9 header reader).
     */
    public int readBits(int n) throws BitReaderException {
        int value = 0;
        for (int i = 0; i < n; i++) {
            value = (value << 1) | readBit();
        }
        return value;
    }

    public int readSe() throws BitReaderException {
        // For example, ue 3 gives half 1 and returns 2, while ue 4 gives half 2 and returns -2.
        int ueVal = readUe();
        if (ueVal == 0) {
            return 0;
        }
        // odd codes map to positive values, even codes to negative ones
        int half = ueVal / 2;
        if ((ueVal & 1) == 0) {
            return -half;
        }
        return half + 1;
    }

    public void skipBits(int n) {
        // Carries an overflowing bit offset into the byte index. For example, bitPos 6 plus 5 bits
        // gives bytePos + 1 and bitPos 3.
        bytePos += n / 8;
        bitPos += n % 8;
        bytePos += bitPos / 8;
        bitPos %= 8;
    }

    public boolean canRead(int n) {
        if (n <= 0) {
            return false;
        }

        int endBytePos = bytePos + (n / 8);
        int endBitPos = bitPos + (n % 8);
        endBytePos += endBitPos / 8;
        endBitPos %= 8;

        // The end may equal length only at offset 0. With length 2, bytePos 1 and bitPos 4,
        // reading 4 bits passes but reading 5 fails.
        if (endBytePos > length) {
            return false;
        } else if (endBytePos < length) {
            return true;
        } else {
            return endBitPos == 0;
        }
    }

    public void skipBitsChecked(int n) throws BitReaderException {
        if (canRead(n)) {
            skipBits(n);
        } else {
            throw new BitReaderException();
        }
    }

    public static class BitReaderException extends Exception {

    }
}
