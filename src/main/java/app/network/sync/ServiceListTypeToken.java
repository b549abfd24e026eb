package app.network.sync;

import com.calvivex.app.NetworkState.NetworkSchedulerService;

import app.outbox.OutboxItem;

import d.g.f.b0.a_2;

import java.util.List;

/**
 * Type token for deserializing outbox entries.
 */
public class ServiceListTypeToken extends a_2<List<OutboxItem>> {
    /**
     * The generic argument List<OutboxItem> is the shape that the stored outbox entries are read
     * as.
     */
    public ServiceListTypeToken(NetworkSchedulerService.UploadTask task) {
    }
}
