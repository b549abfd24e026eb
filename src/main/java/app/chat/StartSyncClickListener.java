package app.chat;

import android.view.View;

public final class StartSyncClickListener implements View.OnClickListener {
    public final PermissionFragment screen;

    public StartSyncClickListener(PermissionFragment chatActivity) {
        this.screen = chatActivity;
    }

    @Override
    public final void onClick(View v) {
        PermissionFragment chatActivity = this.screen;
        // syncRequested is set before LoadNotesTask is created, so the flag is already true while the
        // task runs.
        chatActivity.syncRequested = true;
        chatActivity.new LoadNotesTask(null).execute(new String[0]);
    }
}
