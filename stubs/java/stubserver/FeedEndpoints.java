package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Endpoints of the server stand-in that the feeds, report details, notes, channels, notification
 * settings and status screens call: the incident feeds (a user's, the map's), one report with its
 * notes, its photo, still and video, adding and deleting, the channels and memberships, push
 * registration and the user's status QR code. They answer from the reports the app has sent
 * (Store.reports) and from Store.feeds.
 */
final class FeedEndpoints {
    static final String MEDIA_NOTE = "/api/web/notes/medianote/";

    private FeedEndpoints() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        ReportData reports = store.reports;
        FeedData data = store.feeds;
        // A feed: the reports the user may see (own, or in a channel the user is a member of), newest
        // first, filtered by sender (filteruserid), state (feedstate), place (near=lat,lng,metres) and
        // own reports (viewuserreports), a page of `limit` at a time from `offset`.
        server.route("GET", "/incident", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            Map<String, String> q = request.query;
            List<ReportData.Report> found = new ArrayList<>();
            for (int i = reports.incidents.size() - 1; i >= 0; i--) {
                ReportData.Report report = reports.incidents.get(i);
                if (visible(reports, report, request.user) && matches(data, report, q, request.user)) {
                    found.add(report);
                }
            }
            int limit = Integer.parseInt(q.getOrDefault("limit", "50"));
            int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
            JsonArray page = new JsonArray();
            for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
                page.add(incident(store, found.get(i)));
            }
            JsonObject detail = new JsonObject();
            detail.addProperty("total", page.size());
            detail.add("incidents", page);
            if (offset + limit < found.size()) {
                q.remove("offset");
                StringBuilder more = new StringBuilder("incident?");
                q.forEach((k, v) -> more.append(k).append('=').append(v).append('&'));
                detail.addProperty("more", more.append("offset=").append(offset + limit).toString());
            }
            return StubServer.Reply.ok("Incidents", detail);
        });
        // One report (/incident/<uuid>), or its media: /resize and /still (scaled to height and
        // width), /jpeg/ (the photo; a note's photo by the note's uuid), /video.
        server.route("GET", "/incident/*", request -> {
            String[] parts = request.path.split("/");
            ReportData.Report report = find(reports, parts[2]);
            FeedData.Note note = data.note(parts[2]);
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            if (report == null && note == null || report != null && !visible(reports, report, request.user)) {
                return StubServer.Reply.error(404, "No such report");
            }
            String part = parts.length > 3 ? parts[3] : "";
            if (part.isEmpty()) {
                return report == null ? StubServer.Reply.error(404, "No such report")
                        : StubServer.Reply.ok("Incident", incident(store, report));
            }
            byte[] media = note != null ? note.photo : part.equals("still") ? report.still : report.media;
            if (media == null || part.equals("video") && !"video".equals(report.type)) {
                return StubServer.Reply.error(404, "No such media");
            }
            if (part.equals("video")) {
                return StubServer.Reply.bytes("video/mp4", media);
            }
            return part.equals("jpeg") ? StubServer.Reply.bytes("image/jpeg", media)
                    : StubServer.Reply.bytes("image/jpeg", scaled(media, request.query));
        });
        // Only the user who sent a report may delete it.
        server.route("DELETE", "/incident/*", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            ReportData.Report report = find(reports, request.path.substring("/incident/".length()));
            if (report == null) {
                return StubServer.Reply.error(404, "No such report");
            }
            if (!report.sentBy.equals(request.user.email)) {
                return StubServer.Reply.error(403, "Only its sender may delete a report");
            }
            reports.incidents.remove(report);
            return StubServer.Reply.ok("Report deleted", null);
        });
        // A note on a report (/incident/<uuid>/notes): description, taggedusers (comma list of uuids).
        server.route("POST", "/incident/*", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            String[] parts = request.path.split("/");
            ReportData.Report report = find(reports, parts[2]);
            if (parts.length != 4 || !parts[3].equals("notes") || report == null || !visible(reports, report, request.user)) {
                return StubServer.Reply.error(404, "No such report");
            }
            Map<String, String> form = request.form();
            String text = form.getOrDefault("description", "").trim();
            if (text.isEmpty()) {
                return StubServer.Reply.error(400, "A note needs its text");
            }
            FeedData.Note note = data.addNote(report.uuid, request.user.displayName, text);
            for (String uuid : form.getOrDefault("taggedusers", "").split(",")) {
                if (store.userByUuid(uuid) != null) {
                    note.tagged.add(uuid);
                }
            }
            JsonObject detail = new JsonObject();
            detail.addProperty("noteuuid", note.uuid);
            return StubServer.Reply.ok("Note added", detail);
        });
        // A PDF note's file (on the community's web API, beside /api/mobile).
        server.route("GET", MEDIA_NOTE + "*", request -> {
            FeedData.Note note = data.note(request.path.substring(MEDIA_NOTE.length()));
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            return note == null || note.pdf == null ? StubServer.Reply.error(404, "No such file")
                    : StubServer.Reply.bytes("application/pdf", note.pdf);
        });
        registerChannels(server, store);
        registerStatus(server, store);
    }

    /** Channels, memberships and push notifications. */
    private static void registerChannels(StubServer server, Store store) {
        ReportData reports = store.reports;
        server.route("GET", "/channels", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            JsonArray list = new JsonArray();
            for (ReportData.Channel channel : reports.channels.values()) {
                if (!channel.secret || channel.members.contains(request.user.uuid)) {
                    JsonObject json = channel(channel);
                    json.addProperty("member", channel.members.contains(request.user.uuid));
                    list.add(json);
                }
            }
            JsonObject detail = new JsonObject();
            detail.addProperty("total", list.size());
            detail.add("channels", list);
            return StubServer.Reply.ok("Channels", detail);
        });
        // Join (member=true) or leave a channel; a private or secret channel can't be joined here.
        server.route("POST", "/membership", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            Map<String, String> form = request.form();
            ReportData.Channel channel = reports.channels.get(form.getOrDefault("channeluuid", ""));
            if (channel == null) {
                return StubServer.Reply.error(404, "No such channel");
            }
            if (Boolean.parseBoolean(form.get("member"))) {
                if (channel.isPrivate || channel.secret) {
                    return StubServer.Reply.error(403, channel.name + " takes members by invitation");
                }
                channel.members.add(request.user.uuid);
                return StubServer.Reply.ok("You joined " + channel.name, null);
            }
            channel.members.remove(request.user.uuid);
            return StubServer.Reply.ok("You left " + channel.name, null);
        });
        // A member turns a channel's notifications on or off.
        server.route("POST", "/MembershipNotificationStatus", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            Map<String, String> form = request.form();
            ReportData.Channel channel = reports.channels.get(form.getOrDefault("channeluuid", ""));
            String value = form.getOrDefault("notifications", "");
            if (channel == null || !channel.members.contains(request.user.uuid) || !value.matches("true|false")) {
                return StubServer.Reply.error(400, "Not a channel of yours");
            }
            channel.notifications = Boolean.parseBoolean(value);
            return StubServer.Reply.ok("Notifications " + (channel.notifications ? "on" : "off") + " for " + channel.name, null);
        });
        // Registers the device's push token for the user (POST), or drops it (GET ?devicetoken=).
        server.route("POST", "/notification/register", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            Map<String, String> form = request.form();
            String token = form.getOrDefault("devicetoken", "");
            if (token.isEmpty() || token.equals("null") || !request.user.uuid.equals(form.get("useruuid"))) {
                return StubServer.Reply.error(400, "A device needs its push token");
            }
            store.feeds.devices.put(token, request.user.uuid);
            return StubServer.Reply.ok("Notifications enabled on this device", null);
        });
        server.route("GET", "/notification/register", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            String token = request.query.getOrDefault("devicetoken", "");
            if (!request.user.uuid.equals(store.feeds.devices.get(token))) {
                return StubServer.Reply.error(404, "This device is not registered");
            }
            store.feeds.devices.remove(token);
            return StubServer.Reply.ok("Notifications disabled on this device", null);
        });
    }

    /** The user's status: the last kiosk reading or survey, whichever is newer, and a fresh QR time stamp. */
    private static void registerStatus(StubServer server, Store store) {
        server.route("GET", "/userqrcodestatus", request -> {
            if (request.user == null) {
                return StubServer.Reply.unauthorized();
            }
            JsonObject status = store.feeds.readings.get(request.user.uuid);
            for (ReportData.Report report : store.reports.incidents) {
                if (report.scanStatus != null && request.user.uuid.equals(report.uploadedBy)
                        && (status == null || report.timestamp >= status.get("timestamp").getAsLong())) {
                    status = new JsonObject();
                    status.addProperty("scanstatus", report.scanStatus);
                    status.addProperty("timestamp", report.timestamp);
                    if (report.customFields != null) {
                        status.addProperty("CustomFields", report.customFields);
                    }
                }
            }
            JsonArray detail = new JsonArray();
            if (status != null) {
                detail.add(status);
            }
            JsonObject json = new JsonObject();
            json.addProperty("httpCode", 200);
            json.addProperty("message", "Status");
            json.addProperty("qrcodetimestamp", String.valueOf(System.currentTimeMillis() / 1000));
            json.add("detail", detail);
            return StubServer.Reply.json(json);
        });
    }

    private static ReportData.Report find(ReportData reports, String uuid) {
        for (ReportData.Report report : reports.incidents) {
            if (report.uuid.equals(uuid)) {
                return report;
            }
        }
        return null;
    }

    private static boolean visible(ReportData reports, ReportData.Report report, Store.User user) {
        if (report.sentBy.equals(user.email) || user.uuid.equals(report.uploadedBy)) {
            return true;
        }
        for (String uuid : report.channels) {
            ReportData.Channel channel = reports.channels.get(uuid);
            if (channel != null && channel.members.contains(user.uuid)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(FeedData data, ReportData.Report report, Map<String, String> q, Store.User user) {
        if (q.containsKey("filteruserid") && !q.get("filteruserid").equals(report.uploadedBy)) {
            return false;
        }
        if (q.containsKey("feedstate") && !q.get("feedstate").equals(data.state(report.uuid))) {
            return false;
        }
        if ("true".equals(q.get("viewuserreports")) && !report.sentBy.equals(user.email)) {
            return false;
        }
        if (q.containsKey("near")) {
            double[] near = Arrays.stream(q.get("near").split(",")).mapToDouble(Double::parseDouble).toArray();
            if (report.latitude == null || metres(near[0], near[1], Double.parseDouble(report.latitude),
                    Double.parseDouble(report.longitude)) > near[2]) {
                return false;
            }
        }
        return true;
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject channel(ReportData.Channel channel) {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", channel.uuid);
        json.addProperty("name", channel.name);
        json.addProperty("description", channel.description);
        json.addProperty("channelPicture", channel.pictureName());
        json.addProperty("tips", channel.tips);
        json.addProperty("private", channel.isPrivate);
        json.addProperty("secret", channel.secret);
        json.addProperty("notifications", channel.notifications);
        return json;
    }

    /** A report as the feeds and the details screen read it. */
    private static JsonObject incident(Store store, ReportData.Report report) {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", report.uuid);
        json.addProperty("type", report.type);
        json.addProperty("description", report.description == null ? "" : report.description);
        json.addProperty("severitylevel", report.severity == null ? "0" : report.severity);
        json.addProperty("incidentState", store.feeds.state(report.uuid));
        json.addProperty("uploadedBy", report.uploadedBy);
        Store.User by = store.userByUuid(report.uploadedBy);
        if (!report.anonymous && by != null) {
            json.addProperty("uploadedByDisplayName", by.displayName);
        }
        json.addProperty("uploadedTimestamp", report.receivedAt / 1000);
        json.addProperty("timestamp", report.timestamp);
        JsonObject loc = new JsonObject();
        loc.addProperty("lat", report.latitude == null ? "0" : report.latitude);
        loc.addProperty("lng", report.longitude == null ? "0" : report.longitude);
        JsonObject location = new JsonObject();
        location.add("loc", loc);
        json.add("location", location);
        JsonArray channels = new JsonArray();
        for (String uuid : report.channels) {
            ReportData.Channel channel = store.reports.channels.get(uuid);
            if (channel != null) {
                channels.add(channel(channel));
            }
        }
        json.add("channels", channels);
        JsonArray notes = new JsonArray();
        for (FeedData.Note note : store.feeds.notes) {
            if (note.incidentId.equals(report.uuid)) {
                JsonObject n = new JsonObject();
                n.addProperty("noteuuid", note.uuid);
                n.addProperty("incidentID", note.incidentId);
                n.addProperty("uploadedBy", note.uploadedBy);
                n.addProperty("description", note.description);
                n.addProperty("uploadedDate", note.uploadedDate);
                if (note.docType != null) {
                    n.addProperty("doctype", note.docType);
                    n.addProperty("type", note.docType);
                    n.addProperty("notefilename", note.fileName);
                }
                if (note.latitude != null) {
                    JsonObject noteLoc = new JsonObject();
                    noteLoc.addProperty("lat", note.latitude);
                    noteLoc.addProperty("lng", note.longitude);
                    JsonObject noteLocation = new JsonObject();
                    noteLocation.add("loc", noteLoc);
                    n.add("location", noteLocation);
                }
                notes.add(n);
            }
        }
        JsonObject notesJson = new JsonObject();
        notesJson.addProperty("number", notes.size());
        notesJson.add("notes", notes);
        json.add("notes", notesJson);
        return json;
    }

    /** The image fitted into height x width (as JPEG); bytes that are no image come back as they are. */
    private static byte[] scaled(byte[] media, Map<String, String> query) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(media));
        if (image == null) {
            return media;
        }
        double scale = Math.min(Double.parseDouble(query.getOrDefault("width", "250")) / image.getWidth(),
                Double.parseDouble(query.getOrDefault("height", "250")) / image.getHeight());
        int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpeg", bytes);
        return bytes.toByteArray();
    }
}
