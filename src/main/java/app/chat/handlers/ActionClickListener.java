/*
 * Passes the held page to MessageListPage.sendPendingMessage on every click of the bound view,
 * which sends whatever message is pending.
 */
package app.chat.handlers;

import android.view.View;

import com.calvivex.app.TwilioChat.MessageListPage;

public class ActionClickListener implements View.OnClickListener {
    public final MessageListPage page;

    public ActionClickListener(MessageListPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        MessageListPage.sendPendingMessage(page);
    }
}
