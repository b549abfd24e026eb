/*
 * Builds an AlertDialog whose only content is the message the constructor sets before anyone shows
 * it.
 */
package ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A plain "please wait" dialog with the given message.
 */
public class ProgressDialogHelper extends AlertDialog {
    public ProgressDialogHelper(Context context, String message) {
        super(context);
        setMessage(message);
    }
}
