/*
 * Runs the network loop for ConnectionManager's TCP connections. Each pass waits up to 250 ms on
 * the shared selector and gives each valid ready key to its attachment's handleKey. It then clears
 * the selected set and runs the pending-start, stall and idle checks. The loop ends on interrupt
 * or when an IOException escapes.
 */
package app.stream;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.Set;

public class SelectorThread extends Thread {
    public final ConnectionManager manager;

    public SelectorThread(ConnectionManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        // Starts the 500 ms pending-start throttle now, so queued connections begin no earlier
        // than 500 ms after the thread starts.
        manager.lastTickMs = SystemClock.uptimeMillis();
        try {
            while (true) {
                if (this.isInterrupted()) {
                    break;
                }

                manager.selector.select(250);

                Set<SelectionKey> skeys = manager.selector.selectedKeys();

                for (SelectionKey k : skeys) {
                    if (!k.isValid()) {
                        continue;
                    }

                    k.readyOps();

                    TcpConnection connection = (TcpConnection) k.attachment();
                    if (connection != null) {
                        connection.handleKey(k);
                    } else {
                        Log.e("ConnectionManager", "connection is null");
                        // A key with no connection stops this pass; the remaining keys are cleared
                        // below without being handled.
                        break;
                    }
                }
                // Required, because the selector never removes keys from the selected set by
                // itself.
                skeys.clear();

                ConnectionManager.startPendingConnections(manager);

                ConnectionManager.checkStalledConnections(manager);

                ConnectionManager.checkIdleConnections(manager);
            }
        } catch (IOException e) {
            Log.e("ConnectionManager", Log.getStackTraceString(e));
        }
    }
}
