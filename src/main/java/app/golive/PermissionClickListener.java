/*
 * Click handler that gates going live on the SelectChannelsForGoLive screen. It checks camera,
 * audio and both storage permissions through ContextCompat, then either calls startGoLive or
 * starts a system permission request.
 */
package app.golive;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calvivex.app.GoLive.SelectChannelsForGoLive;

public final class PermissionClickListener implements View.OnClickListener {
    public final SelectChannelsForGoLive screen;

    public PermissionClickListener(SelectChannelsForGoLive golive) {
        this.screen = golive;
    }

    @Override
    public final void onClick(View v) {
        SelectChannelsForGoLive golive = this.screen;
        // Starts true and is cleared if any one of the four checks returns something other than
        // PERMISSION_GRANTED.
        boolean granted = true;
        // Go live starts only when all four permissions are granted. Otherwise all four are
        // requested at once.
        int camera = ContextCompat.checkSelfPermission(golive.getApplicationContext(), Manifest.permission.CAMERA);
        int audio = ContextCompat.checkSelfPermission(golive.getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        int externalStorage = ContextCompat.checkSelfPermission(golive.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeExternalStorage = ContextCompat.checkSelfPermission(golive.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (camera != PackageManager.PERMISSION_GRANTED || audio != PackageManager.PERMISSION_GRANTED || externalStorage != PackageManager.PERMISSION_GRANTED || writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
            granted = false;
        }
        if (granted) {
            this.screen.startGoLive();
        } else {
            // The answer arrives in the screen's onRequestPermissionsResult with request code 104;
            // permissions that are already granted are asked for again as well.
            this.screen.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 104);
        }
    }
}
