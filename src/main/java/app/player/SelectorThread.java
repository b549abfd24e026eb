/*
 * Runs the network loop for one ConnectionManager. Each pass waits on its selector, hands each
 * ready key to the Connection attached to it, then runs the manager's connect, write-poll, flush
 * and timeout steps with one shared uptime timestamp. The loop repeats until the thread is
 * interrupted or select throws an IOException.
 */
package app.player;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public class SelectorThread extends Thread {
    public final ConnectionManager manager;
    public SelectorThread(ConnectionManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {

                // Wait at most 250ms for channels to be ready for IO.
                manager.selector.select(250);

                // For all connections that are ready for IO: read/write the data
                for (SelectionKey key : manager.selector.selectedKeys()) {

                    // A key cancelled or closed while an earlier key in this pass was handled is
                    // invalid, so it is skipped.
                    if (!key.isValid()) {
                        continue;
                    }

                    key.readyOps();
                    Connection connection = (Connection)key.attachment();
                    if (connection == null) {
                        Log.e("ConnectionManager", "connection is null");
                        // Stops dispatching for the rest of this pass; the remaining keys are
                        // still cleared below.
                        break;
                    }
                    connection.handleKey(key);
                }
                // The selector does not remove keys from this set by itself, so without clearing,
                // handled keys would be dispatched again on the next pass.
                manager.selector.selectedKeys().clear();

                // Because select is bounded at 250 ms, these steps run several times a second even
                // when there is no IO.
                long time = SystemClock.uptimeMillis();
                ConnectionManager.processConnects(manager, time);
                ConnectionManager.pollWrites(manager, time);
                ConnectionManager.flushPending(manager, time);
                ConnectionManager.checkTimeouts(manager, time);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ConnectionManager", "connectionThread failed");
        }
    }
}
