/*
 * ChannelSelectRunnable uses this when the chosen channel is not yet joined. Message loading then
 * starts only after the join completes, and it uses the same status listener as the already-joined
 * path.
 */
package app.chat.handlers;

import com.twilio.chat.Channel;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;
import com.calvivex.app.TwilioChat.MessageListPage;

/**
 * After a join, loads messages with the caller's listener. Join errors are passed on to that
 * listener.
 */
public class ChannelJoinCallback extends StatusListener {
    public final Channel channel;
    public final MessageListPage page;
    public final StatusListener listener;

    public ChannelJoinCallback(MessageListPage page, Channel channel, StatusListener listener) {
        this.page = page;
        this.channel = channel;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        // A null context is taken to mean the page is gone. Loading is then skipped, and the
        // caller's listener gets no callback at all.
        if (this.page.context != null) {
            this.page.loadMessages(this.channel, this.listener);
        }
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        this.listener.onError(errorInfo);
    }
}
