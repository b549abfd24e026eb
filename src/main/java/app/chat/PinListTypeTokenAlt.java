/*
 * Gson type token for List<OutboxItem>, built from a submit task whose reference is not kept.
 */
package app.chat;

import app.outbox.OutboxItem;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class PinListTypeTokenAlt extends TypeToken<List<OutboxItem>> {
    public PinListTypeTokenAlt(IncidentListAdapter.SubmitReportTask submitReportTask) {
    }
}
