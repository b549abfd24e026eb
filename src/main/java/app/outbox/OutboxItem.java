/*
 * Plain value object whose three public fields are what Gson writes and reads, so renaming a field
 * changes the stored JSON key.
 */
package app.outbox;

/**
 * A report waiting in the outbox, kept as Gson JSON in the session: its label, the request body to
 * send, and whether sending it failed.
 */
public class OutboxItem {
    public String description;
    public String payload;
    public boolean failed;

    public OutboxItem(String description, String payload, boolean failed) {
        this.description = description;
        this.payload = payload;
        this.failed = failed;
    }
}
