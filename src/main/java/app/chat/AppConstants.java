/*
 * Static holder read and written across screens: map defaults, report-composer settings and the
 * picked location, with no locks around any of them. It also has stateless helpers that turn a
 * drawable into a bitmap, resolve a media Uri to a file path, convert an EXIF coordinate to
 * degrees and format epoch times as text.
 */
package app.chat;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * State and helpers the app's screens share.
 */
public final class AppConstants {
    // Location and maps.
    /** Where the map feed centres when no fix is known. */
    public static double defaultLatitude, defaultLongitude;
    /** The user kind the map feed's incident query names. */
    public static String userType = "user";
    /** The Play services client that the background location updates were requested through. */
    public static com.google.android.gms.common.api.GoogleApiClient apiClient;

    /** A drawable drawn at its own size onto a new bitmap (the survey icons). */
    public static android.graphics.Bitmap drawableToBitmap(android.graphics.drawable.Drawable drawable) {
        // Math.max(1, ...) covers drawables with no intrinsic size, which report -1;
        // Bitmap.createBitmap throws on a width or height below 1.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        // The bounds cover the whole bitmap, so the drawable is drawn at its intrinsic size, or
        // into a single pixel in the 1x1 fallback.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // Reports: the report composers, the location picker.

    /** 0.0 means unknown: the composer then looks the elevation up. */
    public static double defaultElevation;

    /** The device's fix becomes the position (and elevation) of reports without their own. */
    public static void useDeviceFix(android.location.Location location) {
        defaultLatitude = location.getLatitude();
        defaultLongitude = location.getLongitude();
        // Chained assignment gives LocationState.elevation the same altitude; Location.getAltitude
        // returns 0.0 when the fix has none, which keeps the composer's lookup in effect.
        defaultElevation = LocationState.elevation = location.getAltitude();
    }
    public static boolean isReportPending;
    /** "Take Photo", "Take Video" or "Choose from Library". */
    public static String captureSource;
    public static int maxVideoSeconds;
    public static long maxVideoDurationMs;
    /** The point picked on SelectLocationScreen. */
    public static String latitudeText, longitudeText;
    /** The extra SelectLocationScreen gives PostFeedScreen to say the location was picked there. */
    public static String extraKey = "From", extraValue = "SelectLocationScreen";

    /** The file behind a picked or captured media Uri; null when it has none. */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // A file: Uri already names its path, so only other schemes go through the content
        // resolver.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // try-with-resources closes the cursor, and a null cursor is allowed and skipped at close.
        // No row, or any RuntimeException from the provider (for example an unsupported DATA
        // column), gives null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** An EXIF rational coordinate "d/1,m/1,s/100" in decimal degrees. */
    public static double parseCoordinate(String rational) {
        String[] parts = rational.split(",");
        double degrees = 0;
        for (int i = 0; i < parts.length; i++) {
            String[] fraction = parts[i].trim().split("/");
            // Each part is numerator over denominator, divided by 60^i: "40/1,26/1,4630/100" gives
            // 40 + 26/60 + 46.3/3600, about 40.4462.
            degrees += Double.parseDouble(fraction[0]) / Double.parseDouble(fraction[1]) / Math.pow(60, i);
        }
        return degrees;
    }

    /** The date of an epoch time in milliseconds, as the report screens show it ("MMM dd, yyyy"). */
    public static String formatDate(long millis) {
        // A new SimpleDateFormat is made on each call because the class is not thread-safe; the
        // default locale and time zone apply.
        return new SimpleDateFormat("MMM dd, yyyy").format(new Date(millis));
    }

    /** The time of an epoch time in milliseconds ("HH:mm:ss"). */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("HH:mm:ss").format(new Date(millis));
    }
}
