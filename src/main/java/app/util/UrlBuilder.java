package app.util;

import android.widget.EditText;

/**
 * Small text helpers the screens share.
 */
public final class UrlBuilder {
    public static String getTrimmedText(EditText field) {
        return field.getText().toString().trim();
    }
}
