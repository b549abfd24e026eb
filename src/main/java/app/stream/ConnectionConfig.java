package app.stream;

/**
 * Endpoint, credentials and stream settings for one connection, set field by field.
 */
public class ConnectionConfig {
    public String url;
    public String host;
    public int port;
    public String path;
    public String app;
    public String username;
    public String password;
    public String streamName;
    public CdnTypes.ConnectionMode videoSettings;
    public CdnTypes.CdnType protocol;
    public boolean useTls;
}
