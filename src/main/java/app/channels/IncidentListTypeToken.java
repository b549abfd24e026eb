/*
 * Gson type token for a List of OutboxItem; the post task passed to its constructor is not used.
 */
package app.channels;

import app.outbox.OutboxItem;

import com.google.gson.reflect.TypeToken;
import com.calvivex.app.Channels.DemoPostIncident;

import java.util.List;

public class IncidentListTypeToken extends TypeToken<List<OutboxItem>> {
    public IncidentListTypeToken(DemoPostIncident.PostIncidentTask task) {
    }
}
