package app.connection.prefs;

import java.util.HashMap;
import java.util.Map;

// holds values passed between the connection list and the connection edit screen
public final class TempStore {

  /**
   * Single shared map; "edited_connection" holds the connection id as a String.
   */
  public static final TempStore INSTANCE = new TempStore();

  public Map<String, Object> entries = new HashMap<>();
}
