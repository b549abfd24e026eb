/*
 * Handles a click on an outbox row: only a report whose failed flag is set reacts, and it gets a
 * dialog. Retry checks connectivity and then sends the report's payload with an IncidentSendTask,
 * which removes the report when the server answers. Remove deletes the report at once through the
 * adapter's removeItem. A click on a report that has not failed does nothing.
 */
package app.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;

import com.calvivex.app.R;

import app.media.util.MediaUtils;
import app.outbox.OutboxItem;
import app.service.SessionManager;

public class OutboxDeleteListener implements View.OnClickListener {
    public final OutboxAdapter owner;
    /**
     * Captured at bind time. It indexes pendingItems and items alike, so both must keep the same
     * order; rows after a removed one are bound again with their new positions.
     */
    public final int position;

    public OutboxDeleteListener(OutboxAdapter outboxAdapter, int position) {
        this.owner = outboxAdapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The report is fetched when the row is clicked, so the retry below sends this report's
        // payload even if the rows shift before the button is pressed.
        final OutboxItem item = owner.pendingItems.get(position);
        if (item.failed) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(owner.context);
            dialog.setTitle(owner.context.getString(R.string.app_name));
            dialog.setMessage(owner.context.getString(R.string.error_occured_post_again));
            dialog.setPositiveButton(owner.context.getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ConnectivityManager mgr = (ConnectivityManager) owner.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Without a connection only a message dialog appears and the report stays
                    // unsent.
                    if (!MediaUtils.isNetworkConnected(mgr)) {
                        MediaUtils.createMessageDialog(owner.context.getString(R.string.no_internet_access), owner.context).show();
                    } else {
                        // Guards against sending after every report has already been removed.
                        if (owner.pendingItems.size() > 0) {
                            String pendingItem = item.payload;
                            OutboxAdapter.IncidentSendTask task = owner.new IncidentSendTask(null);
                            task.execute(pendingItem, String.valueOf(position));
                        }
                    }
                }
            });
            dialog.setNegativeButton(owner.context.getString(R.string.remove), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The report leaves the stored outbox, so it does not return on the next load, and
                    // the display lists.
                    owner.removeItem(position);
                }
            });
            AlertDialog alertDialog = dialog.create();
            // Touching outside closes the dialog with neither retry nor remove.
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    }
}
