/*
 * Continues page setup once the chat client connects, by calling initChannelListener. On failure
 * it clears the loading indicator and shows a fixed connection-error dialog; the error string
 * passed in is not displayed.
 */
package app.chat.handlers;

import com.calvivex.app.TwilioChat.MessageListPage;

import app.chat.callback.ResultCallback;
import app.media.util.MediaUtils;

public class ClientConnectionCallback implements ResultCallback<Void, String> {
    public final MessageListPage page;

    public ClientConnectionCallback(MessageListPage page) {
        this.page = page;
    }

    @Override
    public void onSuccess(Void result) {
        this.page.initChannelListener();
    }

    @Override
    public void onError(String error) {
        MediaUtils.dismissLoading();
        MediaUtils.showMessageDialog("Client connection error", this.page);
    }
}
