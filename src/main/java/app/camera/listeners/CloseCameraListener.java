package app.camera.listeners;

import android.view.View;

import com.calvivex.app.LiveCameraMethods.CameraLiveScreen;

/**
 * Handles the close action for the live camera.
 */
public final class CloseCameraListener implements View.OnClickListener {

    /**
     * Host activity reference.
     */
    public final CameraLiveScreen activity;

    /**
     * Creates the listener with a host activity.
     *
     * @param host live camera screen
     */
    public CloseCameraListener(final CameraLiveScreen host) {
        activity = host;
    }

    /**
     * Closes the screen.
     *
     * @param view triggered view
     */
    @Override
    public void onClick(final View view) {
        // Stop MJPEG playback before finishing, so the stream ends while the view still belongs to
        // a live activity.
        activity.mjpegView.stopPlayback();
        activity.finish();
    }
}
