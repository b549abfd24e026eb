package stubserver;

import java.util.Map;

/**
 * Endpoints of the server stand-in that the home screen's jobs call: the queued reports that the
 * app sends when the network returns.
 */
final class HomeEndpoints {
    private HomeEndpoints() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        // A report: the app's key=value&... fields; it must come from a signed-in user and name its type.
        server.route("POST", "/incident", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            Map<String, String> fields = request.form();
            if (fields.getOrDefault("type", "").isEmpty()) {
                return StubServer.Reply.error(400, "A report needs its type");
            }
            store.reports.incidents.add(new ReportData.Report(request.user.email, fields));
            return StubServer.Reply.ok("Report received", null);
        });
    }
}
