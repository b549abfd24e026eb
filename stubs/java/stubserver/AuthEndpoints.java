package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Sign-in, registration and password endpoints of the server stand-in.
 */
final class AuthEndpoints {
    private AuthEndpoints() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        // Sign in: Basic auth of email and password; the reply's detail is the user.
        server.route("GET", "/login", request -> request.user == null
                ? StubServer.Reply.unauthorized()
                : StubServer.Reply.ok("Signed in", userJson(request.user, store)));
        // Register: a new user from the form; an email can be registered once.
        server.route("POST", "/register", request -> {
            Map<String, String> form = request.form();
            String email = form.getOrDefault("email", "");
            String password = form.getOrDefault("password", "");
            if (email.isEmpty() || password.isEmpty()) {
                return StubServer.Reply.error(400, "Email and password are required");
            }
            if (store.user(email) != null) {
                return StubServer.Reply.error(409, "This email is already registered");
            }
            Store.User user = store.addUser(email, password, form.getOrDefault("displayname", email), false);
            user.phone = form.getOrDefault("phone", "");
            user.country = form.getOrDefault("country", "");
            return StubServer.Reply.ok("Registration successful, you can sign in now", userJson(user, store));
        });
        // Forgotten password: a reset is "sent" to a known email only.
        server.route("GET", "/passwordreset", request -> {
            Store.User user = store.user(request.query.getOrDefault("email", ""));
            if (user == null) {
                return StubServer.Reply.error(404, "No account uses this email");
            }
            user.resetsSent++;
            return StubServer.Reply.ok("A password reset was sent to " + user.email, null);
        });
        // Change password: the signed-in user's old password must match the stored one.
        server.route("POST", "/passwordreset", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            Map<String, String> form = request.form();
            if (!request.user.password.equals(form.get("oldpassword"))) {
                return StubServer.Reply.error(403, "The current password is wrong");
            }
            String newPassword = form.getOrDefault("newpassword", "");
            if (newPassword.isEmpty()) {
                return StubServer.Reply.error(400, "A new password is required");
            }
            request.user.password = newPassword;
            return StubServer.Reply.ok("Password changed", null);
        });
    }

    static JsonObject userJson(Store.User user, Store store) {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", user.uuid);
        json.addProperty("email", user.email);
        json.addProperty("displayName", user.displayName);
        json.addProperty("authToken", user.authToken);
        json.addProperty("isAdmin", user.admin);
        // home screen
        json.addProperty("publicCameraEnabled", user.publicCameraEnabled);
        json.addProperty("maxVideoDuration", user.maxVideoDuration);
        // go live: the streaming server the community uses
        json.addProperty("streamingServer", store.goLive.streamingServer);
        // incident map
        json.addProperty("userTrackingViewable", user.userTrackingViewable);
        return json;
    }
}
