/*
 * Registers /incident, which splits the raw body on & and the first =, without URL-decoding, and
 * stores the report only if it has a type and known channels.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Endpoints of the server stand-in that the home screen's jobs call: the queued reports that the
 * app sends when the network returns (the report screens send theirs to the same route).
 */
final class HomeEndpoints {
    private HomeEndpoints() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        // A report: the app's key=value&... fields, sent as they are (Base64 values, not URL-encoded);
        // it must come from a signed-in user, name its type and only channels the server holds.
        server.route("POST", "/incident", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            Map<String, String> fields = new LinkedHashMap<>();
            for (String pair : request.body.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
            ReportData.Report report = ReportData.Report.decode(request.user, fields);
            if (report.type == null || report.type.isEmpty()) {
                return StubServer.Reply.error(400, "A report needs its type");
            }
            for (String channel : report.channels) {
                if (!store.reports.channels.containsKey(channel)) {
                    return StubServer.Reply.error(400, "No such channel: " + channel);
                }
            }
            store.reports.incidents.add(report);
            JsonObject detail = new JsonObject();
            detail.addProperty("uuid", report.uuid);
            return StubServer.Reply.ok("Report received", detail);
        });
    }
}
