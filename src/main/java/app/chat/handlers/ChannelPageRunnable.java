package app.chat.handlers;

import com.calvivex.app.TwilioChat.MessageListPage;

import app.media.util.MediaUtils;

/**
 * ChannelPageRunnable shows the loading dialog on the message list page.
 *
 */
public class ChannelPageRunnable implements Runnable {

    /*
     * Our reference to our encapsulating component
     */
    public final MessageListPage.ChatAccessTask holder;

    public ChannelPageRunnable(MessageListPage.ChatAccessTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Shows the loading dialog on the task's page. Android dialogs must be shown from the UI
        // thread, so post this there.
        MediaUtils.showLoadingDialog(holder.page);
    }
}
