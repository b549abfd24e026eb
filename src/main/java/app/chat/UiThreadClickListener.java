/*
 * Dialog click listener that calls MediaUtils.dismissLoading on the UI thread of the receiver's
 * activity.
 */
package app.chat;

import android.content.DialogInterface;

import app.media.util.MediaUtils;

import com.calvivex.app.HomePage.MainActivity;

public final class UiThreadClickListener implements DialogInterface.OnClickListener {
    public final MainActivity.MessageReceiver owner;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // runOnUiThread runs it at once when already on the UI thread, and otherwise queues it
        // there.
        owner.activity.runOnUiThread(MediaUtils::dismissLoading);

    }

    public UiThreadClickListener(MainActivity.MessageReceiver receiver) {
        owner = receiver;
    }
}
