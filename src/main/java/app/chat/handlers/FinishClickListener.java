/*
 * Ends the message list activity when the bound view is clicked, by calling finish on the held
 * page.
 */
package app.chat.handlers;

import android.view.View;

import com.calvivex.app.TwilioChat.MessageListPage;

public class FinishClickListener implements View.OnClickListener {
    public final MessageListPage page;

    public FinishClickListener(MessageListPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        page.finish();
    }
}
