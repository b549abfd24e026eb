/*
 * A Runnable that, when run, gives one connection id and its JSON object to the listener's
 * onMessage; the manager argument is accepted but not stored.
 */
package app.player;

import org.json.JSONObject;

public class JsonDeliveryTask implements Runnable {
  public final int connectionId;
  public final JSONObject json;
  public final HandlerRegistry.Listener listener;

  public JsonDeliveryTask(ConnectionManager manager, HandlerRegistry.Listener listener, int connectionId, JSONObject json) {
    this.listener = listener;
    this.connectionId = connectionId;
    this.json = json;
  }

  @Override
  public void run() {
    listener.onMessage(connectionId, json);
  }
}
