/*
 * Closes the image-picking dialog and then switches the main activity to tab 1.
 */
package app.chat;

import android.view.View;

import com.calvivex.app.HomePage.MainActivity;

public final class MainDialogDismissListener implements View.OnClickListener {
    public final MainActivity activity;

    public MainDialogDismissListener(final MainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(final View view) {
        this.activity.pickImageDialog.dismiss();
        // The tab switch happens after the dismiss, so the dialog is gone before the new tab
        // shows.
        this.activity.selectTab(1);
    }
}
