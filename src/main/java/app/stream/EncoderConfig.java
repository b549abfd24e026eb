/*
 * Default video encoding settings: H.264, 2,000,000 bit/s, 30 fps, key frame interval 2.
 */
package app.stream;

import android.media.MediaFormat;

public class EncoderConfig {
    public Streamer.Facing resolution;
    public String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;        // Video/AVC == H.264
    public int bitRate = 2000000;                // 2000Kbps
    public float frameRate = 30.0F;
    public int keyFrameInterval = 2;
}
