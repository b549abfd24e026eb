/*
 * Status listener that does nothing on success; the adapter argument is not kept.
 */
package app.chat.message;

import com.twilio.chat.StatusListener;

public class EmptyStatusListener extends StatusListener {
    public EmptyStatusListener(MessageListAdapter adapter) {
    }

    @Override
    public void onSuccess() {
    }
}
