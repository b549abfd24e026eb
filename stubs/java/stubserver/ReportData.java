package stubserver;

import com.google.gson.JsonArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The reports the server stand-in has been sent, and what the report screens read: the channels
 * and who is a member, their custom field groups and the users who may set a severity, in memory.
 */
public class ReportData {
    /** One report: the fields as posted, and their decoded values. */
    public static class Report {
        public final String uuid = UUID.randomUUID().toString();
        /** the email of the signed-in user who sent it */
        public final String sentBy;
        /** the key=value fields as posted (values still encoded) */
        public final Map<String, String> fields;
        public String type, description, severity, latitude, longitude, elevation;
        public boolean anonymous;
        /** epoch seconds, as the app gives it */
        public long timestamp;
        public List<String> channels = new ArrayList<>();
        /** the photo or video, and a video's still frame */
        public byte[] media, still;
        /** the user the report is about (the scanned user), the user who scanned, a survey's pass or fail */
        public String uploadedBy, scannedBy, scanStatus;
        /** a survey's answers: JSON text [{customfieldgroups:[{fieldname, fieldvalue}], groupname, channeluuid}] */
        public String customFields;
        /** a SMART Health Card report: the card's JWS */
        public String healthCard;
        public final long receivedAt = System.currentTimeMillis();

        Report(String sentBy, Map<String, String> fields) {
            this.sentBy = sentBy;
            this.fields = fields;
        }

        /** Decodes the app's report body: text fields are URL-safe Base64, media standard Base64 (line breaks allowed). */
        static Report decode(Store.User sender, Map<String, String> fields) {
            Report report = new Report(sender.email, fields);
            report.type = text(fields.get("type"));
            report.description = text(fields.get("description"));
            report.severity = text(fields.get("severitylevel"));
            report.latitude = text(fields.get("latitude"));
            report.longitude = text(fields.get("longitude"));
            report.elevation = text(fields.get("elevation"));
            report.anonymous = "true".equals(text(fields.get("anonymous")));
            String timestamp = text(fields.get("timestamp"));
            report.timestamp = timestamp == null ? report.receivedAt / 1000 : Long.parseLong(timestamp.trim());
            String channels = text(fields.get("channels"));
            if (channels != null && !channels.isEmpty()) {
                report.channels.addAll(Arrays.asList(channels.split(",")));
            }
            report.media = bytes(fields.get("base64Data"));
            report.still = bytes(fields.get("still"));
            report.scanStatus = text(fields.get("scanstatus"));
            String uploadedBy = text(fields.get("uploadedBy"));
            report.uploadedBy = uploadedBy != null ? uploadedBy : sender.uuid;
            report.scannedBy = text(fields.get("scannedBy"));
            byte[] custom = bytes(fields.get("CustomFields"));
            report.customFields = custom == null ? null : new String(custom, StandardCharsets.UTF_8);
            return report;
        }

        private static String text(String value) {
            return value == null ? null : new String(Base64.getUrlDecoder().decode(value.trim()), StandardCharsets.UTF_8);
        }

        private static byte[] bytes(String value) {
            return value == null || value.equals("null") ? null : Base64.getMimeDecoder().decode(value);
        }
    }

    /** A channel reports go to; its members see it in their channel lists. */
    public static class Channel {
        public final String uuid = UUID.randomUUID().toString();
        public final String name, description;
        public final Set<String> members = new LinkedHashSet<>();
        public boolean tips, secret, isPrivate, notifications = true;
        /** its picture (PNG); null when it has none */
        public byte[] picture;
        /** the survey its members fill in; null when it has none */
        public FieldGroup fieldGroup;

        Channel(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String pictureName() {
            return uuid + ".png";
        }
    }

    /** A channel's survey: its fields, and the channel a failed survey goes to. */
    public static class FieldGroup {
        public final String name;
        public final String failChannel;
        /** [{name, showtype: mandatory|optional, fieldtype: Checkbox|Text, options[], failvalues[]}] */
        public final JsonArray fields;

        public FieldGroup(String name, String failChannel, JsonArray fields) {
            this.name = name;
            this.failChannel = failChannel;
            this.fields = fields;
        }
    }

    public final List<Report> incidents = new ArrayList<>();
    public final Map<String, Channel> channels = new LinkedHashMap<>();
    /** the users (uuids) in the group that may give a report a severity */
    public final Set<String> severityGroup = new LinkedHashSet<>();
    public synchronized Channel addChannel(String name, String description, Store.User... members) {
        Channel channel = new Channel(name, description);
        for (Store.User member : members) {
            channel.members.add(member.uuid);
        }
        channels.put(channel.uuid, channel);
        return channel;
    }
}
