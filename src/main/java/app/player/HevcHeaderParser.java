package app.player;

import app.stream.BitReader;

public class HevcHeaderParser {
  /** The picture size, after the conformance window's crop. */
  public int width;
  public int height;

  /**
   * Reads the SPS up to its conformance window. The sub-layer count comes from bits 1 to 3 of the
   * first byte.
   */
  public static HevcHeaderParser parseHeader(BitReader reader) throws BitReader.BitReaderException {
    int header = reader.readByte();

    // general profile, tier and level: 96 bits
    reader.skipBits(96);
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
    int chromaFormatIdc = reader.readUe();
    if (3 == chromaFormatIdc) {
      reader.skipBits(1);
    }
    HevcHeaderParser parsed = new HevcHeaderParser();
    parsed.width = reader.readUe();
    parsed.height = reader.readUe();
    if (reader.readBit() != 0) {
      // crop offsets count chroma samples: 2 luma samples across for 4:2:0 and 4:2:2, 2 down for 4:2:0
      int cropUnitX = chromaFormatIdc == 1 || chromaFormatIdc == 2 ? 2 : 1;
      int cropUnitY = chromaFormatIdc == 1 ? 2 : 1;
      parsed.width -= cropUnitX * (reader.readUe() + reader.readUe());
      parsed.height -= cropUnitY * (reader.readUe() + reader.readUe());
    }
    return parsed;
  }
}
