/*
 * Holds an upload's label, url and status, which may change later, plus a type and creation time
 * fixed at construction.
 */
package app.model;

public class UploadRecord {
    public String label;
    public String url;
    public final String type;
    public final String createdAt;
    public String status;

    public UploadRecord(String id, String label, String url, String type, String createdAt, String status) {
        this.label = label;
        this.url = url;
        this.type = type;
        this.createdAt = createdAt;
        this.status = status;
    }
}
