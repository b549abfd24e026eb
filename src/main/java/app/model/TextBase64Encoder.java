/*
 * Encodes a text with the inherited URL-safe, unwrapped flags, and a file's bytes as standard
 * Base64.
 */
package app.model;

import android.util.Base64;

public class TextBase64Encoder extends Base64Encoder {
    public String encodedText;
    public String encodedImage;

    public TextBase64Encoder(String text, String filePath) {
        encodedText = Base64.encodeToString(text.getBytes(), base64Flags);
        encodedImage = encodeFileToBase64(filePath);
    }
}
