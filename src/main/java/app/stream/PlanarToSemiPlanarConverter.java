package app.stream;

public class PlanarToSemiPlanarConverter extends ByteTransform {
    @Override
    public byte[] transform(byte[] yuv, int width, int height) {
        byte[] nv12 = new byte[yuv.length];
        int frameSize = width * height;
        int chromaSize = frameSize / 4;
        System.arraycopy(yuv, 0, nv12, 0, frameSize);
        // Interleaves chroma planes: the first quarter-size block fills even bytes and the second
        // block the odd bytes. For 4x4, frameSize is 16 and chromaSize is 4.
        for (int i = 0; i < chromaSize; i++) {
            nv12[frameSize + 2 * i] = yuv[frameSize + i];
            nv12[frameSize + 1 + 2 * i] = yuv[frameSize + chromaSize + i];
        }
        return nv12;
    }
}
