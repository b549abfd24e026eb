package d.g.a.b.e.o;

/**
 * Stand-in for Play services vision's camera size (com.google.android.gms.common.images.Size, not
 * served under this name): a = width, b = height.
 */
public class a_2 {
    public final int a;
    public final int b;

    public a_2(int width, int height) {
        a = width;
        b = height;
    }
}
