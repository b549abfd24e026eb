/*
 * Gson type token for a List of OutboxItem; the incident passed to its constructor is ignored.
 */
package app.channels;

import app.outbox.OutboxItem;

import com.google.gson.reflect.TypeToken;
import com.calvivex.app.Channels.DemoPostIncident;

import java.util.List;

public class ChannelListTypeToken extends TypeToken<List<OutboxItem>> {
    public ChannelListTypeToken(DemoPostIncident incident) {
    }
}
