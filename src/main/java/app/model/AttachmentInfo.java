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
     * @param ignored unused extra field
     * @param mimeType type identifier
     * @param sizeLabel size label
     */
    public AttachmentInfo(String fileName, String filePath, String ignored, String mimeType, String sizeLabel) {
        // The type identifier goes fourth and the size label fifth, after the third argument. No
        // argument is checked, so any of them may be null.
        this.fileName = fileName;
        this.filePath = filePath;
        this.mimeType = mimeType;
        this.sizeLabel = sizeLabel;
    }
}
