/*
 * Builds and shows the main activity's image-picking dialog, and stores it on the activity so the
 * dismiss listeners can close it.
 */
package app.chat;

import android.app.Dialog;
import android.view.Window;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import java.util.Objects;

public final class ShowPickImageDialogRunnable implements Runnable
{
    public final MainActivity activity;
    
    public ShowPickImageDialogRunnable(final MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        Objects.requireNonNull(activity);
        (activity.pickImageDialog = new Dialog(activity)).requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key and outside taps do not close this dialog.
        activity.pickImageDialog.setCancelable(false);
        activity.pickImageDialog.setContentView(R.layout.pick_image_alert);
        activity.pickImageDialog.show();
    }
}
