package app.model;

/**
 * Metadata for an incident attachment.
 */
public class AttachmentInfo {
    /**
     * Display name of the attachment.
     */
    public String fileName;
    /**
     * Local filesystem path for the attachment.
     */
    public String filePath;
    /**
     * The entry's id on the server.
     */
    public String id;
    /**
     * Type identifier.
     */
    public String mimeType;
    /**
     * Size label.
     */
    public String sizeLabel;

    /**
     * Creates a new attachment metadata entry.
     *
     * @param fileName display name
     * @param filePath local file path
     * @param id the entry's id on the server
     * @param mimeType type identifier
     * @param sizeLabel size label
     */
    public AttachmentInfo(String fileName, String filePath, String id, String mimeType, String sizeLabel) {
        // The type identifier goes fourth and the size label fifth, after the id. No argument is
        // checked, so any of them may be null.
        this.fileName = fileName;
        this.filePath = filePath;
        this.id = id;
        this.mimeType = mimeType;
        this.sizeLabel = sizeLabel;
    }
}
