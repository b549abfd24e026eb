package d.g.a.b.r;

/**
 * Stand-in for Play services vision's Detector (not served): a(frame) hands a frame to the
 * detector; b_2 is its result processor.
 */
public abstract class a_2<T> {
    public interface b_2<T> {
    }

    public abstract void a(d.g.a.b.r.b_2 frame);
}
