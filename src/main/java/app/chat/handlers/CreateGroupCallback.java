/*
 * Receives the result of creating a channel from a CreateGroupPage. On success it clears loading,
 * shows a success toast, puts the loading dialog back through CreateGroupRefreshRunnable, and
 * joins the new channel with GroupCreateListener. On failure it clears loading and shows a retry
 * message dialog.
 */
package app.chat.handlers;

import android.widget.Toast;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ErrorInfo;
import com.calvivex.app.R;
import com.calvivex.app.TwilioChat.CreateGroupPage;

import app.media.util.MediaUtils;

public class CreateGroupCallback extends CallbackListener<Channel> {
    public final CreateGroupPage createGroupPage;

    public CreateGroupCallback(CreateGroupPage createGroupPage) {
        this.createGroupPage = createGroupPage;
    }

    @Override
    public void onSuccess(Channel channel) {
        MediaUtils.dismissLoading();
        Toast.makeText(this.createGroupPage.context, this.createGroupPage.getResources().getString(R.string.group_create_success), Toast.LENGTH_SHORT).show();
        // The indicator dismissed above is shown again, so it is up while the join on the next
        // line is pending.
        this.createGroupPage.runOnUiThread(new CreateGroupRefreshRunnable(this.createGroupPage));
        channel.join(new GroupCreateListener(this.createGroupPage, channel));
    }

    @Override
    public void onError(ErrorInfo info) {
        MediaUtils.dismissLoading();
        // The ErrorInfo is not shown; the user always sees the same retry resource text.
        MediaUtils.showMessageDialog(this.createGroupPage.getResources().getString(R.string.error_occured_post_again), this.createGroupPage.context);
    }
}
