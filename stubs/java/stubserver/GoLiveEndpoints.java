package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Go-live endpoints of the server stand-in, and those of the streaming server (below /api/golive,
 * on the same stand-in): the incoming stream's URL on the RTMP ingest, and the recordings.
 */
final class GoLiveEndpoints {
    /** the streaming server's API */
    static final String STREAMING = "/api/golive";

    private GoLiveEndpoints() {
    }

    /** A reply with fields beside httpCode and message (the go-live calls read some at the top). */
    private static StubServer.Reply json(String message, JsonObject fields) {
        fields.addProperty("httpCode", 200);
        fields.addProperty("message", message);
        return StubServer.Reply.bytes("application/json", fields.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonArray array(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    static void register(StubServer server) {
        GoLiveData data = server.store.goLive;
        ReportData reports = server.store.reports;
        data.streamingServer = server.host();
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
        // Whether the signed-in user is an admin (status, at the top of the reply).
        server.route("POST", "/checkAdminOrNot", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", request.user.admin);
            return json(request.user.admin ? "Admin" : "Not an admin", reply);
        });
        // The users an admin can ask to go live: parallel arrays of names, uuids and emails.
        server.route("POST", "/getUsersListForGoLive", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            if (!request.user.admin) {
                return StubServer.Reply.error(403, "Only admins can ask users to go live");
            }
            List<String> names = new ArrayList<>(), uuids = new ArrayList<>(), emails = new ArrayList<>();
            for (Store.User user : server.store.users()) {
                names.add(user.displayName);
                uuids.add(user.uuid);
                emails.add(user.email);
            }
            JsonObject detail = new JsonObject();
            detail.add("displayname", array(names));
            detail.add("uuid", array(uuids));
            detail.add("email", array(emails));
            return StubServer.Reply.ok("Users", detail);
        });
        // An admin asks members (comma-separated uuids and names) to go live.
        server.route("POST", "/requestBroadcast", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            Map<String, String> form = request.form();
            if (!request.user.admin || !request.user.uuid.equals(form.get("orgadmin_useruuid"))) {
                return StubServer.Reply.error(403, "Only admins can ask users to go live");
            }
            List<String> members = Arrays.asList(form.getOrDefault("orgmember_useruuid", "").split(","));
            for (String uuid : members) {
                if (server.store.userByUuid(uuid) == null) {
                    return StubServer.Reply.error(400, "Unknown user: " + uuid);
                }
            }
            GoLiveData.Request goLive = new GoLiveData.Request();
            goLive.adminUuid = request.user.uuid;
            goLive.adminName = form.getOrDefault("orgadmin_displayname", "");
            goLive.memberUuids = members;
            goLive.memberNames = Arrays.asList(form.getOrDefault("orgmember_displayname", "").split(","));
            goLive.message = form.getOrDefault("message", "");
            data.requests.add(goLive);
            return StubServer.Reply.ok("Request sent", null);
        });
        // A broadcast begins on the chosen channels (the user's own); the reply carries the
        // streaming server's token (jwtToken) and the broadcast's unique id.
        server.route("POST", "/goLiveByUserWithChannelsResponse", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            Map<String, String> form = request.form();
            String streamingId = form.getOrDefault("streamingid", "");
            if (!request.user.uuid.equals(form.get("useruuid")) || streamingId.isEmpty()) {
                return StubServer.Reply.error(400, "useruuid and streamingid are required");
            }
            String channels = form.getOrDefault("channeluuid", "");
            for (String uuid : channels.split(",")) {
                ReportData.Channel channel = reports.channels.get(uuid);
                if (channel == null || !channel.members.contains(request.user.uuid)) {
                    return StubServer.Reply.error(403, "Not a member of channel " + uuid);
                }
            }
            GoLiveData.Broadcast broadcast = data.begin();
            broadcast.userUuid = request.user.uuid;
            broadcast.displayName = form.getOrDefault("displayname", request.user.displayName);
            broadcast.streamingId = streamingId;
            broadcast.channels = channels;
            broadcast.message = form.getOrDefault("message", "");
            JsonObject begin = new JsonObject();
            begin.addProperty("uniqueid", broadcast.uniqueId);
            JsonObject detail = new JsonObject();
            detail.add("live_broadcast_begin_for_user", begin);
            JsonObject reply = new JsonObject();
            reply.addProperty("jwtToken", broadcast.jwtToken);
            reply.add("detail", detail);
            return json("Broadcast started", reply);
        });
        // The other users' live broadcasts: parallel arrays of names, uuids and stream URLs.
        server.route("GET", "/goLiveUpdateActiveUsers", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            List<String> names = new ArrayList<>(), uuids = new ArrayList<>(), urls = new ArrayList<>();
            for (GoLiveData.Broadcast broadcast : data.broadcasts.values()) {
                if (broadcast.live && !request.user.uuid.equals(broadcast.userUuid)) {
                    names.add(broadcast.displayName);
                    uuids.add(broadcast.userUuid);
                    urls.add(data.streamUrl(broadcast.streamingId));
                }
            }
            JsonObject detail = new JsonObject();
            detail.add("displayname", array(names));
            detail.add("uuid", array(uuids));
            detail.add("streamingURL", array(urls));
            return StubServer.Reply.ok("Active users", detail);
        });

        // The streaming server: the URL to publish a live broadcast's stream to (Bearer: its token).
        server.route("GET", STREAMING + "/incoming/streams/*", request -> {
            String streamingId = request.path.substring((STREAMING + "/incoming/streams/").length());
            GoLiveData.Broadcast broadcast = data.byStreamingId(streamingId);
            if (broadcast == null || !broadcast.live) {
                return StubServer.Reply.error(404, "No live broadcast " + streamingId);
            }
            if (!("Bearer " + broadcast.jwtToken).equals(request.exchange.getRequestHeaders().getFirst("Authorization"))) {
                return StubServer.Reply.unauthorized();
            }
            return StubServer.Reply.bytes("text/plain", data.streamUrl(streamingId).getBytes(StandardCharsets.UTF_8));
        });
        // A stream's recording, by its name.
        server.route("GET", STREAMING + "/recordings/*", request -> {
            String name = request.path.substring((STREAMING + "/recordings/").length()).replaceFirst("\\.mp4$", "");
            byte[] recording = data.recording(name);
            return recording == null ? StubServer.Reply.error(404, "No recording " + name) : StubServer.Reply.bytes("video/mp4", recording);
        });
    }
}
