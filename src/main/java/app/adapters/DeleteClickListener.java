/*
 * Asks for confirmation before deleting a row of a GeofenceAdapter. The dialog cannot be cancelled
 * by back or outside taps. The positive button hands the adapter and this listener's position to
 * RemoveConfirmListener, and the negative button only closes the dialog.
 */
package app.adapters;

import android.app.AlertDialog;
import android.view.View;

import com.calvivex.app.R;

public final class DeleteClickListener implements View.OnClickListener {
    public final GeofenceAdapter adapter;
    public final int position;

    public DeleteClickListener(GeofenceAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        GeofenceAdapter owner = this.adapter;
        int itemPosition = this.position;
        (new AlertDialog.Builder(owner.context).setMessage(owner.context.getResources().getString(R.string.title_delete_account)).setCancelable(false).setPositiveButton(owner.context.getResources().getString(R.string.okTxt), new RemoveConfirmListener(owner, itemPosition)).setNegativeButton(owner.context.getResources().getString(R.string.cancel), null)).show();
    }
}
