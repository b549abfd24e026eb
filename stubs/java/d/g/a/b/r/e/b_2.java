/*
 * a(frame) ignores its frame, so processor b never receives a detection.
 */
package d.g.a.b.r.e;

import d.g.a.b.i.n.f5;

/**
 * Stand-in for Play services vision's BarcodeDetector (not served): a is its lock, b its
 * processor, c its native handle. The vision host is absent, so it detects nothing.
 */
public class b_2 extends d.g.a.b.r.a_2<a_2> {
    public final Object a = new Object();
    public d.g.a.b.r.a_2.b_2<a_2> b;
    public final f5 c = new f5();

    @Override
    public void a(d.g.a.b.r.b_2 frame) {
    }
}
