/*
 * Plain holder that callers update; the bit rate is the change in lastBytes over the change in
 * lastTime. For example, 125000 more bytes over one second is 1 Mbit/s.
 */
package app.settings;

/**
 * Traffic of one connection since it connected: when counting started, and the time and sent byte
 * count of the last reading (for the bit rate the broadcaster shows).
 */
public class ConnectionStatistics {
    public long startTime;
    public long lastTime;
    public long lastBytes;
}
