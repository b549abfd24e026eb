/*
 * Checks the camera and external storage permissions when a view is tapped. It then either
 * launches the scanner activity or asks for the missing permissions through the host.
 */
package app.chat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calvivex.app.CustomViews.SimpleScannerActivity;

/**
 * Opens the scanner only when all three permissions are granted. Otherwise it requests all
 * three.
 */
public final class CameraPermissionClickListener implements View.OnClickListener
{
    public final IncidentListAdapter host;
    
    public CameraPermissionClickListener(final IncidentListAdapter host) {
        this.host = host;
    }
    
    /**
     * The three permission checks run on every tap, so a permission revoked while the screen is
     * open is noticed on the next tap.
     */
    public final void onClick(final View view) {
        final IncidentListAdapter host = this.host;
        final int cameraPermission = ContextCompat.checkSelfPermission(host.context, Manifest.permission.CAMERA);
        final int readPermission = ContextCompat.checkSelfPermission(host.context, Manifest.permission.READ_EXTERNAL_STORAGE);
        final int writePermission = ContextCompat.checkSelfPermission(host.context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (cameraPermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
            // Request code 151 lets the host tell the scanner's result apart from its other
            // activity results.
            host.startActivityForResult(new Intent(host.getContext(), SimpleScannerActivity.class), 151);
        }
        else {
            // All three permissions are requested again, even those already granted. The answer
            // reaches the host's permission-result handling under code 102, and this method does
            // not open the scanner itself afterwards.
            host.requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 102);
        }
    }
}
