package app.chat;

import app.chat.callback.ResultCallback;
import app.media.util.MediaUtils;

/**
 * Client connection callback for the report list; the result object is ignored on both paths.
 */
public class RequestCallback implements ResultCallback {
    public final ReportListFragment activity;

    public RequestCallback(ReportListFragment fragment) {
        this.activity = fragment;
    }

    @Override // app.chat.callback.ResultCallback
    public void onSuccess(Object obj) {
        this.activity.onClientConnected();
    }

    @Override // app.chat.callback.ResultCallback
    public void onFailure(Object obj) {
        // Loading is stopped before the error dialog is shown.
        this.activity.stopLoading();
        MediaUtils.showMessageDialog("Client connection error", this.activity.hostActivity);
    }
}
