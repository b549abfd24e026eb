/*
 * Forwards the row's two stored strings to the hosting context's onCameraSelected when the map
 * button is tapped; the adapter's context must implement CameraAdapter.CameraActionListener, or
 * the cast throws ClassCastException.
 */
package app.adapters;

import android.view.View;

public final class CameraClickListener implements View.OnClickListener {
    public final CameraAdapter adapter;
    public final String uuid, pass;

    public CameraClickListener  (CameraAdapter adapter, String path, String pass) {
        this.adapter = adapter;
        this.uuid = path;
        this.pass = pass;
    }

    @Override
    public final void onClick(View view) {
        CameraAdapter owner = this.adapter;
        String cameraUuid = this.uuid;
        String cameraPass = this.pass;
        ((CameraAdapter.CameraActionListener)owner.context).onCameraSelected(cameraUuid, cameraPass);
    }
}
