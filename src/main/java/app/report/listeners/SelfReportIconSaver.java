package app.report.listeners;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvivex.app.PostReportPages.PostAnIncident;
import com.calvivex.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the self-report drawable to disk for upload.
 */
public final class SelfReportIconSaver implements Runnable {

    /**
     * Host activity.
     */
    public final PostAnIncident activity;

    /**
     * Creates the runnable with a host activity.
     *
     * @param host post incident activity
     */
    public SelfReportIconSaver(final PostAnIncident host) {
        activity = host;
    }

    /**
     * Persists the self-report icon to disk.
     */
    @Override
    public void run() {
        // Runs only on first load. Later runs leave reportStatus and lastImagePath unchanged.
        if (activity.firstLoad) {
            final Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.self_report_post);
            // The file name is fixed in the app-private files directory, so each run overwrites
            // the same file.
            final File file = new File(activity.appContext.getFilesDir(), "SelfReportIcon.PNG");
            FileOutputStream out;

            try {
                out = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 has no effect.
                icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                // The path is recorded only after the stream is closed, so prepareImageForUpload
                // reads a complete file.
                activity.reportStatus = file.getPath();
                activity.lastImagePath = activity.prepareImageForUpload(activity.reportStatus);
            } catch (final IOException ex) {
                // On failure, reportStatus and lastImagePath keep their previous values.
                ex.printStackTrace();
            }
        }
    }
}
