package app.stream;

/**
 * Holds a name and two listeners; all start null.
 */
public class ConnectionCallbacks {
    public String name = null;
    public CdnTypes.EventListener listener = null;
    public CdnTypes.Facing statusListener = null;
}
