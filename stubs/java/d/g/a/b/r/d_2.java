package d.g.a.b.r;

/**
 * Stand-in for Play services vision's Tracker (not served): the base of per-item trackers.
 */
public class d_2<T> {
}
