/*
 * LeaveChannelClickListener passes this to leave(). Once the leave succeeds, it hands the stored
 * target channel and the page to the static MessageListPage.postChannelToUi. Errors are ignored.
 */
package app.chat.handlers;

import com.twilio.chat.Channel;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;
import com.calvivex.app.TwilioChat.MessageListPage;

public class ChannelJoinListener extends StatusListener {
    public final MessageListPage page;
    public final Channel channel;

    public ChannelJoinListener(MessageListPage page, Channel channel) {
        this.page = page;
        this.channel = channel;
    }

    @Override
    public void onSuccess() {
        MessageListPage.postChannelToUi(this.page, this.channel);
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
    }
}
