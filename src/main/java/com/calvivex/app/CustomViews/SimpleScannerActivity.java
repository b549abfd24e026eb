/*
 * Fills the screen with an a_2 view and implements its b_2 callback, whose handleResult sends the
 * text of a zxing Result back to the caller. onResume registers this activity as the handler,
 * picks a camera id, and posts a b_2 task with that id to the looper of the view's c_2 object,
 * creating that object on first use. onPause and Back both call a() on the view.
 */
package com.calvivex.app.CustomViews;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.zxing.Result;

import j.a.a.a.b_2;
import j.a.a.a.c_2;
import j.a.a.b.a_2;

public class SimpleScannerActivity extends Activity implements a_2.b_2 {
    public a_2 scannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        scannerView =  new a_2(this);
        setContentView(scannerView);
    }

    /** The code read: handed back to the Scan tab in the "Barcode" extra. */
    @Override
    public void handleResult(Result result) {
        // The result code is CommonStatusCodes.SUCCESS and the activity then finishes, so only the
        // first result handled is returned.
        Intent data = new Intent();
        data.putExtra("Barcode", result.getText());
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        scannerView.a();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        j.a.a.a.a_2 scanner = scannerView;
        // Prefer the first back-facing camera, otherwise fall back to the last one checked
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // With no cameras the loop never runs and -1 is posted as the id.
        for (int i = 0; i < numberOfCameras; i++ ) {
            cameraId = i;
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        // Created once and kept in n, so later resumes reuse it.
        if (scanner.n == null) {
            scanner.n = new c_2(scanner);
        }
        c_2 cameraHandlerThread = scanner.n;
        // The b_2 task runs on the thread of the c_2 looper, not on the main thread.
        new Handler(cameraHandlerThread.getLooper()).post(new b_2(cameraHandlerThread, cameraId));
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.a();
    }
}
