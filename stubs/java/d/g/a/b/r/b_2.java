package d.g.a.b.r;

import java.nio.ByteBuffer;

/**
 * Stand-in for Play services vision's Frame (not served): a is its metadata (a width, b height, c
 * id, d timestamp, e rotation, f format), b its image data.
 */
public class b_2 {
    public static class a_2 {
        public int a, b, c, e, f;
        public long d;
    }

    public final a_2 a = new a_2();
    public ByteBuffer b;

    public b_2(Object unused) {
    }
}
