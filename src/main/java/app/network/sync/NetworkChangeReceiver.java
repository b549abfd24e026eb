package app.network.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvivex.app.NetworkState.NetworkSchedulerService;

import com.google.gson.Gson;
import app.outbox.OutboxItem;
import app.service.SessionManager;

import java.util.ArrayList;

/**
 * Receives network status changes and triggers pending report uploads.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Service reference to flush pending reports.
     */
    public ServiceRef service;

    /**
     * Handles connectivity changes and flushes pending reports when online.
     *
     * @param context application context
     * @param intent  network intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The service is cast to NetworkSchedulerService below, so the ServiceRef supplied must be
        // one or the cast throws.
        final ServiceRef service = this.service;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // A null active network counts as offline. A network that is still connecting counts as
        // online.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        NetworkSchedulerService scheduler = (NetworkSchedulerService) service;
        if (isConnected) {
            // Only flush once after the connection came back
            if (NetworkSchedulerService.wasOffline && SessionManager.getInstance(scheduler.getApplicationContext()).isLoggedIn()) {
                // The decoded list is kept on the scheduler, and the loop below reads items from
                // there by index.
                ArrayList<OutboxItem> items = (ArrayList<OutboxItem>) new Gson().fromJson(SessionManager.getInstance(scheduler).getOutboxJson(), new ModelListTypeToken(scheduler).getType());
                scheduler.outboxItems = items;
                if (items != null && items.size() > 0) {
                    // One ServiceSyncTask is started per queued item, each given its position and that
                    // item's payload.
                    for (int i = 0; i < scheduler.outboxItems.size(); i++) {
                        String payload = scheduler.outboxItems.get(i).payload;
                        scheduler.new ServiceSyncTask(i).execute(new String[]{payload});
                    }
                }
                // The flag is cleared only inside the logged-in branch. While logged out it stays
                // set, so a later online event tries again.
                NetworkSchedulerService.wasOffline = false;
            }
        } else {
            // Any offline event arms one flush for the next online event.
            NetworkSchedulerService.wasOffline = true;
        }
    }

    /**
     * Supplies a service reference that can flush pending network reports.
     */
    public interface ServiceRef {

    }

    /**
     * Creates a receiver bound to the provided service reference.
     *
     * @param serviceRef service responsible for syncing pending reports
     */
    public NetworkChangeReceiver(ServiceRef serviceRef) {
        // This reference must be a NetworkSchedulerService, because onReceive casts it.
        this.service = serviceRef;
    }
}
