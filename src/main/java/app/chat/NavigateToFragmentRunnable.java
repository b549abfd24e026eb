package app.chat;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import app.chat.handlers.SharedStringHolder;
import b.n.b.a_2;
import b.n.b.b0;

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
                outerInstance.mainActivity.fragmentManager.X(null, 1);
                b0 fragmentManager = outerInstance.mainActivity.fragmentManager;
                a_2 fragmentTransaction = new a_2(fragmentManager);
                fragmentTransaction.d(R.id.frame_container, new ChatFragment());
                fragmentTransaction.f();
                return;
            }
            outerInstance.mainActivity.runOnUiThread(new PermissionsDeniedRunnable(outerInstance));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
