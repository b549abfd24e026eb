package app.chat;

/**
 * Shared listener whose only effect is calling task.p().
 */
public final class LocationLogListener implements d.g.a.b.q.d_2 {
    public static final LocationLogListener INSTANCE = new LocationLogListener();

    @Override // d.g.a.b.q.d_2
    public final void a(d.g.a.b.q.i_2 task) {
        // The returned value is discarded.
        task.p();
    }
}
