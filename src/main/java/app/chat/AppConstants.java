package app.chat;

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
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
