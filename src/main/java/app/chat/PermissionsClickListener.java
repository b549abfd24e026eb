/*
 * Dialog button handler that closes the permission dialog and then checks camera, microphone and
 * storage permissions. It opens the camera, or asks for the permissions again.
 */
package app.chat;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.calvivex.app.HomePage.MainActivity;

/**
 * After the permission dialog closes, opens the camera only if all four permissions are granted.
 */
public final class PermissionsClickListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    
    public PermissionsClickListener(final MainActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final MainActivity activity = this.activity;
        // The dialog is dismissed first, so it is gone whether the camera opens or the permission
        // request appears.
        activity.permissionDialog.dismiss();
        // The checks are made on each click, so permissions granted outside the app are taken into
        // account.
        final int cameraPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CAMERA);
        final int audioPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        final int readPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        final int writePermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (cameraPermission == PackageManager.PERMISSION_GRANTED && audioPermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
            activity.openCamera();
        }
        else {
            // All four permissions are requested under code 104. This handler does not open the
            // camera after the request, even if the user grants everything.
            activity.requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 104);
        }
    }
}
