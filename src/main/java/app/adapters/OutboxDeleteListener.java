package app.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;

import com.calvivex.app.R;

import java.util.ArrayList;
import java.util.List;

import app.media.util.MediaUtils;
import app.model.OutboxItem;
import app.service.SessionManager;

/**
 * Row click handler for the outbox; only failed reports react, offering retry or removal.
 */
public class OutboxDeleteListener implements View.OnClickListener {
    public final OutboxAdapter owner;
    /**
     * Captured at bind time. It indexes pendingItems, the stored outbox JSON list and items alike,
     * so all three must keep the same order.
     */
    public final int position;

    public OutboxDeleteListener(OutboxAdapter outboxAdapter, int position) {
        this.owner = outboxAdapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        final OutboxItem item = owner.pendingItems.get(position);
        // Reports not marked failed ignore the click.
        if (item.failed) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(owner.context);
            dialog.setTitle(owner.context.getString(R.string.app_name));
            dialog.setMessage(owner.context.getString(R.string.error_occured_post_again));
            dialog.setPositiveButton(owner.context.getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ConnectivityManager mgr = (ConnectivityManager) owner.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (!MediaUtils.isNetworkConnected(mgr)) {
                        MediaUtils.buildMessageDialog(owner.context.getString(R.string.no_internet_access), owner.context).show();
                    } else {
                        // Retry runs only while the pending list is non-empty.
                        if (owner.pendingItems.size() > 0) {
                            String pendingItem = item.id;
                            OutboxAdapter.IncidentSendTask task = owner.new IncidentSendTask(null);
                            // The task gets the report id as params[0] and the position as text.
                            task.execute(pendingItem, String.valueOf(position));
                        }
                    }
                }
            });
            dialog.setNegativeButton(owner.context.getString(R.string.remove), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ArrayList<OutboxItem> outboxAlert = new ArrayList<>();
                    d.g.f.i_2 helper = new d.g.f.i_2();
                    // The outbox is reread from the stored JSON so the removal is applied to the
                    // persisted list.
                    outboxAlert = (ArrayList<OutboxItem>) helper.b(SessionManager.getInstance(owner.context).getOutboxJson(),
                            new d.g.f.b0.a_2<List<OutboxItem>>() {
                            }.b);
                    int j = 0;
                    if (outboxAlert != null) {
                        j = outboxAlert.size();
                    }
                    // Removal by index relies on the stored list matching the on-screen order.
                    outboxAlert.remove(position);
                    owner.d(position);
                    owner.a.c(position, outboxAlert.size());
                    //After confirmation we remove data from array list and update pref
                    try {
                        // Writing the shortened list back keeps the removed report from returning
                        // on the next load.
                        String json = helper.f(outboxAlert);
                        SessionManager.getInstance(owner.context).saveOutboxJson(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The display list drops the same position.
                    owner.items.remove(position);
                    owner.d(position);
                    owner.a.c(position, owner.items.size());
                }
            });
            AlertDialog alertDialog = dialog.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    }
}
