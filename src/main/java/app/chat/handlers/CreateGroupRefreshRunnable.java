/*
 * Runnable that only shows the loading dialog on the CreateGroupPage's context.
 * CreateGroupCallback posts it to the UI thread after a channel is created.
 */
package app.chat.handlers;

import com.calvivex.app.TwilioChat.CreateGroupPage;

import app.media.util.MediaUtils;

public class CreateGroupRefreshRunnable implements Runnable {
    public final CreateGroupPage createGroupPage;

    public CreateGroupRefreshRunnable(CreateGroupPage createGroupPage) {
        this.createGroupPage = createGroupPage;
    }

    @Override
    public void run() {
        MediaUtils.showLoadingDialog(this.createGroupPage.context);
    }
}
