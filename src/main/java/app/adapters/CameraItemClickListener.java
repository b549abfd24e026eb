/*
 * Handles a tap on a camera row. When the network is up, it reads the record at the stored
 * position from the adapter's displayed list and saves its url in the static
 * CameraAdapter.cameraUuid. A status of "egs", in any letter case, starts StreamUrlTask with that
 * id; any other or null status opens SampleWebview with the id and a camera_pass extra of "true".
 * Without a connection, only a message dialog is shown.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.calvivex.app.CustomViews.SampleWebview;
import com.calvivex.app.R;

import app.media.util.MediaUtils;
import app.model.UploadRecord;

public class CameraItemClickListener implements View.OnClickListener {

    public final int position;
    public final CameraAdapter owner;

    public CameraItemClickListener (CameraAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        ConnectivityManager conMgr = (ConnectivityManager) owner.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Context context = owner.context;
        if(MediaUtils.isNetworkConnected(conMgr)) {
            // Looked up at click time, so the position must still be valid in the current filtered
            // list.
            UploadRecord cam = owner.cameras.get(position);
            CameraAdapter.cameraUuid = cam.url;
            if (cam.status!=null && cam.status.equalsIgnoreCase("egs")) {
                owner.new StreamUrlTask(null).execute(new String[]{CameraAdapter.cameraUuid});
            } else {
                Intent i =new Intent(owner.context, SampleWebview.class);
                i.putExtra("camera_uuid", CameraAdapter.cameraUuid);
                i.putExtra("camera_pass", "true");
                owner.context.startActivity(i);
            }

        }else {
            MediaUtils.createMessageDialog(owner.context.getString(R.string.no_internet_access), owner.context).show();
        }
    }
}
