/*
 * Dismisses the clicked dialog whatever button index which holds, and starts nothing else.
 */
package app.core.base.listener;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The GPS dialog's cancel button: closes the dialog.
 */
public class CancelListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public CancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
