/*
 * Reads the width and height out of an H.264 sequence parameter set. parseSps walks the fields in
 * the order the standard lays them out, keeping only picture size and cropping and skipping
 * everything else. skipScalingList and skipHrdParameters step over the variable-length sections,
 * and any reader error or oversized count yields null. removeEmulationPrevention and hasStartCode
 * work on raw bytes: the first strips, in place, the 0x03 that follows each 00 00 pair, and the
 * second reports whether such a triple occurs.
 */
package app.player;

import app.stream.BitReader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class H264SpsParser {
  public int width;
  public int height;

  /**
   * Works on buf.array() from index 0 up to position(). Each time 00 00 03 is found, the bytes
   * after the 03 shift down by one, position drops by one, and scanning resumes at the former 03
   * spot. Example: 00 00 03 01 with position 4 becomes 00 00 01 with position 3. With fewer than 3
   * bytes, nothing is done.
   */
  public static void removeEmulationPrevention(ByteBuffer buf) {
    if (buf.position() < 3) {
      return;
    }
    int pos = 0;
    int last = buf.position() - 3;
    while (pos <= last) {
      if (buf.get(pos) == 0) {
        int index = pos + 1;
        if (buf.get(index) == 0) {
          index = pos + 2;
          if (buf.get(index) == 3) {
            if (index < buf.position()) {
              System.arraycopy(buf.array(), index + 1,
                  buf.array(), index, buf.position() - index - 1);
              ((Buffer) buf).position(buf.position() - 1);
            }
            pos += 2;
            last = buf.position() - 3;
            continue;
          }
        }
      }
      pos += 1;
    }
  }

  /**
   * Returns false as soon as 00 00 03 starts at any index from pos to last - 3, and true if none
   * does. With last under 3, it returns true without looking.
   */
  public static boolean hasStartCode(byte[] bytes, int pos, int last) {
    if (last < 3) {
      return true;
    }
    int end = last - 3;
    while (pos <= end) {
      if (bytes[pos] == 0 && bytes[pos + 1] == 0 && bytes[pos + 2] == 3) {
        return false;
      }
      pos += 1;
    }
    return true;
  }

  /**
   * The first ue value is the count minus one, so the loop runs cpbCount + 1 times, reading two ue
   * values and a flag each time. The 8 bits before the loop are two 4-bit scales, and the 20 bits
   * after it are four 5-bit fields. Counts over 1024 return false, which makes parseSps give up.
   */
  public static boolean skipHrdParameters(BitReader reader) throws BitReader.BitReaderException {
    int cpbCount = reader.readUe();
    if (cpbCount > 1024) {
      return false;
    }
    reader.skipBits(8);
    for (int i = 0; i <= cpbCount; i++) {
      reader.readUe();
      reader.readUe();
      reader.skipBits(1);
    }
    reader.skipBits(20);
    return true;
  }

  public static H264SpsParser parseSps(BitReader reader) {
    try {
      // Reads the profile byte, then skips 16 bits of constraint flags and level, then reads the
      // parameter-set id.
      int profileIdc = reader.readByte();
      reader.skipBits(16);
      reader.readUe();
      int cropLeft = 0;
      int cropRight = 0;
      int cropTop = 0;
      int cropBottom = 0;
      // Only these profile values carry chroma format, bit depths and scaling matrices in the SPS.
      if (profileIdc == 100
          || profileIdc == 110
          || profileIdc == 122
          || profileIdc == 244
          || profileIdc == 44
          || profileIdc == 83
          || profileIdc == 86
          || profileIdc == 118
          || profileIdc == 128
          || profileIdc == 138
          || profileIdc == 144) {
        int chromaFormatIdc = reader.readUe();
        if (chromaFormatIdc == 3) {
          reader.skipBits(1);
        }
        reader.readUe();
        reader.readUe();
        reader.skipBits(1);
        if (reader.readBit() != 0) {
          int limit = 8;
          if (chromaFormatIdc == 3) {
            limit = 12;
          }
          // There are 8 lists, or 12 when the chroma format is 3. The first 6 hold 16 entries each
          // and the rest hold 64.
          for (int i = 0; i < limit; i++) {
            if (reader.readBit() != 0) {
              if (i < 6) {
                skipScalingList(reader, 16);
              } else {
                skipScalingList(reader, 64);
              }
            }
          }
        }
      }
      reader.readUe();
      // Picture order count type 0 has one extra field. Type 1 has a flag, two signed offsets and
      // a counted list of signed values. Other types have none.
      int picOrderCntType = reader.readUe();
      if (picOrderCntType == 0) {
        reader.readUe();
      } else if (picOrderCntType == 1) {
        reader.skipBits(1);
        reader.readSe();
        reader.readSe();
        int refFrameCount = reader.readUe();
        if (refFrameCount > 1024) {
          return null;
        }
        for (int i = 0; i < refFrameCount; i++) {
          reader.readSe();
        }
      }
      reader.readUe();
      reader.skipBits(1);
      int picWidtInMbsMinus1 = reader.readUe();
      int picHeightInMapUnitsMinus1 = reader.readUe();
      int frameMbsOnly = reader.readBit();
      if (frameMbsOnly == 0) {
        reader.skipBits(1);
      }
      reader.skipBits(1);
      if (reader.readBit() != 0) {
        cropLeft = reader.readUe();
        cropRight = reader.readUe();
        cropTop = reader.readUe();
        cropBottom = reader.readUe();
      }
      H264SpsParser spsInfo = new H264SpsParser();
      // Width and height come from the macroblock counts minus the cropping, with each crop unit
      // counted as two pixels. Example: width minus1 of 119, height minus1 of 67, frameMbsOnly 1
      // and cropBottom 4 give 120 * 16 = 1920 and 68 * 16 - 8 = 1080.
      spsInfo.width = (picWidtInMbsMinus1 + 1) * 16;
      spsInfo.width -= (cropLeft * 2) + (cropRight * 2);
      // (2 - frameMbsOnly) doubles the height and the vertical crop step when map units are field pairs.
      spsInfo.height = (picHeightInMapUnitsMinus1 + 1) * (2 - frameMbsOnly) * 16;
      spsInfo.height -= ((cropTop * 2) + (cropBottom * 2)) * (2 - frameMbsOnly);
      // The optional VUI block is read through even though nothing in it is kept. An HRD block
      // with an out-of-range count makes the whole parse return null.
      if (reader.readBit() != 0) {
        if (reader.readBit() != 0) {
          int aspectRatioIdc = reader.readByte();
          // Aspect ratio index 255 is followed by an explicit 16-bit width and 16-bit height.
          if (aspectRatioIdc == 255) {
            reader.skipBits(16);
            reader.skipBits(16);
          }
        }
        if (reader.readBit() != 0) {
          reader.skipBits(1);
        }
        if (reader.readBit() != 0) {
          reader.skipBits(4);
          if (reader.readBit() != 0) {
            reader.skipBits(24);
          }
        }
        if (reader.readBit() != 0) {
          reader.readUe();
          reader.readUe();
        }
        if (reader.readBit() != 0) {
          reader.skipBits(32);
          reader.skipBits(32);
          reader.skipBits(1);
        }
        boolean nalHrdPresent = reader.readBit() != 0;
        if (nalHrdPresent) {
          if (!skipHrdParameters(reader)) {
            return null;
          }
        }
        boolean vclHrdPresent = reader.readBit() != 0;
        if (vclHrdPresent) {
          if (!skipHrdParameters(reader)) {
            return null;
          }
        }
        if (nalHrdPresent || vclHrdPresent) {
          reader.skipBits(1);
        }
        reader.skipBits(1);
        if (reader.readBit() != 0) {
          reader.skipBits(1);
          reader.readUe();
          reader.readUe();
          reader.readUe();
          reader.readUe();
          reader.readUe();
          reader.readUe();
        }
      }
      return spsInfo;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reads delta values until the running scale becomes 0; after that, the remaining entries read
   * nothing. Example: lastScale 8 and a delta of -8 give (-8 + 8 + 256) % 256 = 0, so the rest of
   * the list is skipped without reading.
   */
  public static void skipScalingList(
      BitReader reader,
      int size) throws BitReader.BitReaderException {
    int lastScale = 8;
    int nextScale = 8;
    for (int j = 0; j < size; j++) {
      if (nextScale != 0) {
        nextScale = (reader.readSe() + lastScale + 256) % 256;
      }
      if (nextScale != 0) {
        lastScale = nextScale;
      }
    }
  }
}
