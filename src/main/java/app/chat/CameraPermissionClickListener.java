package app.chat;

import android.content.Intent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calvivex.app.CustomViews.SimpleScannerActivity;

/**
 * Opens the scanner only when all three permission results equal 0. Otherwise it requests all
 * three.
 */
public final class CameraPermissionClickListener implements View.OnClickListener
{
    public final IncidentListAdapter host;
    
    public CameraPermissionClickListener(final IncidentListAdapter host) {
        this.host = host;
    }
    
    public final void onClick(final View view) {
        final IncidentListAdapter host = this.host;
        final int cameraPermission = ContextCompat.checkSelfPermission(host.context, "android.permission.CAMERA");
        final int readPermission = ContextCompat.checkSelfPermission(host.context, "android.permission.READ_EXTERNAL_STORAGE");
        final int writePermission = ContextCompat.checkSelfPermission(host.context, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (cameraPermission == 0 && readPermission == 0 && writePermission == 0) {
            // Request code 151 lets the result callback recognise the scanner's result.
            host.startActivityForResult(new Intent(host.getContext(), SimpleScannerActivity.class), 151);
        }
        else {
            // All three permissions are requested again, including any already granted, with
            // request code 102 for the result callback.
            host.requestPermissions(new String[] { "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" }, 102);
        }
    }
}
