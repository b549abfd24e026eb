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
}
