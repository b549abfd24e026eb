package d.g.a.b.r.e;

/**
 * Stand-in for Play services vision's Barcode (not served): one detected code.
 */
public class a_2 {
}
