/*
 * Wraps one private SharedPreferences file as a process-wide singleton; getInstance must run
 * first, since it sets the static preferences every other method uses. saveSignIn writes the
 * session in one batch, clearSession wipes the whole file, and the remaining getter and setter
 * pairs each read and write one key shared by the home, map, chat, report and streaming screens.
 * Every write uses apply, so the next read sees the new value at once while the disk write happens
 * in the background.
 */
package app.service;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The signed-in user's session, kept in SharedPreferences: the credentials every server call sends
 * as Basic auth, the community host, and what the sign-in reply told about the user.
 */
public class SessionManager {
    /**
     * Every key below lives in this one file, which is why clearSession resets all of them
     * together.
     */
    private static final String PREFS = "calvivex_session";
    private static SessionManager instance;
    /**
     * Set only by getInstance, so every method here depends on getInstance having run first.
     */
    public static SharedPreferences preferences;

    private final Context context;

    private SessionManager(Context context) {
        this.context = context;
    }

    public static synchronized SessionManager getInstance(Context context) {
        // The application context is kept when it exists, so the singleton does not hold on to an
        // activity; a context whose application context is null is used as it is.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different context replaces both the instance and the static preferences; repeated
        // calls from the same app return the same object.
        if (instance == null || instance.context != app) {
            instance = new SessionManager(app);
            preferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
        return instance;
    }

    /** Stores a successful sign-in: the typed credentials and community, and the reply's user. */
    public void saveSignIn(String email, String password, String host, JSONObject user) {
        // All fields go through one editor and one apply, so readers never see half a sign-in.
        // Missing reply fields become "", false or 0, except userEmail, which falls back to the
        // typed email, and streamingServer, which falls back to STREAMING_SERVER; user must not be
        // null.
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
                // go live
                .putString("streamingServer", user.optString("streamingServer", ApiConstants.STREAMING_SERVER))
                // incident map (read as preferences' "UserTrackingViewable")
                .putString("UserTrackingViewable", user.optString("userTrackingViewable"))
                .apply();
    }

    public void clearSession() {
        // Removes every key, not only the sign-in ones: the outbox, channel indices, map settings
        // and capture count go too, and notificationsEnabled returns to its default of true.
        preferences.edit().clear().apply();
    }

    public boolean isLoggedIn() {
        // Counts as signed in when either the token or the email is non-empty; only both being
        // empty means signed out, so a reply with no authToken still signs in through the stored
        // email.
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
        // Unlike the other strings here, this defaults to null, so callers must handle both null
        // and empty.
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
        // Returns 0 both before sign-in and when the reply carried no maxVideoDuration.
        return preferences.getInt("maxVideoDuration", 0);
    }

    // chat
    /** The push token the chat client registers; null while none is stored. */
    public String getDeviceToken() {
        return preferences.getString("deviceToken", null);
    }

    /** The last message index the chat list saw in a channel; "0" until one is stored. */
    public String getChannelLastIndex(String channelSid) {
        // Each channel gets its own key; for example, sid CH1 is stored under
        // channelLastIndex_CH1. The index is kept as text, so callers must parse it.
        return preferences.getString("channelLastIndex_" + channelSid, "0");
    }

    public void setChannelLastIndex(String channelSid, String index) {
        preferences.edit().putString("channelLastIndex_" + channelSid, index).apply();
    }

    // Location, maps, geofences: the last known position, the map feed's mode, state and style.

    /** The last known latitude as text ("" when none is known). */
    public String getLatitude() {
        // Coordinates are stored as strings, so readers must parse them and handle the empty
        // default.
        return preferences.getString("latitude", "");
    }

    public void setLatitude(String latitude) {
        preferences.edit().putString("latitude", latitude).apply();
    }

    public String getLongitude() {
        return preferences.getString("longitude", "");
    }

    public void setLongitude(String longitude) {
        preferences.edit().putString("longitude", longitude).apply();
    }

    /** The map feed's mode: 0 my geo, 1 my bubble, 2 my world, 3 my reports, 4 my assignments. */
    public int getFeedMode() {
        return preferences.getInt("feedMode", 0);
    }

    public void setFeedMode(int mode) {
        preferences.edit().putInt("feedMode", mode).apply();
    }

    /** The incident states the map shows: 0 all, 1 open, 2 pending, 3 cleared. */
    public int getMapState() {
        return preferences.getInt("mapState", 0);
    }

    public void setMapState(int state) {
        preferences.edit().putInt("mapState", state).apply();
    }

    /** The map style's label (satellite, dynamic or static floor plans); "" before one is picked. */
    public String getMapStyle() {
        return preferences.getString("mapStyle", "");
    }

    public void setMapStyle(String style) {
        preferences.edit().putString("mapStyle", style).apply();
    }

    /** Whether the map follows the device's location (the location toggle). */
    public boolean isTracking() {
        return preferences.getBoolean("tracking", false);
    }

    public void setTracking(boolean tracking) {
        preferences.edit().putBoolean("tracking", tracking).apply();
    }

    // Reports: the count of captured media files.

    /** How many photos and videos the report screens have captured (names their files). */
    public int getCaptureCount() {
        // Nothing here increments the count; callers read it and write the new value back with
        // setCaptureCount.
        return preferences.getInt("captureCount", 0);
    }

    public void setCaptureCount(int count) {
        preferences.edit().putInt("captureCount", count).apply();
    }

    // push
    /** Whether push messages are shown; on until the user turns them off. */
    public boolean isNotificationsEnabled() {
        // This is the only boolean here that defaults to true, so a fresh install, or one after
        // clearSession, shows push messages.
        return preferences.getBoolean("notificationsEnabled", true);
    }

    public void setNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean("notificationsEnabled", enabled).apply();
    }

    /** The text of the last go-live request: PostIncidentForGoLive starts the video's description from it ("Message"). */
    public void setGoLiveMessage(String message) {
        preferences.edit().putString("Message", message).apply();
    }

    // Go live: the broadcast under way, as the broadcaster stores it.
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

    // Feeds, notes, notification settings: the push token the server registers.
    public void setDeviceToken(String token) {
        preferences.edit().putString("deviceToken", token).apply();
    }

    // Go live (the go-live tab): the streaming server, the broadcast's recording waiting
    // to be posted, the admin's go-live request.

    /** The streaming server's host (incoming stream URLs, recordings), as the sign-in reply names it. */
    public String getStreamingServer() {
        // Before any sign-in this falls back to STREAMING_SERVER; saveSignIn always writes a
        // value, using the same fallback when the reply names no server.
        return preferences.getString("streamingServer", ApiConstants.STREAMING_SERVER);
    }

    /** A broadcast ended and its recording waits to be posted as a report (the go-live tab offers it). */
    public void setDraftPending(boolean pending) {
        // The key differs from the method name; any reader of this flag must use
        // CreateIncidentForLarixBroadcast exactly as it stands.
        preferences.edit().putBoolean("CreateIncidentForLarixBroadcast", pending).apply();
    }

    public void setDraftLatitude(String latitude) {
        preferences.edit().putString("draftLatitude", latitude).apply();
    }

    public void setDraftLongitude(String longitude) {
        preferences.edit().putString("draftLongitude", longitude).apply();
    }

    /** Whether a report is being written to the outbox. */
    public void setOutboxSaving(boolean saving) {
        preferences.edit().putBoolean("outboxSaving", saving).apply();
    }

    /** The home screen's state when the last go-live request was sent. */
    public void setLastState(String state) {
        preferences.edit().putString("lastState", state).apply();
    }
}
