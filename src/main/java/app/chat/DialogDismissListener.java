/*
 * Closes the main activity's image-picking dialog when the view is clicked.
 */
package app.chat;

import android.view.View;

import com.calvivex.app.HomePage.MainActivity;

public final class DialogDismissListener implements View.OnClickListener
{
    public final MainActivity activity;
    
    public DialogDismissListener(final MainActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(final View view) {
        // pickImageDialog must already be set, for example by ShowPickImageDialogRunnable, or this
        // call throws.
        this.activity.pickImageDialog.dismiss();
    }
}
