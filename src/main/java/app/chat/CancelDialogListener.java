/*
 * Provides one shared, stateless button handler that cancels whichever dialog it is attached to.
 */
package app.chat;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener
{
    public static final CancelDialogListener INSTANCE;
    
    static {
        INSTANCE = new CancelDialogListener();
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final String tag = LocationMapFragment.tag;
        // cancel() also fires the dialog's cancel listener, if one is set, before the dialog is
        // dismissed.
        dialogInterface.cancel();
    }
}
