package app.chat;

public final class ContextActionRunnable implements Runnable {
    public final ChatFragment host;

    public ContextActionRunnable(ChatFragment recyclerEventHandler) {
        this.host = recyclerEventHandler;
    }

    @Override
    public final void run() {
        // Passes the host fragment's m() result to g_2.c.
        d.g.i.x.a.g_2.c(this.host.m());
    }
}
