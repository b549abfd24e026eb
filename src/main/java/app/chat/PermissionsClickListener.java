package app.chat;

import android.content.DialogInterface;

import androidx.core.content.ContextCompat;

import com.calvivex.app.HomePage.MainActivity;

/**
 * After the permission dialog closes, opens the camera only if all four permission results equal
 * 0.
 */
public final class PermissionsClickListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    
    public PermissionsClickListener(final MainActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final MainActivity activity = this.activity;
        // Dismissed first, so the dialog is gone whether the camera opens or a system request
        // follows.
        activity.permissionDialog.dismiss();
        final int cameraPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.CAMERA");
        final int audioPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.RECORD_AUDIO");
        final int readPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE");
        final int writePermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
        if (cameraPermission == 0 && audioPermission == 0 && readPermission == 0 && writePermission == 0) {
            activity.openCamera();
        }
        else {
            // All four permissions are requested together, with request code 104 to match them in
            // the result callback.
            activity.requestPermissions(new String[] { "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" }, 104);
        }
    }
}
