/*
 * Final step of group creation from ContactsPage, run once the creator has joined the new channel.
 * It clears loading and adds the selected contact by identity. If the add succeeds, it stores the
 * channel's SID in MainActivity.selectedChannelSid and opens MessageListPage. The notification
 * level is set to DEFAULT without waiting for the add, and a failed join only clears loading.
 */
package app.chat.handlers;

import android.content.Intent;
import android.widget.Toast;

import com.twilio.chat.Channel;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.TwilioChat.ContactsPage;
import com.calvivex.app.TwilioChat.MessageListPage;

import app.media.util.MediaUtils;

public class GroupChannelJoinListener extends StatusListener {
    public final Channel channel;
    public final ContactsPage contactsPage;

    public GroupChannelJoinListener(ContactsPage contactsPage, Channel channel) {
        this.contactsPage = contactsPage;
        this.channel = channel;
    }

    @Override
    public void onSuccess() {
        this.contactsPage.runOnUiThread(MediaUtils::dismissLoading);
        // selectedContact is read again inside the callbacks and cleared in both, so it must not
        // change before the result arrives.
        // The contact's chat identity is the email paired with the picked display name.
        String identity = contactsPage.userEmails.get(contactsPage.displayNames.indexOf(contactsPage.selectedContact));
        this.channel.getMembers().addByIdentity(identity, new StatusListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                super.onError(errorInfo);
                contactsPage.selectedContact = null;
                MediaUtils.showMessageDialog(errorInfo.getMessage(), contactsPage.appContext);
            }

            @Override
            public void onSuccess() {
                Toast.makeText(contactsPage.appContext, contactsPage.selectedContact + " added successfully to this group chat", Toast.LENGTH_SHORT).show();
                contactsPage.selectedContact = null;
                // The SID is stored before the activity starts, so the static field already holds
                // the new channel when MessageListPage is launched.
                MainActivity.selectedChannelSid = channel.getSid();
                contactsPage.startActivity(new Intent(contactsPage.getApplicationContext(), MessageListPage.class));
            }
        });
        // Issued right after addByIdentity without waiting, so the two requests may complete in
        // either order. Both of its outcomes are ignored.
        this.channel.setNotificationLevel(Channel.NotificationLevel.DEFAULT, new StatusListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                super.onError(errorInfo);
            }

            @Override
            public void onSuccess() {

            }
        });
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        // On a failed join the contact is not added, and selectedContact keeps its value.
        MediaUtils.dismissLoading();
    }
}
