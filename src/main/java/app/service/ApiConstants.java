/*
 * Holds the fixed server, streaming and sharing values other classes read statically, plus three
 * non-final image strings that stay null until some code assigns them.
 */
package app.service;

/**
 * Fixed values of the app's server calls.
 */
public final class ApiConstants {
    /** API base used while no community host is stored; a placeholder, not a real domain. */
    public static final String DEFAULT_BASE_URL = "https://calvivex.example/api/mobile";

    /** Base of the requests made before sign-in, when no zone is typed. */
    public static final String baseUrl = DEFAULT_BASE_URL;

    public static final String EMAIL_PATTERN = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}";

    /** Request code of the Google Play services error dialog; SplashScreen reacts to 1. */
    public static final int PLAY_SERVICES_REQUEST_CODE = 1;

    /** Google Maps Elevation API key: none is configured. */
    public static final String apiKey = "";

    // home screen
    /** The link the settings tab's "share app" text carries; a placeholder, not a real domain. */
    public static final String shareUrl = "https://calvivex.example/app";

    // location, maps: the survey report's pass (green) and fail (red) icons, Base64 PNG
    public static String passImageData;
    public static String failImageData;
    /** the text-only report's picture, Base64 PNG (SaveTextImageRunnable, run by the new-report tab) */
    public static String textImage;

    // go live
    /** The streaming server used while the sign-in reply names none; a placeholder, not a real domain. */
    public static final String STREAMING_SERVER = "stream.backend.example";
}
