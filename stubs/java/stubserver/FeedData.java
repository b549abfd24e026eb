package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the feeds, report details, notification settings and status screens read beyond the reports
 * themselves (Store.reports): each report's state, the notes on reports, the devices registered for
 * push notifications and the users' kiosk readings, in memory.
 */
public class FeedData {
    /** A note on a report: text (with the users it tags), or a photo or PDF added on the web. */
    public static class Note {
        public final String uuid = UUID.randomUUID().toString();
        public final String incidentId, uploadedBy, description;
        public final long uploadedDate = System.currentTimeMillis() / 1000;
        public final List<String> tagged = new ArrayList<>();
        /** "pdf" for a PDF note; null otherwise */
        public String docType, fileName;
        public byte[] photo, pdf;
        public String latitude, longitude;

        public Note(String incidentId, String uploadedBy, String description) {
            this.incidentId = incidentId;
            this.uploadedBy = uploadedBy;
            this.description = description;
        }
    }

    /** report uuid -> open, pending or clear (open when not set) */
    public final Map<String, String> states = new LinkedHashMap<>();
    public final List<Note> notes = new ArrayList<>();
    /** push token -> the uuid of the user whose device it is */
    public final Map<String, String> devices = new LinkedHashMap<>();
    /** user uuid -> the last kiosk reading (heartRate, respiration, SpO2, temperature, scanstatus, timestamp) */
    public final Map<String, JsonObject> readings = new LinkedHashMap<>();

    public String state(String incident) {
        return states.getOrDefault(incident, "open");
    }

    public synchronized Note addNote(String incidentId, String uploadedBy, String description) {
        Note note = new Note(incidentId, uploadedBy, description);
        notes.add(note);
        return note;
    }

    public Note note(String uuid) {
        for (Note note : notes) {
            if (note.uuid.equals(uuid)) {
                return note;
            }
        }
        return null;
    }
}
