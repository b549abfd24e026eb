/*
 * Confirm handler for naming a new group from ContactsPage. It closes the name dialog, posts a
 * loading dialog to the UI thread, and builds a private channel through the static
 * ChatFragment.channels. GroupChannelCreateCallback continues the flow once the channel exists.
 */
package app.chat.handlers;

import android.app.Dialog;
import android.view.View;

import com.twilio.chat.Channel;
import com.calvivex.app.TwilioChat.ContactsPage;

import app.chat.ChatFragment;
import app.media.util.MediaUtils;

public class CreateGroupClickListener implements View.OnClickListener {
    public final ContactsPage contactsPage;
    public final Dialog dialog;
    public final String groupName;

    public CreateGroupClickListener(ContactsPage contactsPage, Dialog dialog, String groupName) {
        this.contactsPage = contactsPage;
        this.dialog = dialog;
        this.groupName = groupName;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        this.contactsPage.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MediaUtils.showLoadingDialog(contactsPage);
            }
        });
        // trim drops leading and trailing whitespace, so "  Team " becomes "Team". A blank name is
        // not rejected here.
        String friendlyName = this.groupName.trim();
        // The channel is created as PRIVATE, with the trimmed name as its friendly name.
        ChatFragment.channels.channelBuilder().withFriendlyName(friendlyName).withType(Channel.ChannelType.PRIVATE).build(new GroupChannelCreateCallback(this.contactsPage));
    }
}
