package app.camera.listeners;

import com.calvivex.app.LiveCameraMethods.MjpegView;

import mjpeg.stream.StreamCallback;

/**
 * Holds the MJPEG view for the stream callback.
 */
public class MjpegViewHolder implements StreamCallback {

    /**
     * MJPEG view.
     */
    public final MjpegView view;

    /**
     * Creates a new holder around a view.
     *
     * @param activeView MJPEG view
     */
    public MjpegViewHolder(final MjpegView activeView) {
        // The field is final, so a holder stays bound to the one view it was given.
        view = activeView;
    }
}
