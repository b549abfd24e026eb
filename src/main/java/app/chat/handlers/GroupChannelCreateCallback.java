/*
 * Second step of group creation from ContactsPage. After the channel is built, it clears loading
 * on the UI thread, shows a toast, shows loading again through ContactsRefreshRunnable, and joins
 * the channel with GroupChannelJoinListener. On error it clears loading and shows a retry dialog.
 */
package app.chat.handlers;

import android.widget.Toast;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ErrorInfo;
import com.calvivex.app.R;
import com.calvivex.app.TwilioChat.ContactsPage;

import app.media.util.MediaUtils;

public class GroupChannelCreateCallback extends CallbackListener<Channel> {
    public final ContactsPage contactsPage;

    public GroupChannelCreateCallback(ContactsPage contactsPage) {
        this.contactsPage = contactsPage;
    }

    @Override
    public void onSuccess(Channel channel) {
        this.contactsPage.runOnUiThread(MediaUtils::dismissLoading);
        Toast.makeText(this.contactsPage.appContext, "Group chat created successfully", Toast.LENGTH_SHORT).show();
        this.contactsPage.runOnUiThread(new ContactsRefreshRunnable(this.contactsPage));
        // Joining is started after the loading dialog is re-posted, and GroupChannelJoinListener
        // dismisses it when the join ends.
        channel.join(new GroupChannelJoinListener(this.contactsPage, channel));
    }

    @Override
    public void onError(ErrorInfo info) {
        MediaUtils.dismissLoading();
        // The retry text comes from resources; the ErrorInfo details are not shown.
        MediaUtils.showMessageDialog(this.contactsPage.getResources().getString(R.string.error_occured_post_again), this.contactsPage.appContext);
    }
}
