package app.player;

import app.stream.BitReader;

public class HevcHeaderParser {
  /**
   * Only consumes bits; the result holds no fields. The sub-layer count comes from bits 1 to 3 of
   * the first byte.
   */
  public static HevcHeaderParser parseHeader(BitReader reader) throws BitReader.BitReaderException {
    int header = reader.readByte();

    reader.skipBits(64);
    int maxSubLayersMinus1 = (header >> 1) & 0x7;
    if (maxSubLayersMinus1 != 0) {
      int[] subLayerProfilePresent = new int[8];
      int[] subLayerLevelPresent = new int[8];
      for (int i = 0; i < maxSubLayersMinus1; i++) {
        subLayerProfilePresent[i] = reader.readBit();
        subLayerLevelPresent[i] = reader.readBit();
      }
      if (maxSubLayersMinus1 > 0) {
        // Flags are padded to eight sub-layers, so n = 2 skips 12 bits.
        reader.skipBits((8 - maxSubLayersMinus1) * 2);
      }
      for (int i = 0; i < maxSubLayersMinus1; i++) {
        if (subLayerProfilePresent[i] != 0) {
          reader.skipBits(88);
        }
        if (subLayerLevelPresent[i] != 0) {
          reader.skipBits(8);
        }
      }
    }
    reader.readUe();
    if (3 == reader.readUe()) {
      reader.skipBits(1);
    }
    reader.readUe();
    reader.readUe();
    if (reader.readBit() != 0) {
      reader.readUe();
      reader.readUe();
      reader.readUe();
      reader.readUe();
    }
    return new HevcHeaderParser();
  }
}
