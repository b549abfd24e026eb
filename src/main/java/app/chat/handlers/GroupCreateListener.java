/*
 * Handles the result of creating a group channel. On failure it hides the loading dialog and shows
 * the error text. On success it adds each picked user to the channel by identity and then opens
 * MessageListPage for the new channel. The static CreateGroupPage.selectedUsers list and the
 * page's parallel displayNames and userEmails lists must stay aligned and unchanged while the adds
 * run, because each callback reads selectedUsers.size() only when it fires.
 */
package app.chat.handlers;

import android.content.Intent;

import com.twilio.chat.Channel;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.TwilioChat.CreateGroupPage;
import com.calvivex.app.TwilioChat.MessageListPage;

import app.media.util.MediaUtils;

public class GroupCreateListener extends StatusListener {
    public final Channel channel;
    public final CreateGroupPage page;

    @Override
    public void onError(ErrorInfo errorInfo) {
        MediaUtils.dismissLoading();
        MediaUtils.showMessageDialog(errorInfo.getMessage(), page.context);
    }

    public GroupCreateListener(CreateGroupPage page, Channel channel) {
        this.page = page;
        this.channel = channel;
    }

    @Override
    public void onSuccess() {
        // Every add is issued at once without waiting for the one before. The loop index is copied
        // to a final local so the anonymous callback can compare it against the last position.
        for (int i = 0; i < CreateGroupPage.selectedUsers.size(); i++) {
            final int index = i;
            // A user's chat identity is the email paired with the picked display name.
            String identity = page.userEmails.get(page.displayNames.indexOf(CreateGroupPage.selectedUsers.get(i)));
            channel.getMembers().addByIdentity(identity, new StatusListener() {
                @Override
                public void onSuccess() {
                    // Only the callback for the last selected user (index 2 when three users are
                    // picked) dismisses loading, stores the channel sid in
                    // MainActivity.selectedChannelSid and starts MessageListPage. With an empty
                    // selection nothing here runs.
                    if (index == CreateGroupPage.selectedUsers.size() - 1) {
                        MediaUtils.dismissLoading();
                        MainActivity.selectedChannelSid = channel.getSid();
                        Intent intent = new Intent(page.getApplicationContext(), MessageListPage.class);
                        page.startActivity(intent);
                    }
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    // A failed add for the last user still navigates, so the page opens whether or
                    // not that add succeeded.
                    if (index == CreateGroupPage.selectedUsers.size() - 1) {
                        MediaUtils.dismissLoading();
                        MainActivity.selectedChannelSid = channel.getSid();
                        Intent intent = new Intent(page.getApplicationContext(), MessageListPage.class);
                        page.startActivity(intent);
                    }
                }
            });
        }

        // The notification level is set to DEFAULT separately from the member adds. Neither
        // outcome changes the UI.
        channel.setNotificationLevel(Channel.NotificationLevel.DEFAULT, new StatusListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                super.onError(errorInfo);
            }
        });
    }
}
