package app.chat.handlers;

import android.view.View;

import com.calvivex.app.TwilioChat.MessageListPage;

/**
 * NoOpClickListener is a click listener that does nothing.
 *
 */
public class NoOpClickListener implements View.OnClickListener {
    /**
     * The page argument is ignored, and clicks have no effect.
     */
    public NoOpClickListener(MessageListPage messageListPage) {}

    @Override
    public void onClick(View v) {
        // Do nothing
    }
}
