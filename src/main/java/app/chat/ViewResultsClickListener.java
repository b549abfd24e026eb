/*
 * Opens ViewMyResultsPage and passes six QrStatusFragment fields as extras: heart rate,
 * respiration, SpO2, temperature, scan status and last date.
 */
package app.chat;

import android.content.Intent;
import android.view.View;

import com.calvivex.app.Kiosk.ViewMyResultsPage;

public final class ViewResultsClickListener implements View.OnClickListener {

    public final QrStatusFragment fragment;

    public ViewResultsClickListener(QrStatusFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        QrStatusFragment qrstatusFragment = fragment;
        // The fields are read at click time, so the extras hold the fragment's values from the
        // moment of the tap.
        Intent intent = new Intent(qrstatusFragment.context, ViewMyResultsPage.class);
        intent.putExtra("HeartRate", qrstatusFragment.heartRate);
        intent.putExtra("RespirationResult", qrstatusFragment.respiration);
        intent.putExtra("SPResult", qrstatusFragment.spO2);
        intent.putExtra("TempResult", qrstatusFragment.temperature);
        intent.putExtra("Status", qrstatusFragment.scanStatus);
        intent.putExtra("ScannedDate", qrstatusFragment.lastDate);
        qrstatusFragment.startActivity(intent);
    }
}
