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

    // Go live (issue 10): the broadcast under way, as the broadcaster stores it.
    public boolean isLive() {
        return preferences.getBoolean("isLive", false);
    }

    public void setLive(boolean live) {
        preferences.edit().putBoolean("isLive", live).apply();
    }

    public String getStreamingUrl() {
        return preferences.getString("streamingUrl", "");
    }

    public void setStreamingUrl(String url) {
        preferences.edit().putString("streamingUrl", url).apply();
    }

    public String getStreamingId() {
        return preferences.getString("streamingId", "");
    }

    public void setStreamingId(String id) {
        preferences.edit().putString("streamingId", id).apply();
    }
}
