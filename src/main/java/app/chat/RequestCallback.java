package app.chat;

import app.chat.callback.ResultCallback;
import app.media.util.MediaUtils;

/**
 * Client connection callback for the chat list; the result object is ignored on both paths.
 */
public class RequestCallback implements ResultCallback<Void, String> {
    public final ChatFragment activity;

    public RequestCallback(ChatFragment fragment) {
        this.activity = fragment;
    }

    @Override // app.chat.callback.ResultCallback
    public void onSuccess(Void obj) {
        this.activity.showChannels();
    }

    @Override // app.chat.callback.ResultCallback
    public void onError(String message) {
        // Loading is stopped before the error dialog is shown.
        this.activity.stopLoading();
        MediaUtils.showMessageDialog("Client connection error", this.activity.hostActivity);
    }
}
