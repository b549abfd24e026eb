package app.stream;

/**
 * Converts from I420 to NV21 (YCbCr_420_SP).
 */
public class I420ToNv21Converter extends ByteTransform {

    @Override
    public byte[] transform(byte[] input, int width, int height) {
        // Output has the input's length. Input must hold width*height*3/2 bytes.
        byte[] output = new byte[input.length];
        int size = width * height;
        int vSize = size / 4;

        // Copy Y plane into the output buffer directly
        System.arraycopy(input, 0, output, 0, size);

        byte u[] = new byte[vSize];
        byte v[] = new byte[vSize];
        System.arraycopy(input, size, u, 0, vSize);
        System.arraycopy(input, size + vSize, v, 0, vSize);

        // Interleaves chroma as V,U pairs. Example, 4x2 frame: Y at 0–7, then V0,U0,V1,U1 at 8–11.
        for (int i = 0; i < vSize; i++) {
            output[size + i*2] = v[i]; // For NV21, V first.
            output[size + i*2 + 1] = u[i];
        }

        return output;
    }
}
