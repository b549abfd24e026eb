/*
 * A concrete TypeToken subclass that fixes the generic type, so getType() gives Gson List of
 * OutboxItem for reading outbox JSON.
 */
package app.network.sync;

import com.calvivex.app.NetworkState.NetworkSchedulerService;

import app.outbox.OutboxItem;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Type token for deserializing outbox entries.
 */
public class ServiceListTypeToken extends TypeToken<List<OutboxItem>> {
    public ServiceListTypeToken(NetworkSchedulerService.ServiceSyncTask task) {
    }
}
