/*
 * Shows MainActivity's main layout when it exists, clears the whole back stack and replaces
 * frame_container with a new GoLiveFragment. An IllegalStateException from these fragment calls is
 * printed and swallowed.
 */
package app.chat;

import android.view.View;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import androidx.fragment.app.FragmentManager;

public final class NavigateToNotesRunnable implements Runnable {
    public final MainActivity.GoLiveTask activityHolder;

    public NavigateToNotesRunnable(MainActivity.GoLiveTask activityHolder){
        this.activityHolder = activityHolder;
    }



    @Override
    public final void run() {
        MainActivity.GoLiveTask outerInstance = activityHolder;
        try {
            // mainLayout may be null; in that case only the fragment swap happens.
            if (outerInstance.mainActivity.mainLayout != null) {
                outerInstance.mainActivity.mainLayout.setVisibility(View.VISIBLE);
            }
            // The back stack is cleared first, so the new GoLiveFragment becomes the root screen.
            outerInstance.mainActivity.fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentManager fragmentManager = outerInstance.mainActivity.fragmentManager;
            fragmentManager.beginTransaction().replace(R.id.frame_container, new GoLiveFragment()).commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
