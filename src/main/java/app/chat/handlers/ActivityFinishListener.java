/*
 * Closes its MessageListPage when a status operation succeeds. A failure instead posts a dialog
 * with the error's message to the page's UI thread, and the page stays open.
 */
package app.chat.handlers;

import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;
import com.calvivex.app.TwilioChat.MessageListPage;

import app.media.util.MediaUtils;

public class ActivityFinishListener extends StatusListener {
    public final MessageListPage page;

    public ActivityFinishListener(MessageListPage page) {
        this.page = page;
    }

    @Override
    public void onSuccess() {
        // Success needs no further step; finishing the page is all that happens.
        this.page.finish();
    }

    @Override
    public void onError(ErrorInfo info) {
        this.page.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaUtils.showMessageDialog(info.getMessage(), page);
            }
        });
    }
}
