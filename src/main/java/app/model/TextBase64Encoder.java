package app.model;

import android.util.Base64;

public class TextBase64Encoder extends Base64Encoder {
    /**
     * text must be non-null, because getBytes runs before the file is read.
     */
    public TextBase64Encoder(String text, String filePath) {
        String encodedText = Base64.encodeToString(text.getBytes(), base64Flags);
        String encodedImage = encodeFileToBase64(filePath);
    }
}
