/*
 * Shows the loading dialog on the context of the channel-fetch task's adapter.
 */
package app.chat;

import app.media.util.MediaUtils;

public final class RefreshLocationRunnable implements Runnable
{
    public final IncidentListAdapter.FetchChannelsTask holder;
    
    public RefreshLocationRunnable(final IncidentListAdapter.FetchChannelsTask holder) {
        this.holder = holder;
    }
    
    @Override
    public final void run() {
        // The dialog is tied to that context, so it needs a context that can still show windows.
        MediaUtils.showLoadingDialog(this.holder.adapter.context);
    }
}
