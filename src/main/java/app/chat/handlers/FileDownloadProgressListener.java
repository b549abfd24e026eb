package app.chat.handlers;

import com.twilio.chat.ProgressListener;
import com.calvivex.app.TwilioChat.MessageListPage;

import app.media.util.MediaUtils;

/**
 * FileDownloadProgressListener handles the progress of a media transfer.  When the transfer
 * is completed, the loading dialog is dismissed and the temporary file is deleted.
 *
 */
public class FileDownloadProgressListener extends ProgressListener {
    public final MessageListPage.SendImageTask holder;

    public FileDownloadProgressListener(MessageListPage.SendImageTask holder) {
        this.holder = holder;
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onProgress(long progress) {
    }

    @Override
    public void onCompleted(String mediaSid) {
        // The dismissal is posted to the UI thread, since the thread this callback runs on is not
        // assumed to be the main one.
        holder.page.runOnUiThread(MediaUtils::dismissLoading);
        // The temporary file is deleted only when the transfer completes. The delete result is
        // ignored, so a failed delete leaves the file in place.
        if (holder.page.dummyBitmapFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            holder.page.dummyBitmapFile.delete();
        }
    }
}
