package app.chat;

import android.view.View;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import b.n.b.a_2;
import b.n.b.b0;

/**
 * Shows the main layout if it exists, then swaps in a fresh GoLiveFragment.
 */
public final class NavigateToNotesRunnable implements Runnable {
    public final MainActivity.GoLiveTask activityHolder;

    public NavigateToNotesRunnable(MainActivity.GoLiveTask activityHolder){
        this.activityHolder = activityHolder;
    }



    @Override
    public final void run() {
        MainActivity.GoLiveTask outerInstance = activityHolder;
        try {
            if (outerInstance.mainActivity.mainLayout != null) {
                outerInstance.mainActivity.mainLayout.setVisibility(View.VISIBLE);
            }
            outerInstance.mainActivity.fragmentManager.X(null, 1);
            b0 fragmentManager = outerInstance.mainActivity.fragmentManager;
            a_2 transaction = new a_2(fragmentManager);
            transaction.d(R.id.frame_container, new GoLiveFragment());
            transaction.f();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
