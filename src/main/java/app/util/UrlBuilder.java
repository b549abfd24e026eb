package app.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

    // chat
    public static String getText(EditText field) {
        return field.getText().toString();
    }

    public static String appendTwo(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    // reports
    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static View inflate(ViewGroup parent, int layout, ViewGroup root, boolean attach) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, root, attach);
    }

    // location, maps, geofences
    public static StringBuilder builderOf(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    // streams, cameras: the offset that keeps the pinch point in place, (a - b) * c + d
    public static float correctOffset(float a, float b, float c, float d) {
        return (a - b) * c + d;
    }
}
