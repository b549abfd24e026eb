/*
 * Plain holder pairing a name with an event listener and a state listener.
 */
package app.stream;

public class ConnectionCallbacks {
    public String name = null;
    public Streamer.EventListener listener = null;
    public Streamer.StateListener statusListener = null;
}
