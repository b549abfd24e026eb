/*
 * Writes a bundled text icon as a PNG into the app's files directory and stores its Base64 form in
 * ApiConstants.textImage. When external storage is mounted, it also creates a directory there and
 * an empty video file in the app's files directory, if that file is not already present.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.calvivex.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.service.ApiConstants;

public final class SaveTextImageRunnable implements Runnable
{
    public final ReportFragment host;
    
    public SaveTextImageRunnable(final ReportFragment host) {
        this.host = host;
    }
    
    @Override
    public final void run() {
        final Bitmap textIcon = BitmapFactory.decodeResource(this.host.getResources(), R.drawable.reportpage_texticon);
        final File file = new File(this.host.activity.getFilesDir(), "TextOnlyImageNew.PNG");
        try {
            final FileOutputStream fileOutputStream = new FileOutputStream(file);
            textIcon.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            // The encoding reads the file just written, so the flush and close must come first.
            ApiConstants.textImage = this.host.encodeFileToBase64(file.getPath());
            // "mounted" is the value of Environment.MEDIA_MOUNTED. textImage is already set before
            // this early return.
            if (!Environment.getExternalStorageState().equals("mounted")) {
                return;
            }
            final String videoDir = Environment.getExternalStorageDirectory() + File.separator + "ExampleAppVideos";
            new File(videoDir).mkdirs();
            // getFileStreamPath points into the app's private files directory, not the external
            // directory created just above.
            final File videoFile = new File(this.host.activity.getFileStreamPath("ExampleAppVideo.mp4").getPath());
            if (videoFile.exists()) {
                return;
            }
            videoFile.getParentFile().mkdirs();
            // A failure to create the empty file is ignored here, so the other I/O errors in this
            // method are still caught and printed below.
            try {
                videoFile.createNewFile();
            }
            catch (IOException ignored) {}
        }
        catch (IOException | IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }
}
