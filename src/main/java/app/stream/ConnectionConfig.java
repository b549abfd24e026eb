/*
 * Plain data for one connection's endpoint, credentials, stream mode and protocol, read by
 * onConnectionStatus to rebuild a connection.
 */
package app.stream;

public class ConnectionConfig {
    public String url;
    public String host;
    public int port;
    public String path;
    public String app;
    public String username;
    public String password;
    public String streamName;
    public Streamer.StreamMode videoSettings;
    public Streamer.CdnType protocol;
    public boolean useTls;
}
