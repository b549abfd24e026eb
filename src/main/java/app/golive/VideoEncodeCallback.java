/*
 * Receives progress events from a video compression step and shows them in a horizontal
 * ProgressDialog on PostIncidentForGoLive. On success it reads the compressed file into memory and
 * stores it as a Base64 string in the activity's base64Data. All dialog work is posted with
 * runOnUiThread, while onSuccess reads the file on whatever thread calls it. a updates the dialog
 * that g's posted runnable creates, so g must be called first.
 */
package app.golive;

import android.app.ProgressDialog;
import android.net.Uri;
import android.util.Base64;

import com.calvivex.app.GoLive.PostIncidentForGoLive;
import com.calvivex.app.R;

import d.n.a.h_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class VideoEncodeCallback implements h_2.a_2 {
    /**
     * The activity that owns progressDialog and base64Data; every callback reads or writes it.
     */
    public final PostIncidentForGoLive live;

    public VideoEncodeCallback(PostIncidentForGoLive context) {
        this.live = context;
    }

    // Shows the compression progress dialog.
    @Override
    public void g() {
        this.live.runOnUiThread(() -> {
            PostIncidentForGoLive activity = VideoEncodeCallback.this.live;
            activity.progressDialog = new ProgressDialog(activity);
            VideoEncodeCallback.this.live.progressDialog.setProgress(0);
            PostIncidentForGoLive activity2 = VideoEncodeCallback.this.live;
            activity2.progressDialog.setMessage(activity2.getResources().getString(R.string.compressing));
            // A bar with the default maximum of 100.
            VideoEncodeCallback.this.live.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            VideoEncodeCallback.this.live.progressDialog.show();
        });
    }

    @Override
    public void onSuccess() {
        this.live.runOnUiThread(() -> {
            if (VideoEncodeCallback.this.live.progressDialog != null && VideoEncodeCallback.this.live.progressDialog.isShowing()) {
                VideoEncodeCallback.this.live.progressDialog.dismiss();
            }
        });
        // Reads CalvivexVideo1.mp4 from the app's private files directory. The dismiss above is
        // only posted, so reading can start before the dialog closes.
        Uri uri = Uri.fromFile(new File(new File(this.live.getFileStreamPath("CalvivexVideo1.mp4").getPath()).getPath()));
        InputStream is = null;
        try {
            is = this.live.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // 1048576 bytes is 1 MiB, the most a single read can return; e.g. a 2.5 MiB file needs at
        // least three reads before read returns -1.
        int bufferSize = 1048576;
        byte[] b = new byte[bufferSize];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while (true) {
                int n = is.read(b);
                if (n == -1) {
                    break;
                }
                bos.write(b, 0, n);
            }
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        // Flag 0 is Base64.DEFAULT, which inserts line breaks. Every 3 input bytes become 4
        // characters, so a 3,000,000-byte file gives 4,000,000 characters before line breaks.
        this.live.base64Data = Base64.encodeToString(bos.toByteArray(), 0);
    }

    // Updates the progress dialog with the compression progress.
    @Override
    public void a(float percent) {
        this.live.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cast truncates, so 42.9 percent shows as 42.
                VideoEncodeCallback.this.live.progressDialog.setProgress((int) percent);
            }
        });
    }

    // Hides the progress dialog.
    @Override
    public void b() {
        this.live.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VideoEncodeCallback.this.live.progressDialog != null && VideoEncodeCallback.this.live.progressDialog.isShowing()) {
                    VideoEncodeCallback.this.live.progressDialog.dismiss();
                }
            }
        });
    }
}
