/*
 * Runs for a ReportsTask. When SharedStringHolder.value has content and MainActivity is not
 * stopped, it empties the back stack and puts a new ChatFragment in frame_container. Otherwise it
 * posts PermissionsDeniedRunnable to the UI thread. An IllegalStateException from the fragment
 * calls is printed and swallowed.
 */
package app.chat;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import androidx.fragment.app.FragmentManager;

import app.chat.handlers.SharedStringHolder;

public final class NavigateToFragmentRunnable implements Runnable {
    public final MainActivity.ReportsTask activityHolder;

    public NavigateToFragmentRunnable(MainActivity.ReportsTask activityHolder){
        this.activityHolder = activityHolder;
    }



    @Override
    public final void run() {
        MainActivity.ReportsTask outerInstance = activityHolder;
        try {
            // Needs SharedStringHolder.value to be non-null. Empty, or with the activity stopped,
            // it shows the permissions-denied toast instead of the chat list.
            if (!SharedStringHolder.value.isEmpty() && !outerInstance.mainActivity.isStopped) {
                // Popping with a null name and the inclusive flag removes every back stack entry,
                // so Back from the chat list does not return to earlier screens.
                outerInstance.mainActivity.fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentManager fragmentManager = outerInstance.mainActivity.fragmentManager;
                fragmentManager.beginTransaction().replace(R.id.frame_container, new ChatFragment()).commit();
                return;
            }
            outerInstance.mainActivity.runOnUiThread(new PermissionsDeniedRunnable(outerInstance));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
