package mjpeg.stream;

/**
 * Marks what holds an MJPEG stream's view (MjpegViewHolder).
 */
public interface StreamCallback {
}
