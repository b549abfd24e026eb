/*
 * Makes a channel the page's active one and loads its messages. A null channel clears
 * activeChannel, and reselecting the current channel changes nothing. A new channel disables input
 * and registers the page as its listener, then either loads messages directly (already joined) or
 * joins through ChannelJoinCallback first. Any non-null channel's friendly name is written to the
 * action bar title.
 */
package app.chat.handlers;

import android.widget.Toast;

import com.twilio.chat.Channel;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;
import com.calvivex.app.TwilioChat.MessageListPage;

import app.media.util.MediaUtils;

public class ChannelSelectRunnable implements Runnable {
    public final Channel channel;
    public final MessageListPage page;

    public ChannelSelectRunnable(MessageListPage page, Channel channel) {
        this.page = page;
        this.channel = channel;
    }

    @Override
    public void run() {
        // Both load paths share this listener. It dismisses the loading indicator on either
        // outcome and adds a toast on error.
        final StatusListener statusListener = new StatusListener() {

            @Override
            public void onSuccess() {
                MediaUtils.dismissLoading();
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                MediaUtils.dismissLoading();
                Toast.makeText(page.context, errorInfo.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
        if (this.channel == null) {
            this.page.activeChannel = null;
        } else if (!this.channel.equals(this.page.activeChannel)) {
            this.page.setInputEnabled(false);
            // activeChannel is set before the join or load starts, so callbacks that arrive later
            // already see the new channel.
            this.page.activeChannel = this.channel;
            this.channel.addListener(this.page);
            if (this.page.activeChannel.getStatus() == Channel.ChannelStatus.JOINED) {
                if (this.page.context != null) {
                    this.page.loadMessages(this.channel, statusListener);
                }
            } else {
                this.page.activeChannel.join(new ChannelJoinCallback(this.page, this.channel, statusListener));
            }
        }
        if (this.channel != null) {
            // The title is updated even when the channel was already active.
            this.page.actionBarTitle.setText(this.channel.getFriendlyName());
        }
    }
}
