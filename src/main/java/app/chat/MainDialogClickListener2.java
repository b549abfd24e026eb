/*
 * Click handler for an option in the main activity's dialog. It dismisses the dialog first, then
 * passes selection 2 to the activity.
 */
package app.chat;

import android.view.View;

import com.calvivex.app.HomePage.MainActivity;

public final class MainDialogClickListener2 implements View.OnClickListener {
    public final MainActivity activity;

    public MainDialogClickListener2(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        activity.dialog.dismiss();
        activity.handleDialogSelection(2);
    }
}
