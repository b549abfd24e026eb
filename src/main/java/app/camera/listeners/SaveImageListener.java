package app.camera.listeners;

import android.view.View;
import android.widget.Toast;

import com.calvivex.app.LiveCameraMethods.CameraLiveScreen;
import com.calvivex.app.R;

import app.media.util.MediaUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles saving the current camera frame as an image.
 */
public final class SaveImageListener implements View.OnClickListener {

    /**
     * Host activity reference.
     */
    public final CameraLiveScreen activity;

    /**
     * Creates the listener with a host activity.
     *
     * @param host live camera screen
     */
    public SaveImageListener(final CameraLiveScreen host) {
        activity = host;
    }

    /**
     * Saves the current frame.
     *
     * @param view tapped view
     */
    @Override
    public void onClick(final View view) {
        // Take one snapshot of the view's frame into the host, so the null check and the save both
        // use the same frame.
        activity.capturedFrame = activity.mjpegView.currentFrame;

        // With a null frame the tap does nothing: nothing is saved and no toast is shown.
        if (activity.capturedFrame != null) {
            // The pattern is formatted in the device locale, and the file name is this stamp
            // followed by -CameraImage.
            final String timeStamp = new SimpleDateFormat("yyyy-MM-dd'-'HH:mm:ss", java.util.Locale.getDefault()).format(new Date());
            final String photoName = timeStamp + "-CameraImage";

            try {
                MediaUtils.saveBitmapToGallery(activity.capturedFrame, photoName, activity.getApplicationContext());
                Toast.makeText(activity.context, activity.context.getResources().getString(R.string.image_downloaded), Toast.LENGTH_SHORT).show();
            } catch (final IOException e) {
                // If the save throws an IOException, the connection-failure text is shown instead
                // of the saved text.
                e.printStackTrace();
                Toast.makeText(activity.context, activity.context.getResources().getString(R.string.connection_status_conn_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
