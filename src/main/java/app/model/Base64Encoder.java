/*
 * Reads a whole file into memory and returns it as one unwrapped Base64 string, and keeps URL-safe
 * flags that subclasses use for their text fields. An open or read failure is caught and printed,
 * and the method then returns its initial result.
 */
package app.model;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class Base64Encoder implements Serializable {
    /**
     * Means no line breaks and the URL-safe alphabet, with - and _ in place of + and /.
     */
    public int base64Flags;

    public Base64Encoder() {
        new ArrayList();
        base64Flags = Base64.NO_WRAP | Base64.URL_SAFE;
    }

    public String encodeFileToBase64(String path) {
        String encoded_string = "";
        try {
            File file = new File(path);

            // The buffer is sized from file.length(). A missing file reports 0, and the open on
            // the next line then throws FileNotFoundException.
            byte[] bytes = new byte[(int) file.length()];

            //read file into bytes[]
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                fileInputStream.read(bytes);
            } finally {
                // The finally block closes the stream even when read throws.
                fileInputStream.close();
            }
            // This uses only NO_WRAP, not base64Flags, so file content keeps the standard + and /
            // alphabet.
            encoded_string = Base64.encodeToString(bytes, Base64.NO_WRAP);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return encoded_string;
    }
}
