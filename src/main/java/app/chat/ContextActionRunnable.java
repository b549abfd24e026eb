package app.chat;

import app.media.util.MediaUtils;

public final class ContextActionRunnable implements Runnable {
    public final ChatFragment host;

    public ContextActionRunnable(ChatFragment recyclerEventHandler) {
        this.host = recyclerEventHandler;
    }

    @Override
    public final void run() {
        // Shows the loading dialog on the host fragment's context.
        MediaUtils.showLoadingDialog(this.host.getContext());
    }
}
