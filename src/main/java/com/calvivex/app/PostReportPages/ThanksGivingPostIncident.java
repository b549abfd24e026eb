/*
 * Shows a QR code built from the FeedUuid extra after a report is posted. The action-bar back icon
 * is hidden. The Done button and the system back key both set the static doneClicked flag and
 * finish the screen. System back also dismisses the MediaUtils loading indicator first.
 */
package com.calvivex.app.PostReportPages;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.R;

import com.google.zxing.WriterException;

import app.gesture.QrCodeEncoder;
import app.media.util.MediaUtils;

public class ThanksGivingPostIncident extends AppCompatActivity {

    /**
     * Static, so it outlives this screen. Both exits set it to true, and nothing here resets it.
     */
    public static boolean doneClicked = false;
    @Override
    public void onBackPressed() {
        MediaUtils.dismissLoading();
        doneClicked = true;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.my_qr_code_screen);
        Context context = getApplicationContext();
        // Assumes the launching intent has extras; if FeedUuid is absent, a null string is passed
        // to the encoder.
        String userUUID = getIntent().getExtras().getString("FeedUuid");

        ImageView backButton = findViewById(R.id.action_bar_back);
        TextView nextButton = findViewById(R.id.action_bar_next);
        TextView title = findViewById(R.id.action_bar_title);
        ImageView qrCodeImage = findViewById(R.id.qr_code_image);

        try {
            // On WriterException the stack trace is printed and the image view stays empty.
            qrCodeImage.setImageBitmap(new QrCodeEncoder(userUUID, null, "TEXT_TYPE", "QR_CODE", 320).encode());
        } catch (WriterException e) {
            e.printStackTrace();
        }
        title.setVisibility(View.VISIBLE);
        title.setText(getResources().getString(R.string.my_qr_code));
        // INVISIBLE views take no clicks, so the listener below cannot be triggered while the icon
        // stays hidden.
        backButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(getResources().getString(R.string.done));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done sets the flag but, unlike system back, does not call
                // MediaUtils.dismissLoading.
                doneClicked = true;
                finish();
            }
        });
    }
}
