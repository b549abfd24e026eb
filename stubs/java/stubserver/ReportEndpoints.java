package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * Endpoints of the server stand-in that the report screens call (the report itself goes to POST
 * /incident, in HomeEndpoints): channel memberships and pictures, the severity group, place names,
 * custom field groups, user QR codes and SMART Health Cards.
 */
final class ReportEndpoints {
    private ReportEndpoints() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        ReportData data = store.reports;
        // The channels a user (uuid) is a member of.
        server.route("GET", "/membershipTips", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            String user = request.query.getOrDefault("user", "");
            JsonArray channels = new JsonArray();
            for (ReportData.Channel channel : data.channels.values()) {
                if (channel.members.contains(user)) {
                    JsonObject json = new JsonObject();
                    json.addProperty("name", channel.name);
                    json.addProperty("description", channel.description);
                    json.addProperty("uuid", channel.uuid);
                    json.addProperty("channelPicture", channel.pictureName());
                    json.addProperty("tips", channel.tips);
                    json.addProperty("secret", channel.secret);
                    json.addProperty("private", channel.isPrivate);
                    json.addProperty("notifications", channel.notifications);
                    channels.add(json);
                }
            }
            JsonObject detail = new JsonObject();
            detail.addProperty("total", channels.size());
            detail.add("channels", channels);
            return StubServer.Reply.ok("Channels", detail);
        });
        // A channel's picture, by the name the channel list gives.
        server.route("GET", "/picture/*", request -> {
            String name = request.path.substring("/picture/".length());
            for (ReportData.Channel channel : data.channels.values()) {
                if (channel.pictureName().equals(name) && channel.picture != null) {
                    return StubServer.Reply.bytes("image/png", channel.picture);
                }
            }
            return StubServer.Reply.error(404, "No such picture");
        });
        // Whether the user (uuid) may give a report a severity.
        server.route("POST", "/incident/checkforusergroup", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            boolean member = data.severityGroup.contains(request.form().getOrDefault("uuid", ""));
            return StubServer.Reply.of(200, member ? "In the group" : "Not in the group",
                    new JsonPrimitive(member));
        });
        // The custom field groups of the given channels (comma list), in their order.
        server.route("GET", "/customfieldgroup", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            JsonArray channels = new JsonArray();
            JsonArray groups = new JsonArray();
            for (String uuid : request.query.getOrDefault("channeluuid", "").split(",")) {
                ReportData.Channel channel = data.channels.get(uuid);
                if (channel != null && channel.fieldGroup != null) {
                    channels.add(uuid);
                    JsonObject group = new JsonObject();
                    group.addProperty("groupname", channel.fieldGroup.name);
                    group.addProperty("channeluuid", uuid);
                    group.addProperty("failchanneluuid", channel.fieldGroup.failChannel != null ? channel.fieldGroup.failChannel : uuid);
                    group.add("fields", channel.fieldGroup.fields);
                    groups.add(group);
                }
            }
            JsonObject detail = new JsonObject();
            detail.add("channels", channels);
            detail.add("groups", groups);
            return groups.size() == 0 ? StubServer.Reply.of(404, "No custom field group", detail)
                    : StubServer.Reply.ok("Custom field groups", detail);
        });
        // A user's QR code, "<user uuid>$<time stamp>": whose it is.
        server.route("PUT", "/userqrcodestatus", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            String[] code = request.form().getOrDefault("useridwithtoken", "").split("\\$");
            Store.User user = store.userByUuid(code[0]);
            if (user == null || code.length != 2 || !code[1].matches("\\d+")) {
                return StubServer.Reply.error(404, "This QR code is not valid");
            }
            JsonObject detail = new JsonObject();
            detail.addProperty("useruuid", user.uuid);
            return StubServer.Reply.ok("QR code of " + user.displayName, detail);
        });
        // A scanned SMART Health Card ("shc:/" and two digits per character of its JWS), kept as a
        // report of the signed-in user in the given channel.
        server.route("POST", "/SmartHealthCardIncident", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            Map<String, String> form = request.form();
            String card = form.getOrDefault("scannedQRData", "");
            String channel = form.getOrDefault("channeluuid", "");
            if (!card.matches("shc:/(\\d\\d)+") || !data.channels.containsKey(channel)) {
                return StubServer.Reply.error(400, "Not a SMART Health Card for a known channel");
            }
            StringBuilder jws = new StringBuilder();
            for (int i = 5; i < card.length(); i += 2) {
                jws.append((char) (Integer.parseInt(card.substring(i, i + 2)) + 45));
            }
            if (jws.toString().split("\\.", -1).length != 3) {
                return StubServer.Reply.error(400, "Not a SMART Health Card");
            }
            ReportData.Report report = new ReportData.Report(request.user.email, form);
            report.type = "smarthealthcard";
            report.latitude = form.get("latitude");
            report.longitude = form.get("longitude");
            report.channels.add(channel);
            report.uploadedBy = request.user.uuid;
            report.timestamp = report.receivedAt / 1000;
            report.healthCard = jws.toString();
            data.incidents.add(report);
            JsonObject detail = new JsonObject();
            detail.addProperty("uuid", report.uuid);
            return StubServer.Reply.ok("Health card received", detail);
        });
    }
}
