package app.service;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The signed-in user's session, kept in SharedPreferences: the credentials every server call sends
 * as Basic auth, the community host, and what the sign-in reply told about the user.
 */
public class SessionManager {
    private static final String PREFS = "calvivex_session";
    private static SessionManager instance;
    public static SharedPreferences preferences;

    private final Context context;

    private SessionManager(Context context) {
        this.context = context;
    }

    public static synchronized SessionManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new SessionManager(app);
            preferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
        return instance;
    }

    /** Stores a successful sign-in: the typed credentials and community, and the reply's user. */
    public void saveSignIn(String email, String password, String host, JSONObject user) {
        preferences.edit()
                .putString("username", email)
                .putString("password", password)
                .putString("host", host)
                .putString("authToken", user.optString("authToken"))
                .putString("userEmail", user.optString("email", email))
                .putString("userUuid", user.optString("uuid"))
                .putString("displayName", user.optString("displayName"))
                .putBoolean("isAdmin", user.optBoolean("isAdmin"))
                // home screen
                .putBoolean("publicCameraEnabled", user.optBoolean("publicCameraEnabled"))
                .putInt("maxVideoDuration", user.optInt("maxVideoDuration"))
                .apply();
    }

    public void clearSession() {
        preferences.edit().clear().apply();
    }

    public boolean isLoggedIn() {
        return !(getAuthToken().isEmpty() && getUserEmail().isEmpty());
    }

    public String getUsername() {
        return preferences.getString("username", "");
    }

    public String getPassword() {
        return preferences.getString("password", "");
    }

    public void savePassword(String password) {
        preferences.edit().putString("password", password).apply();
    }

    /** The community host; null or empty means the default host. */
    public String getHost() {
        return preferences.getString("host", null);
    }

    public String getAuthToken() {
        return preferences.getString("authToken", "");
    }

    public String getUserEmail() {
        return preferences.getString("userEmail", "");
    }

    public String getUserUuid() {
        return preferences.getString("userUuid", "");
    }

    public String getDisplayName() {
        return preferences.getString("displayName", "");
    }

    public boolean isAdmin() {
        return preferences.getBoolean("isAdmin", false);
    }

    // Home screen: the outbox, the settings tab.

    /** The outbox: Gson JSON of List<app.outbox.OutboxItem> ("" or null when empty). */
    public String getOutboxJson() {
        return preferences.getString("outboxJson", "");
    }

    public void setOutboxJson(String json) {
        preferences.edit().putString("outboxJson", json).apply();
    }

    public boolean isPublicCameraEnabled() {
        return preferences.getBoolean("publicCameraEnabled", false);
    }

    public void setPublicCameraEnabled(boolean enabled) {
        preferences.edit().putBoolean("publicCameraEnabled", enabled).apply();
    }

    /** The longest video a report may carry, in seconds. */
    public int getMaxVideoDuration() {
        return preferences.getInt("maxVideoDuration", 0);
    }

    // Reports: the current location a report is sent from, the count of captured media files.

    /** The last known latitude ("0.0" while none is known). */
    public String getLatitude() {
        return preferences.getString("latitude", "0.0");
    }

    public String getLongitude() {
        return preferences.getString("longitude", "0.0");
    }

    /** How many photos and videos the report screens have captured (names their files). */
    public int getCaptureCount() {
        return preferences.getInt("captureCount", 0);
    }

    public void setCaptureCount(int count) {
        preferences.edit().putInt("captureCount", count).apply();
    }
}
