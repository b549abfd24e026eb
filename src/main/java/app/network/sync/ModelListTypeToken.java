package app.network.sync;

import com.calvivex.app.NetworkState.NetworkSchedulerService;

import app.outbox.OutboxItem;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Helper type token for deserializing outbox items during sync.
 */
public class ModelListTypeToken extends TypeToken<List<OutboxItem>> {
    /**
     * The generic argument List<OutboxItem> is the shape that the stored outbox is read as.
     */
    public ModelListTypeToken(NetworkSchedulerService service) {
    }
}
