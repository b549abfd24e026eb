package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Endpoints of the server stand-in that the location jobs call: /geocode names the place at a
 * point, /notification/filter keeps the user's geofences (create, update, delete, list).
 */
final class LocationEndpoints {
    private static final String FILTER = "/notification/filter";

    private LocationEndpoints() {
    }

    static void register(StubServer server) {
        LocationData data = server.store.location;
        // The place at latitude,longitude: a known zip area gives all four parts, a point elsewhere
        // in a known country only the country, anywhere else no part.
        server.route("GET", "/geocode", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            double latitude = Double.parseDouble(request.query.get("latitude"));
            double longitude = Double.parseDouble(request.query.get("longitude"));
            JsonObject detail = new JsonObject();
            LocationData.Place place = data.placeAt(latitude, longitude);
            LocationData.Country country = data.countryAt(latitude, longitude);
            if (place != null) {
                detail.addProperty("country", place.country);
                detail.addProperty("state", place.state);
                detail.addProperty("city", place.city);
                detail.addProperty("zipcode", place.zipcode);
            } else if (country != null) {
                detail.addProperty("country", country.name);
            }
            return StubServer.Reply.ok("Location found", detail);
        });
        server.route("POST", FILTER, request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            Map<String, String> fields = request.form();
            String missing = missingField(fields);
            if (missing != null) {
                return StubServer.Reply.error(400, "A filter needs its " + missing);
            }
            return StubServer.Reply.ok("Filter created", json(data.addFilter(request.user.email, fields)));
        });
        server.route("GET", FILTER, request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            String type = request.query.get("type");
            JsonArray list = new JsonArray();
            for (LocationData.Filter filter : data.filters.values()) {
                if (filter.owner.equals(request.user.email) && (type == null || type.equals(filter.fields.get("type")))) {
                    list.add(json(filter));
                }
            }
            return StubServer.Reply.ok("Filters", list);
        });
        server.route("PUT", FILTER + "/*", request -> {
            LocationData.Filter filter = owned(data, request);
            if (filter == null) {
                return request.user == null ? StubServer.Reply.unauthorized() : StubServer.Reply.error(404, "No such filter");
            }
            Map<String, String> fields = request.form();
            String missing = missingField(fields);
            if (missing != null) {
                return StubServer.Reply.error(400, "A filter needs its " + missing);
            }
            filter.fields = fields;
            return StubServer.Reply.ok("Filter updated", json(filter));
        });
        server.route("DELETE", FILTER + "/*", request -> {
            LocationData.Filter filter = owned(data, request);
            if (filter == null) {
                return request.user == null ? StubServer.Reply.unauthorized() : StubServer.Reply.error(404, "No such filter");
            }
            data.filters.remove(filter.uuid);
            return StubServer.Reply.ok("Filter deleted", null);
        });
    }

    private static String missingField(Map<String, String> fields) {
        for (String name : new String[]{"name", "type", "latitude", "longitude"}) {
            if (fields.getOrDefault(name, "").isEmpty()) {
                return name;
            }
        }
        return null;
    }

    /** The filter the path names, when it belongs to the signed-in user. */
    private static LocationData.Filter owned(LocationData data, StubServer.Request request) {
        LocationData.Filter filter = data.filters.get(request.path.substring(FILTER.length() + 1));
        return request.user != null && filter != null && filter.owner.equals(request.user.email) ? filter : null;
    }

    private static JsonObject json(LocationData.Filter filter) {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", filter.uuid);
        for (Map.Entry<String, String> field : filter.fields.entrySet()) {
            if (!field.getKey().equals("uuid")) {
                json.addProperty(field.getKey(), field.getValue());
            }
        }
        return json;
    }
}
