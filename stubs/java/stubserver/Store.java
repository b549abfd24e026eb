package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The server stand-in's data, in memory.
 */
public class Store {
    public static class User {
        public final String uuid = UUID.randomUUID().toString();
        public final String authToken = UUID.randomUUID().toString();
        public final String email;
        public String password;
        public String displayName;
        public String phone = "";
        public String country = "";
        public boolean admin;
        public int resetsSent;
        // home screen: what the settings tab shows
        public boolean publicCameraEnabled;
        public int maxVideoDuration = 60;
        // incident map: who may see users' tracked positions ("all", "admin" for admins only, else nobody)
        public String userTrackingViewable = "all";

        User(String email, String password, String displayName, boolean admin) {
            this.email = email;
            this.password = password;
            this.displayName = displayName;
            this.admin = admin;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    public final ReportData reports = new ReportData();
    public final ChatData chat = new ChatData();
    public final LocationData location = new LocationData();
    public final GoLiveData goLive = new GoLiveData();
    public final FeedData feeds = new FeedData();

    public synchronized User addUser(String email, String password, String displayName, boolean admin) {
        User user = new User(email, password, displayName, admin);
        users.put(email.toLowerCase(Locale.ROOT), user);
        return user;
    }

    public synchronized User user(String email) {
        return users.get(email.toLowerCase(Locale.ROOT));
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    // reports: a scanned QR code names its user by uuid
    public synchronized User userByUuid(String uuid) {
        for (User user : users.values()) {
            if (user.uuid.equals(uuid)) {
                return user;
            }
        }
        return null;
    }
}
