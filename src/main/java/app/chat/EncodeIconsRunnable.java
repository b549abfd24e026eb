/*
 * Renders two drawables to bitmaps and writes each one, PNG-encoded, into a static string field
 * for later use.
 */
package app.chat;

import android.graphics.Bitmap;
import android.util.Base64;

import com.calvivex.app.R;

import java.io.ByteArrayOutputStream;

import app.service.ApiConstants;

/**
 * Turns the green (pass) and red (fail) survey icons into Base64 PNG strings stored in ApiConstants.
 */
public final class EncodeIconsRunnable implements Runnable
{
    /**
     * The host is used only as a source of a Context for loading the drawables.
     */
    public final ReportFragment host;
    
    public EncodeIconsRunnable(final ReportFragment host) {
        this.host = host;
    }
    
    @Override
    public final void run() {
        final Bitmap greenIcon = AppConstants.drawableToBitmap(this.host.getContext().getDrawable(R.drawable.survey_green_icon));
        final Bitmap redIcon = AppConstants.drawableToBitmap(this.host.getContext().getDrawable(R.drawable.survey_red_icon));
        final ByteArrayOutputStream greenStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        greenIcon.compress(Bitmap.CompressFormat.PNG, 100, greenStream);
        // Flag 0 is Base64.DEFAULT, which inserts line breaks into the encoded string.
        ApiConstants.passImageData = Base64.encodeToString(greenStream.toByteArray(), 0);
        final ByteArrayOutputStream redStream = new ByteArrayOutputStream();
        redIcon.compress(Bitmap.CompressFormat.PNG, 100, redStream);
        ApiConstants.failImageData = Base64.encodeToString(redStream.toByteArray(), 0);
    }
}
