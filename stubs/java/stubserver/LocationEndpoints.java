package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

/**
 * Endpoints of the server stand-in that the location jobs call: /geocode names the place at a
 * point, /notification/filter keeps the user's geofences (create, update, delete, list), the
 * incident map's /map/items, /map/trackedusers, /golive/request and /camera/sync, and the location
 * map's /cameras and each camera's stream (/camera/UUID/sldp).
 */
final class LocationEndpoints {
    private static final String FILTER = "/notification/filter";

    private LocationEndpoints() {
    }

    static void register(StubServer server) {
        LocationData data = server.store.location;
        registerMap(server, data);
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

    /** The incident map's endpoints: what lies in a region, a GoLive request, an EGS camera sync. */
    private static void registerMap(StubServer server, LocationData data) {
        server.route("GET", "/map/items", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            double south = Double.parseDouble(request.query.get("minlatitude"));
            double west = Double.parseDouble(request.query.get("minlongitude"));
            double north = Double.parseDouble(request.query.get("maxlatitude"));
            double east = Double.parseDouble(request.query.get("maxlongitude"));
            JsonArray list = new JsonArray();
            for (LocationData.MapItem item : data.mapItems) {
                if (item.latitude >= south && item.latitude <= north && item.longitude >= west && item.longitude <= east) {
                    list.add(json(item));
                }
            }
            return StubServer.Reply.ok("Map items", list);
        });
        // The users whose position the requester may see; admin=1 (an admin's view) also those only
        // admins may see.
        server.route("GET", "/map/trackedusers", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            boolean admin = "1".equals(request.query.get("admin"));
            if (admin && !request.user.admin) {
                return StubServer.Reply.error(403, "Only an admin sees every tracked user");
            }
            JsonArray list = new JsonArray();
            for (LocationData.MapItem item : data.mapItems) {
                if (item.kind.equals("user") && (admin || !"admin".equals(item.type))) {
                    list.add(json(item));
                }
            }
            return StubServer.Reply.ok("Tracked users", list);
        });
        registerCameras(server, data);
        server.route("POST", "/golive/request", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            Map<String, String> form = request.form();
            if (form.getOrDefault("useruuid", "").isEmpty()) {
                return StubServer.Reply.error(400, "A GoLive request needs its user");
            }
            data.goLiveRequests.add(new String[]{request.user.email, form.get("useruuid"), form.getOrDefault("message", "")});
            return StubServer.Reply.ok("GoLive request sent", null);
        });
        server.route("POST", "/camera/sync", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            data.syncedCameras.add(request.form().get("uuid"));
            return StubServer.Reply.ok("Camera synced", null);
        });
    }

    /** The location map's cameras (all, or a channel's), and where a camera streams. */
    private static void registerCameras(StubServer server, LocationData data) {
        server.route("GET", "/cameras", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            String channel = request.query.get("channel");
            JsonArray list = new JsonArray();
            for (LocationData.MapItem item : data.mapItems) {
                if (item.kind.equals("camera") && (channel == null || channel.equals(item.channel))) {
                    JsonObject camera = json(item);
                    // an MJPEG IP camera: its control URL (on the MJPEG stand-in) and when it was added
                    if (item.createdAt != null) {
                        camera.addProperty("controlUrl", data.mjpeg().url());
                        camera.addProperty("createdAt", item.createdAt);
                    }
                    list.add(camera);
                }
            }
            return StubServer.Reply.ok("Cameras", list);
        });
        // /camera/UUID/sldp: the camera's stream on the SLDP stand-in, with a token of its own for this viewer.
        server.route("GET", "/camera/*", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            String[] parts = request.path.split("/");
            for (LocationData.MapItem item : data.mapItems) {
                if (parts.length == 4 && parts[3].equals("sldp") && item.kind.equals("camera") && item.uuid.equals(parts[2])
                        && item.stream != null) {
                    JsonObject json = new JsonObject();
                    json.addProperty("httpCode", 200);
                    json.addProperty("location", data.sldp().url(item.stream) + "?token=" + UUID.randomUUID());
                    return StubServer.Reply.json(json);
                }
            }
            return StubServer.Reply.error(404, "No such camera stream");
        });
    }

    private static JsonObject json(LocationData.MapItem item) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", item.kind);
        json.addProperty("uuid", item.uuid);
        json.addProperty("name", item.name);
        json.addProperty("type", item.type);
        json.addProperty("latitude", item.latitude);
        json.addProperty("longitude", item.longitude);
        return json;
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
