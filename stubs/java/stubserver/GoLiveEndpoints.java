package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Go-live endpoints of the server stand-in.
 */
final class GoLiveEndpoints {
    private GoLiveEndpoints() {
    }

    static void register(StubServer server) {
        GoLiveData data = server.store.goLive;
        // The broadcaster ends (status=false) or marks live a broadcast of the signed-in user.
        server.route("POST", "/setTimeForLiveBroadcast", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            Map<String, String> form = request.form();
            String uniqueId = form.getOrDefault("uniqueid", "");
            if (uniqueId.isEmpty()) {
                return StubServer.Reply.error(400, "uniqueid is required");
            }
            if (!request.user.uuid.equals(form.get("useruuid"))) {
                return StubServer.Reply.error(403, "This broadcast belongs to another user");
            }
            GoLiveData.Broadcast broadcast = data.broadcast(uniqueId);
            broadcast.userUuid = request.user.uuid;
            broadcast.displayName = form.getOrDefault("displayname", request.user.displayName);
            broadcast.streamingId = form.getOrDefault("streamingid", broadcast.streamingId);
            broadcast.live = Boolean.parseBoolean(form.get("status"));
            broadcast.endedAt = broadcast.live ? 0 : Long.parseLong(form.getOrDefault("timestamp", "0"));
            JsonObject detail = new JsonObject();
            detail.addProperty("uniqueid", uniqueId);
            detail.addProperty("streamingid", broadcast.streamingId);
            detail.addProperty("status", broadcast.live);
            detail.addProperty("timestamp", broadcast.endedAt);
            return StubServer.Reply.ok(broadcast.live ? "Broadcast is live" : "Broadcast ended", detail);
        });
    }
}
