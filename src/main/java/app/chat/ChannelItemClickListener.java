/*
 * Handles a tap on a channel row in the host fragment's list dialog.
 */
package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import app.gesture.GestureItemTouchListener;
import app.media.util.MediaUtils;

/**
 * The tapped position indexes both host.labels and host.values, so those two lists must stay the
 * same length and order.
 */
public class ChannelItemClickListener implements GestureItemTouchListener.ItemClickCallback {
    public final Dialog dialog;
    public final LocationMapFragment host;

    public ChannelItemClickListener(LocationMapFragment host, Dialog dialog)
    {
        this.host = host;
        this.dialog = dialog;

    }

    @Override
    public void onItemClick(View childView, int position) {

        host.selectedLabel.setText(host.labels.get(position));
        ConnectivityManager cm = (ConnectivityManager) host.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Context context = host.context;
        // With no network, only the label changes. The dialog stays open and no load starts.
        if (!MediaUtils.isNetworkConnected(cm))
            MediaUtils.showNoInternetDialog(host.context);
        else {

            host.refreshList();
            dialog.dismiss();
            String value = host.values.get(position);
            // The loading dialog is shown before the task starts, so it covers the whole channel
            // load.
            MediaUtils.showLoadingDialog(host.context);
            host.new LoadChannelTask(value).execute(new String[0]);
        }
    }

    @Override
    public void onItemLongClick(View childView, int position) {

    }
}
