package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server stand-in's live broadcasts, by their unique id.
 */
public class GoLiveData {
    public static class Broadcast {
        public final String uniqueId;
        public String userUuid;
        public String displayName;
        public String streamingId;
        public boolean live;
        public long endedAt;

        Broadcast(String uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    public final Map<String, Broadcast> broadcasts = new LinkedHashMap<>();

    public synchronized Broadcast broadcast(String uniqueId) {
        return broadcasts.computeIfAbsent(uniqueId, Broadcast::new);
    }
}
