package app.util;

import android.widget.EditText;

/**
 * Small text helpers the screens share.
 */
public final class UrlBuilder {
    public static String getTrimmedText(EditText field) {
        return field.getText().toString().trim();
    }

    // home screen
    public static String concat(String a, String b) {
        return a + b;
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
