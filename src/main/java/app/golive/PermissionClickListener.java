package app.golive;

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
        boolean s = true;
        // Go live starts only when all four results equal 0. Any other value requests all four
        // permissions at once.
        int camera = ContextCompat.checkSelfPermission(golive.getApplicationContext(), "android.permission.CAMERA");
        int audio = ContextCompat.checkSelfPermission(golive.getApplicationContext(), "android.permission.RECORD_AUDIO");
        int externalStorage = ContextCompat.checkSelfPermission(golive.getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE");
        int writeExternalStorage = ContextCompat.checkSelfPermission(golive.getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
        if (camera != 0 || audio != 0 || externalStorage != 0 || writeExternalStorage != 0) {
            s = false;
        }
        if (s) {
            this.screen.startGoLive();
        } else {
            // Request code 104 is passed back to the activity's permission result callback.
            this.screen.requestPermissions(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 104);
        }
    }
}
