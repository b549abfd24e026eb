/*
 * Converts NV12 to NV21 by copying the luma plane and swapping the bytes of each chroma pair.
 */
package app.stream;

public class UvSwapConverter extends ByteTransform {
    @Override
    public byte[] transform(byte[] nv12, int width, int height) {
        byte[] nv21 = new byte[nv12.length];
        int frameSize = width * height;
        System.arraycopy(nv12, 0, nv21, 0, frameSize);
        // The chroma area is frameSize/2 bytes, so each pair is visited once. A 4x4 frame has 4
        // pairs.
        for (int i = 0; i < frameSize / 2; i += 2) {
            nv21[frameSize + i] = nv12[frameSize + i + 1]; // Cb (U)
            nv21[frameSize + i + 1] = nv12[frameSize + i]; // Cr (V)
        }

        return nv21;
    }
}
