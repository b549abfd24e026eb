/*
 * Encodes a text, a video file's bytes and a JPEG thumbnail of that video as Base64 strings, all
 * inside the constructor.
 */
package app.model;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class VideoThumbnailEncoder extends Base64Encoder {
    public String encodedText;
    public String encodedVideo;
    public String encodedThumbnail;

    public VideoThumbnailEncoder(String text, String filePath) {
        encodedText = Base64.encodeToString(text.getBytes(), base64Flags);
        encodedVideo = encodeFileToBase64(filePath);
        Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(filePath, 2);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // When no thumbnail bitmap is returned, baos stays empty and zero bytes are encoded below.
        if (bmThumbnail != null) {
            // A JPEG quality of 40 out of 100 keeps the thumbnail payload small.
            bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        }
        byte[] byteArray = baos.toByteArray();
        // Only NO_WRAP is used here, so the thumbnail uses the standard alphabet, unlike
        // encodedText.
        encodedThumbnail = Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }
}
