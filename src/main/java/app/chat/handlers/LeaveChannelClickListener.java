/*
 * Yes-button handler for the leave prompt, which closes the prompt first. If the user participates
 * in the active channel, it leaves that channel, and ActivityExitListener closes the page on
 * success. Otherwise it moves to the first channel in the channel manager's list. It selects that
 * channel with ChannelSelectRunnable when the current one is not joined, or leaves a joined
 * current channel first with ChannelJoinListener.
 */
package app.chat.handlers;

import android.app.Dialog;
import android.view.View;

import com.twilio.chat.Channel;
import com.calvivex.app.R;
import com.calvivex.app.TwilioChat.MessageListPage;

import app.media.util.MediaUtils;

import java.util.List;

public class LeaveChannelClickListener implements View.OnClickListener {
    public final MessageListPage page;
    public final Dialog dialog;

    public LeaveChannelClickListener(MessageListPage page, Dialog dialog) {
        this.page = page;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        Channel channel = this.page.activeChannel;
        // NOT_PARTICIPATING means there is no membership to leave, so the user is moved to another
        // channel instead.
        if (channel.getStatus() == Channel.ChannelStatus.NOT_PARTICIPATING) {
            // Not a participant: switch to the first listed channel instead.
            List<Channel> list = this.page.channelManager.channelList;
            if (list != null) {
                Channel channel2 = this.page.activeChannel;
                Channel tmp = list.get(0);
                // Channels are compared by SID. If the first listed channel already is the active
                // one, nothing happens.
                if (channel2 == null || !channel2.getSid().contentEquals(tmp.getSid())) {
                    if (tmp != null) {
                        if (channel2 == null || channel2.getStatus() != Channel.ChannelStatus.JOINED) {
                            // Selection runs on the UI thread because ChannelSelectRunnable
                            // changes views and the active channel.
                            this.page.runOnUiThread(new ChannelSelectRunnable(this.page, tmp));
                        } else {
                            // The current channel is left first, and ChannelJoinListener posts tmp
                            // to the page once the leave succeeds.
                            channel2.leave(new ChannelJoinListener(this.page, tmp));
                        }
                    } else {
                        MediaUtils.showMessageDialog(this.page.getResources().getString(R.string.error_occured_post_again), this.page);
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            // Success finishes the page. Failure shows the error dialog, and the page stays open
            // on the channel.
            channel.leave(new ActivityExitListener(this.page));
        }
    }
}
