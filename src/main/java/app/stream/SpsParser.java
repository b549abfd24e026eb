/*
 * Parses an H.264 sequence parameter set from a BitReader positioned at profile_idc, to get the
 * picture width and height. Most fields are read only to move past them. The size comes from the
 * macroblock counts, frame_mbs_only_flag and the cropping. The VUI after that is walked but not
 * kept, so a truncated or malformed tail still makes the parse fail. Any exception, and the count
 * limits on long loops, make parseSps return null.
 */
package app.stream;

public class SpsParser {
    public int width;
    public int height;

    /**
     * Consumes one scaling list without storing it. A signed delta is read only while nextScale is
     * non-zero, and the sum wraps into 0..255. With lastScale 8 and delta -8, nextScale becomes 0
     * and no more deltas are read for this list.
     */
    public static void skipScalingList(BitReader reader, int size) throws BitReader.BitReaderException {
        int lastScale = 8;
        int nextScale = 8;
        int delta;
        for (int j = 0; j < size; j++) {
            if (nextScale != 0) {
                delta = reader.readSe();
                nextScale = (lastScale + delta + 256) % 256;
            }
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }

    public static boolean skipHrdParameters(BitReader reader) throws BitReader.BitReaderException {
        int cpb_cnt_minus1 = reader.readUe();

        // A count above 1024 is refused before the loop. parseSps turns false into a null result.
        if (cpb_cnt_minus1 > 1024) {
            return false;
        }

        // Skips bit_rate_scale and cpb_size_scale, which are 4 bits each.
        reader.skipBitsChecked(8);
        for (int i = 0; i <= cpb_cnt_minus1; i++) {
            reader.readUe();
            reader.readUe();
            // Each CPB entry is two Exp-Golomb values and a cbr flag. The final 20 bits are four
            // 5-bit delay and length fields.
            reader.skipBitsChecked(1);
        }
        reader.skipBitsChecked(20);

        return true;
    }

    public static SpsParser parseSps(BitReader reader) {
        try {
            int profileIdc = reader.readByte();
            // Skips the 16 bits of constraint flags and level_idc that follow profile_idc.
            reader.skipBitsChecked(16);
            reader.readUe();//id

            if (profileIdc == 100 || profileIdc == 110 ||
                    profileIdc == 122 || profileIdc == 244 ||
                    profileIdc == 44 || profileIdc == 83 ||
                    profileIdc == 86 || profileIdc == 118 ||
                    profileIdc == 128 || profileIdc == 138 ||
                    profileIdc == 144) {
                int chromaFormatId = reader.readUe();
                if (chromaFormatId == 3) {
                    reader.skipBitsChecked(1);
                }

                reader.readUe();// bit_depth_luma_minus8
                reader.readUe();// bit_depth_chroma_minus8
                reader.skipBitsChecked(1);

                if (reader.readBit() != 0) {
                    int i = 0;
                    // chroma_format_idc 3 has 12 scaling lists instead of 8. The first 6 lists
                    // hold 16 entries and the rest hold 64.
                    int listCount = (chromaFormatId != 3) ? 8 : 12;
                    while (i < (listCount)) {
                        if (reader.readBit() != 0) {
                            if (i < 6) {
                                skipScalingList(reader, 16);
                            } else {
                                skipScalingList(reader, 64);
                            }
                        }
                        i++;
                    }
                }
            }

            reader.readUe();//log2_max_frame_num_minus4
            int picOrderCntType = reader.readUe();

            if (picOrderCntType == 0) {
                reader.readUe();//log2_max_pic_order_cnt_lsb_minus4
            } else if (picOrderCntType == 1) {
                reader.skipBitsChecked(1);
                reader.readSe();
                reader.readSe();
                int count = reader.readUe();
                // Caps the number of offsets at 1024, the same limit used for the HRD count.
                if (count > 1024) {
                    return null;
                }

                for (int i = 0; i < count; i++) {
                    reader.readSe();
                }
            }

            reader.readUe();//max_num_ref_frames
            reader.skipBitsChecked(1);
            int picWidthMbsMinus1 = reader.readUe();
            int picHeightMapUnitsMinus1 = reader.readUe();
            int fFame_mbsOnly = reader.readBit();
            if (fFame_mbsOnly == 0) {
                reader.skipBitsChecked(1);
            }

            reader.skipBitsChecked(1);

            int frameCropLeftOffset = 0, frameCropRightOffset = 0, frameCropTopOffset = 0, frameCropBottomOffset = 0;
            if (reader.readBit() != 0) {
                frameCropLeftOffset = reader.readUe();
                frameCropRightOffset = reader.readUe();
                frameCropTopOffset = reader.readUe();
                frameCropBottomOffset = reader.readUe();
            }

            SpsParser res = new SpsParser();
            // Crop offsets count in steps of two pixels. For example, picWidthMbsMinus1 119 gives
            // 120 × 16 = 1920. picHeightMapUnitsMinus1 67 with frame_mbs_only 1 gives 1088, and a
            // bottom crop of 4 removes 8 rows, giving 1080.
            res.width = ((picWidthMbsMinus1 + 1) * 16 - frameCropLeftOffset * 2 - frameCropRightOffset * 2);
            // When frame_mbs_only is 0, the map units are field pairs, so the height and the vertical crop step double.
            res.height = ((2 - fFame_mbsOnly) * (picHeightMapUnitsMinus1 + 1) * 16) - (frameCropTopOffset * 2 + frameCropBottomOffset * 2) * (2 - fFame_mbsOnly);

            if (reader.readBit() != 0) {
                if (reader.readBit() != 0) {
                    // aspect_ratio_idc 255 means that two 16-bit aspect values follow.
                    if (reader.readByte() == 0xFF) {//sar_w + sar_h
                        reader.skipBitsChecked(32);
                    }
                }

                if (reader.readBit() != 0) {//overscan_info_present_flag
                    reader.skipBitsChecked(1);//overscan_appropriate_flag
                }

                if (reader.readBit() != 0) {
                    reader.skipBitsChecked(4);//video_format + video_full_range_flag
                    if (reader.readBit() != 0) {//colour_description_present_flag
                        reader.skipBitsChecked(24);//colour_primaries + transfer_characteristics + matrix_coefficients
                    }
                }

                if (reader.readBit() != 0) {//chroma_loc_info_present_flag
                    reader.readUe();//chroma_sample_loc_type_top_field
                    reader.readUe();
                }

                if (reader.readBit() != 0) {//timing_info_present_flag
                    // A 32-bit num_units_in_tick, a 32-bit time_scale and a 1-bit flag make 65
                    // bits.
                    reader.skipBitsChecked(65);//num_units_in_tick + time_scale + fixed_frame_rate_flag
                }

                int nalHrdParams = reader.readBit();
                if (nalHrdParams != 0 && !skipHrdParameters(reader)) {
                    return null;
                }
                int vclHrdParams = reader.readBit();
                if (vclHrdParams != 0 && !skipHrdParameters(reader)) {
                    return null;
                }
                // low_delay_hrd_flag is present only when at least one HRD block was present.
                if (nalHrdParams != 0 || vclHrdParams != 0) {
                    reader.skipBitsChecked(1);
                }

                // Skips pic_struct_present_flag, then the bitstream restriction block, which is a
                // flag and six Exp-Golomb values.
                reader.skipBitsChecked(1);
                if (reader.readBit() != 0) {
                    reader.skipBitsChecked(1);
                    reader.readUe();
                    reader.readUe();
                    reader.readUe();
                    reader.readUe();
                    reader.readUe();
                    reader.readUe();
                }
            }

            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
