/*
 * Gson type token for a list of OutboxItem; the constructor ignores its adapter argument.
 */
package app.chat;

import app.outbox.OutboxItem;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class PinListTypeToken extends TypeToken<List<OutboxItem>> {
    public PinListTypeToken(IncidentListAdapter scanFragment) {
    }
}
