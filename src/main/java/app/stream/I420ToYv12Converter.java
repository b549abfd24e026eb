package app.stream;

/**
 * Converts from I420 to YV12 (YCrCb_420).
 */
public class I420ToYv12Converter extends ByteTransform {
    @Override
    public byte[] transform(byte[] input, int width, int height) {
        // Only the chroma order changes, so plane sizes and total length match the input.
        byte[] output = new byte[input.length];
        int ySize = width * height;
        int vSize = ySize/4;

        // Copy Y plane into the output buffer directly
        System.arraycopy(input, 0, output, 0, ySize);

        // Swap plane U and V
        System.arraycopy(input, ySize + vSize, output, ySize, vSize);
        // U goes after V. Example, 4x2 frame: Y at 0–7, V at 8–9, U at 10–11.
        System.arraycopy(input, ySize, output, ySize + vSize, vSize);

        return output;
    }
}
