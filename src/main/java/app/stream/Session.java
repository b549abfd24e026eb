/*
 * Connection contract: traffic counters, round-trip time, and close, which ConnectionManager
 * calls.
 */
package app.stream;

public abstract class Session {

    public abstract long getReceivedBytes();
    public abstract long getSentBytes();
    public abstract long getRoundTripTime();

    public abstract void close();
}
