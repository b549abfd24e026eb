/*
 * Subclassing TypeToken with a fixed generic argument lets Gson recover the full List<OutboxItem>
 * type at runtime when reading the outbox JSON.
 */
package app.report.listeners;

import com.calvivex.app.PostReportPages.PostAnIncident;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.outbox.OutboxItem;

/**
 * Gson type token for List<OutboxItem>. The screen argument is not kept.
 */
public class TaskToken extends TypeToken<List<OutboxItem>> {
    public TaskToken(PostAnIncident screen) {
    }
}
