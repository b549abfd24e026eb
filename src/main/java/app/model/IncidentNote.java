/*
 * Data holder for one incident note. The constructor renames the reply's fields (uploadedBy,
 * uploadedDate, incidentId, noteUuid, docType) to the names the adapter reads, and stores every
 * value as given, without checks.
 */
package app.model;

/**
 * A note on an incident report, as the feed and details replies give it (NotesAdapter shows it).
 */
public class IncidentNote {
    public String reportedBy;
    public String description;
    /** epoch seconds */
    public long timestamp;
    public String fallbackId;
    /** the note's own id: its photo (/incident/<id>/jpeg/) or PDF; the text "null" when it has none */
    public String photoId;
    /** "pdf" for a PDF note, null for a photo note */
    public String mediaType;
    public String originalFileName;
    /** the file name a PDF note is saved under */
    public String fileName;
    public String fileExtension;
    /** the note's latitude; non-null when the note has a location (shows its map button) */
    public String attachment;
    public String latitude;
    public String longitude;

    public IncidentNote(String uploadedBy, String description, long uploadedDate, String incidentId, String noteUuid,
                        String docType, String originalFileName, String fileName, String fileExtension,
                        String latitude, String longitude) {
        this.reportedBy = uploadedBy;
        this.description = description;
        // Stored unconverted, so the caller must already pass seconds, not milliseconds.
        this.timestamp = uploadedDate;
        this.fallbackId = incidentId;
        this.photoId = noteUuid;
        this.mediaType = docType;
        this.originalFileName = originalFileName;
        this.fileName = fileName;
        this.fileExtension = fileExtension;
        // attachment and latitude both receive the latitude argument, so attachment is null
        // exactly when latitude is.
        this.attachment = latitude;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
