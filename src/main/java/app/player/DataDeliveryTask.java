/*
 * A Runnable that, when run, passes one connection id and its byte payload to the listener's
 * onData; the manager argument is accepted but not stored.
 */
package app.player;

public class DataDeliveryTask implements Runnable {
  public final int connectionId;
  public final byte[] data;
  public final HandlerRegistry.Listener listener;

  public DataDeliveryTask(ConnectionManager manager, HandlerRegistry.Listener listener, int connectionId, byte[] data) {
    this.listener = listener;
    this.connectionId = connectionId;
    this.data = data;
  }

  @Override
  public void run() {
    listener.onData(connectionId, data);
  }
}
