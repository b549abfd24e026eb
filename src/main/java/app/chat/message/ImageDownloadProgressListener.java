/*
 * Progress listener for media downloads whose start, progress and completion callbacks do nothing;
 * the task argument is not kept.
 */
package app.chat.message;

import com.twilio.chat.ProgressListener;

public class ImageDownloadProgressListener extends ProgressListener {
    public ImageDownloadProgressListener(MessageListAdapter.ImageLoadTask holder) {
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onProgress(long l) {

    }

    @Override
    public void onCompleted(String string) {

    }
}
