package app.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvivex.app.R;

import app.service.ApiConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the green and red survey icons as PNG files to the app's files directory,
 * then stores their encoded forms in ApiConstants.passImageData (green) and
 * ApiConstants.failImageData (red).
 */
public class SurveyIconSaver implements Runnable {

    public final ReportFragment fragment;

    /**
     * Constructor to initialize the SurveyIconSaver with the ReportFragment.
     *
     * @param fragment The ReportFragment used to access resources and the files directory.
     */
    public SurveyIconSaver(ReportFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Saves the green and red survey icons and stores their encoded forms in ApiConstants.
     */
    @Override
    public void run() {
    	Bitmap greenIcon = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.survey_green_icon);
        Bitmap redIcon = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.survey_red_icon);

        // Fixed names, so each run overwrites the files from the previous run.
        File greenFile = new File(fragment.context.getFilesDir(), "SurveyGreen.PNG");
        File redFile = new File(fragment.context.getFilesDir(), "SurveyRed.PNG");

        try {
            // Save green icon to file and encode it
            FileOutputStream greenOutputStream = new FileOutputStream(greenFile);
            // PNG is lossless, so the quality value 100 has no effect.
            greenIcon.compress(Bitmap.CompressFormat.PNG, 100, greenOutputStream);
            greenOutputStream.flush();
            greenOutputStream.close();

            String greenFilePath = greenFile.getPath();
            if (greenFilePath != null) {
            	// The file must be fully written and closed before it is encoded from its path.
            	ApiConstants.passImageData = ReportFragment.encodeRotatedImage(fragment, greenFilePath);
            }

            // Save red icon to file and encode it
            FileOutputStream redOutputStream = new FileOutputStream(redFile);
            redIcon.compress(Bitmap.CompressFormat.PNG, 100, redOutputStream);
            redOutputStream.flush();
            redOutputStream.close();

            String redFilePath = redFile.getPath();
            if (redFilePath != null) {
            	ApiConstants.failImageData = ReportFragment.encodeRotatedImage(fragment, redFilePath);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
