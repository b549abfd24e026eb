package app.chat.handlers;

import android.view.View;

import com.calvivex.app.TwilioChat.MessageListPage;

import app.chat.ChatFragment;

/**
 * NoOpClickListener is a click listener that does nothing.
 *
 */
public class NoOpClickListener implements View.OnClickListener {
    /**
     * The page argument is ignored, and clicks have no effect.
     */
    public NoOpClickListener(MessageListPage messageListPage) {}

    /** The chat list's logout button; the fragment is ignored too. */
    public NoOpClickListener(ChatFragment chatFragment) {}

    @Override
    public void onClick(View v) {
        // Do nothing
    }
}
