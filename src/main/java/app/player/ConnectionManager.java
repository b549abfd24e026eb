/*
 * Manages socket connections through one shared INSTANCE, which owns a Selector opened in its
 * constructor and maps of connections, listeners and sessions keyed by integer id. Four static
 * tick methods take the caller's clock in milliseconds, and each runs only once its own interval
 * since its last run has passed: processConnects starts queued connects, pollWrites and
 * flushPending push outgoing data, and checkTimeouts counts idle passes. queueWrite buffers
 * packets under the manager's lock until flushPending hands them to the connection.
 * notifyStateChanged posts state changes to a per-id listener's Handler. removeConnection tears
 * down an id and stops the selector thread once no connections remain.
 */
package app.player;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class ConnectionManager {
  public static final ConnectionManager INSTANCE = new ConnectionManager();

  private static final long FLUSH_INTERVAL_MS = 1000;
  private static final long POLL_INTERVAL_MS = 200;
  private static final long CONNECT_INTERVAL_MS = 500;

  /**
   * Timestamps of each tick method's last run. They are compared with the caller's now, so both
   * must use the same millisecond clock.
   */
  public long lastTimeoutCheck;
  public long lastFlushTime;
  public long lastPollTime;
  public long lastConnectTime;

  public Map<Integer, Connection> connections = new ConcurrentHashMap<>();
  public Queue<Connection> pendingConnects = new ConcurrentLinkedQueue<>();
  public Map<Integer, TrackListener> sessions = new ConcurrentHashMap<>();
  public Map<Integer, HandlerRegistry.Listener> callbacks = new ConcurrentHashMap<>();

  /**
   * Unlike the maps above, these are plain HashMaps. Every access shown happens while holding the
   * manager's monitor, in queueWrite, flushPending and removeConnection.
   */
  public Map<Integer, Vector<Connection.PacketRequest>> pendingWrites = new HashMap<>();
  public Map<Integer, Vector<Integer>> pendingCloses = new HashMap<>();

  public int nextId;
  public Selector selector;
  public Thread selectorThread;

  /**
   * Runs at most once per 500 ms and then drains the whole pendingConnects queue in that one call.
   * Registration and notification go through INSTANCE rather than through the manager argument.
   */
  public static void processConnects(ConnectionManager manager, long now) {
    if (now - manager.lastConnectTime >= CONNECT_INTERVAL_MS) {
      manager.lastConnectTime = now;
      while (true) {
        final Connection next = manager.pendingConnects.poll();
        if (next == null) {
          return;
        }
        String.format("Connect to %s:%d", next.host, next.port);

        try {
          // A secure connection must get its SSL set up first. If initSsl returns false, the
          // connection is disconnected and never registered.
          if (next.secure && !next.initSsl()) {
            Log.e("BaseConnection", "failed to init ssl");
            next.disconnect();
          } else {
            // Listeners hear INITIALIZED before the channel is registered and the connect is
            // started.
            INSTANCE.notifyStateChanged(
                next.connectionId,
                HandlerRegistry.ConnectionState.INITIALIZED,
                HandlerRegistry.ErrorCode.SUCCESS,
                next.json);
            // The Connection is attached to the key, which is how pollWrites and checkTimeouts
            // find it again through selector.keys().
            next.channel.register(INSTANCE.selector, SelectionKey.OP_CONNECT, next);
            InetSocketAddress connectAddress = new InetSocketAddress(next.host, next.port);
            next.channel.connect(connectAddress);
          }
        } catch (Exception e) {
          // A failure disconnects only that connection, and the loop goes on with the rest of the
          // queue.
          Log.e("BaseConnection", Log.getStackTraceString(e));
          next.disconnect();
        }
      }
    }
  }

  /**
   * At most every 200 ms, asks each valid, attached connection to flush its writes. This happens
   * only when its pendingBuffer is null or fully drained, so a connection still holding bytes from
   * an earlier write is left alone this pass.
   */
  public static void pollWrites(ConnectionManager manager, long now) {
    if (now - manager.lastPollTime >= POLL_INTERVAL_MS) {
      manager.lastPollTime = now;
      for (SelectionKey key : manager.selector.keys()) {
        if (!key.isValid()) {
          continue;
        }
        Connection connection = (Connection) key.attachment();
        if (connection == null) {
          Log.e("ConnectionManager", "null connection");
          continue;
        }
        int remaining = connection.pendingBuffer == null ? 0 : connection.pendingBuffer.remaining();
        if (remaining != 0) {
          continue;
        }
        connection.flushWrites();
      }
    }
  }

  /**
   * At most once a second, under the manager lock, hands each id's queued packets to writePackets,
   * then each id's close list to closeConnections. Both maps are cleared afterwards, so entries
   * for ids no longer in connections are dropped rather than kept.
   */
  public static void flushPending(ConnectionManager manager, long now) {
    synchronized (manager) {
      if (now - manager.lastFlushTime >= FLUSH_INTERVAL_MS) {
        manager.lastFlushTime = now;
        if (manager.pendingWrites != null) {
          for (int connectionId : manager.pendingWrites.keySet()) {
            Connection connection = manager.connections.get(connectionId);
            if (connection != null) {
              connection.writePackets(manager.pendingWrites.get(connectionId));
            }
          }
          manager.pendingWrites.clear();
        }
        if (manager.pendingCloses != null) {
          for (int connectionId : manager.pendingCloses.keySet()) {
            Connection connection = manager.connections.get(connectionId);
            if (connection != null) {
              connection.closeConnections(manager.pendingCloses.get(connectionId));
            }
          }
          manager.pendingCloses.clear();
        }
      }
    }
  }

  /**
   * Runs only once more than 2000 ms have passed. Each pass adds one to idleTicks of every
   * attached connection. Starting from 0, the sixth pass makes it 6, which is over 5, and
   * disconnect is called after roughly 12 seconds of passes.
   */
  public static void checkTimeouts(ConnectionManager manager, long now) {
    if (now - manager.lastTimeoutCheck > 2000) {
      for (SelectionKey key : manager.selector.keys()) {
        Connection connection = (Connection) key.attachment();
        if (connection == null) {
          Log.e("ConnectionManager", "null connection");
          continue;
        }
        connection.idleTicks += 1;
        if (connection.idleTicks > 5) {
          connection.disconnect();
        }
      }
      manager.lastTimeoutCheck = now;
    }
  }

  public void removeConnection(int connectionId) {
    // Pending writes and closes are removed under the same lock that flushPending holds. A flush
    // in progress therefore either finishes first or no longer sees this id.
    synchronized (this) {
      if (pendingWrites != null) {
        pendingWrites.remove(connectionId);
      }
      if (pendingCloses != null) {
        pendingCloses.remove(connectionId);
      }
    }
    Connection removed = connections.remove(connectionId);
    if (removed != null) {
      removed.disconnect();
    }
    sessions.remove(connectionId);
    callbacks.remove(connectionId);

    // When the last connection goes, the selector thread is interrupted and joined. The field is
    // set to null even if this thread is interrupted while waiting, and the interrupt flag is
    // restored.
    if (connections.isEmpty() && selectorThread != null) {
      final Thread selectorThread = this.selectorThread;
      try {
        selectorThread.interrupt();
        selectorThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } finally {
        this.selectorThread = null;
      }
    }
  }

  /**
   * If Selector.open throws, the stack trace is printed and selector stays null.
   */
  public ConnectionManager() {
    try {
      selector = Selector.open();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Looks up the connection by id and returns its streams, so it expects the id to be registered.
   */
  public Collection<Track> getQueued(int connectionId) {
    return connections.get(connectionId).getStreams();
  }

  public TrackListener getSession(int connectionId) {
    return sessions.get(connectionId);
  }

  /**
   * Delivers nothing when the id has no listener or the listener has no Handler. Otherwise the
   * callback runs later on the Handler's thread, with the values captured here.
   */
  public void notifyStateChanged(final int connectionId,
                                 final HandlerRegistry.ConnectionState state,
                                 final HandlerRegistry.ErrorCode errorCode,
                                 final JSONObject json) {
    String.format("onConnectionStateChanged: id=%d state=%s status=%s",
        connectionId, state, errorCode);
    final HandlerRegistry.Listener listener = callbacks.get(connectionId);
    if (listener == null) {
      return;
    }
    final Handler handler = listener.getHandler();
    if (handler == null) {
      return;
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onConnectionStateChanged(connectionId, state, errorCode, json);
      }
    });
  }

  /**
   * Packets for ids not in connections are dropped. Each id gets its Vector on first use, and
   * packets keep their queue order until flushPending sends them.
   */
  public synchronized void queueWrite(int connectionId, Connection.PacketRequest message) {
    if (!connections.containsKey(connectionId)) {
      return;
    }
    if (!pendingWrites.containsKey(connectionId)) {
      pendingWrites.put(connectionId, new Vector<Connection.PacketRequest>());
    }
    pendingWrites.get(connectionId).add(message);
  }
}
