package app.stream;

/**
 * The previous status the video encoder keeps (VideoEncoder.mPrevStatus); no field is read yet.
 */
public class ConnectionParams {
}
