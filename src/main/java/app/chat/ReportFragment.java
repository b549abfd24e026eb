/*
 * Sets up the report tab and the position the reports use. onCreateView assigns the context,
 * activity, location manager and the single PositionListener first, because the runnables and
 * listeners built next are all handed this fragment. It then starts the icon and picture work,
 * inflates the tab and wires its three buttons. Each onResume either asks the user to turn GPS on
 * or requests the last known location, which LocationResultListener2 receives. onPause removes
 * updates for providers[0], so onCreateView must have run before it.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.PostReportPages.DatePickerScreen;
import com.calvivex.app.PostReportPages.PostAnIncident;
import com.calvivex.app.R;
import com.google.android.gms.location.LocationServices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.model.Base64Encoder;
import app.service.LocationTracker;
import app.service.SessionManager;

/**
 * The survey report's groundwork: the report's position (the last fix, then GPS updates, kept in
 * the session by LocationResultListener2 and providers[0]) and the pass and fail icons the survey
 * report sends (EncodeIconsRunnable, SurveyIconSaver), and the text-only report's picture
 * (SaveTextImageRunnable). The new-report tab: its buttons open the
 * report composers (the photo and video report through MainActivity's image-source dialog).
 */
public class ReportFragment extends Fragment {
    /**
     * Set in onCreateView, so this is null until the view has been created.
     */
    public Context context;
    public Activity activity;
    public LocationManager locationManager;
    /**
     * Holds exactly one entry, the PositionListener, and onPause relies on that by using index 0.
     */
    public LocationListener[] providers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        activity = getActivity();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        providers = new LocationListener[]{new PositionListener()};
        // run() is called directly, so this work runs on the calling thread and finishes before
        // the layout is inflated, unlike the next two, which run on their own threads.
        new EncodeIconsRunnable(this).run();
        new Thread(new SurveyIconSaver(this)).start();
        new Thread(new SaveTextImageRunnable(this)).start();
        View view = inflater.inflate(R.layout.report_tab, container, false);
        view.findViewById(R.id.report_photo_video).setOnClickListener(v -> ((MainActivity) activity).showImageSourceDialog());
        view.findViewById(R.id.report_survey).setOnClickListener(v -> startActivity(new Intent(context, PostAnIncident.class)));
        view.findViewById(R.id.report_dated).setOnClickListener(v -> startActivity(new Intent(context, DatePickerScreen.class)));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns early when GPS is off, so no last-location request is made until a later
        // onResume finds GPS enabled.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new LocationTracker(context).showGpsSettingsDialog();
            return;
        }
        try {
            // getLastLocation throws SecurityException when location permission is missing; it is
            // caught and printed, and the tab still shows without a position.
            LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnCompleteListener(new LocationResultListener2(this));
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // removeUpdates takes the same listener object that was built in onCreateView, so that
        // array entry must not be replaced.
        locationManager.removeUpdates(providers[0]);
    }

    /** The image at the path, turned upright by its EXIF orientation, as Base64 PNG (no wraps). */
    public static String encodeRotatedImage(ReportFragment fragment, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        try {
            // A missing EXIF tag falls back to ORIENTATION_NORMAL, which maps to 0 degrees and
            // leaves the bitmap as decoded.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are handled; mirrored or transposed orientations also
            // map to 0, so no rotation is applied.
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                // Builds a rotated copy. For example, a 4000x3000 bitmap tagged ROTATE_90 becomes
                // 3000x4000; the final true smooths the resampling.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            // If the EXIF data cannot be read, the bitmap stays unrotated and is still encoded
            // below.
            e.printStackTrace();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP leaves out line breaks, so the whole image is one unbroken Base64 string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The file's bytes as Base64 on one line (SaveTextImageRunnable's text-only picture). */
    public String encodeFileToBase64(String path) {
        return new Base64Encoder().encodeFileToBase64(path);
    }

    /** Each GPS fix becomes the report's position. */
    public class PositionListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Latitude and longitude are stored as strings through String.valueOf; for example,
            // 51.5 is stored as "51.5".
            SessionManager.getInstance(context).setLatitude(String.valueOf(location.getLatitude()));
            SessionManager.getInstance(context).setLongitude(String.valueOf(location.getLongitude()));
            // The same fix is also passed to AppConstants, so both the session and AppConstants
            // see every GPS update.
            AppConstants.useDeviceFix(location);
        }

        /**
         * The remaining callbacks are left empty: status and provider changes do not alter the
         * stored position.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
