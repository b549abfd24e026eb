package app.adapters;

import android.content.DialogInterface;

public final class RemoveConfirmListener implements DialogInterface.OnClickListener {
    public final GeofenceAdapter adapter;
    public final int position;

    public RemoveConfirmListener(GeofenceAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    /**
     * Steps run in order: point the filter at the item's id and refresh, start the delete task,
     * then drop the row locally without waiting for the task.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GeofenceAdapter owner = this.adapter;
        int position = this.position;
        try {
            owner.filter = owner.items.get(position).id;
            owner.refreshAfterFilter();
            owner.new NotificationFilterTask().execute(new String[]{}) ;
            owner.items.remove(position);
            owner.notifyItemRangeRemoved(position, 1);
            int itemCount = owner.items.size() ;
            // Every row from this position to the end is rebound, so that listeners holding
            // positions pick up the shifted indexes.
            owner.notifyItemRangeChanged(position, itemCount);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
