/*
 * Closes its MessageListPage once a chat status operation succeeds. On failure it shows the
 * error's message in a dialog on the page's UI thread.
 */
package app.chat.handlers;

import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;
import com.calvivex.app.TwilioChat.MessageListPage;

import app.media.util.MediaUtils;

public class ActivityExitListener extends StatusListener {
    public final MessageListPage page;

    public ActivityExitListener(MessageListPage page) {
        this.page = page;
    }

    @Override
    public void onSuccess() {
        // Ending the page is the whole reaction to success. No state on the page is reset first.
        this.page.finish();
    }

    @Override
    public void onError(ErrorInfo info) {
        // Posting through runOnUiThread puts the dialog on the page's UI thread, whatever thread
        // delivers the error.
        this.page.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaUtils.showMessageDialog(info.getMessage(), page);
            }
        });
    }
}
