/*
 * Abstract hook mapping a slice of a byte array to a new array.
 */
package app.stream;

public abstract class ByteTransform {
    public abstract byte[] transform(byte[] buffer, int offset, int length);
}
