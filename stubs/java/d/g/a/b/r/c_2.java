package d.g.a.b.r;

/**
 * Stand-in for Play services vision's multi-item processor (not served): b() releases it; a_2 is
 * the factory of per-item trackers.
 */
public class c_2<T> implements a_2.b_2<T> {
    public interface a_2<T> {
    }

    /**
     * Empty here, so calling it releases nothing.
     */
    public void b() {
    }
}
