package app.stream;

public class PlanarToSemiPlanarConverter extends ByteTransform {
    @Override
    public byte[] transform(byte[] yuv, int width, int height) {
        byte[] nv12 = new byte[yuv.length];
        int frameSize = width * height;
        int chromaSize = frameSize / 4;
        System.arraycopy(yuv, 0, nv12, 0, frameSize);
        // Splits interleaved chroma pairs: even bytes fill the first quarter-size block and odd
        // bytes the second. For 4x4, frameSize is 16 and chromaSize is 4.
        for (int i = 0; i < chromaSize; i++) {
            nv12[frameSize + i] = yuv[frameSize + 2 * i];
            nv12[frameSize + chromaSize + i] = yuv[frameSize + 1 + 2 * i];
        }
        return nv12;
    }
}
