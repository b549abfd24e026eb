package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.calvivex.app.R;

import app.gesture.QrCodeEncoder;
import app.media.util.MediaUtils;
import app.service.NetworkClient;
import app.service.SessionManager;

/**
 * Shows the user's status QR code.
 *
 * The latest scan status is fetched from /userqrcodestatus. Without custom fields,
 * a "pass" status draws the code in green and a "fail" status in red; otherwise the
 * code is drawn in black. A "fail" status replaces the code with a fixed image.
 */
public class QrStatusFragment extends Fragment {
    /**
     * Static, so one handler serves every instance; V() clearing it with a null token also drops
     * callbacks posted by any other instance.
     */
    public static final Handler uiHandler = new Handler();

    public ImageView qrImageView;

    public String qrTimestamp=null;

    /**
     * Each field is set only when the response carries its key, so a later fetch without that key
     * keeps the earlier value.
     */
    public String lastDate=null, heartRate=null, respiration=null, spO2=null, temperature=null, scanStatus=null, timestamp=null;

    /**
     * Only a negative value forces black modules in createQrBitmap; 24 leaves the colour to the
     * scan status.
     */
    public long refreshPeriod =24;

    public Context context;
    public JSONObject responseJson;
    public TextView lastDateTextView;
    public String patientId;

    public boolean hasCustomFields=false;
    public TextView lastDateView,timerView;

    public AppCompatButton viewResultsButton;

    /**
     * Removes all pending callbacks and messages from the shared handler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on the handler, including a
        // refresh posted by k0() that has not run yet.
        uiHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Posts a StatusRefreshRunnable on the shared handler with a 5 second delay.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Runs 5000 ms later unless V() removes it first.
            uiHandler.postDelayed(new ConnectivityPollRunnable(this), 5000);
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard once the view is created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 hides the keyboard however it was shown.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }
    /**
     * Fetches the user's scan status from /userqrcodestatus and updates the status views and QR code.
     */
    public class StatusFetchTask extends AsyncTask<String, Object, Object> {
        public String result = null;
        /**
         * Set to "no" only when the request throws; onPostExecute checks this.result, not this
         * value.
         */
        public String status = "yes";

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(String... urls) {
            String patientAuth = SessionManager.getInstance(context).getUsername();
            String patientToken = SessionManager.getInstance(context).getPassword();
            NetworkClient networkClient = new NetworkClient();
            try {
                String requestUrl = MediaUtils.getApiBaseUrl(context) + "/userqrcodestatus";
                result = networkClient.getRequest(requestUrl, patientAuth, patientToken);
            } catch (Exception e) {
                e.printStackTrace();
                status = "no";
            }
            return status;
        }

        @Override
        public void onPostExecute(Object result) {
            String str = (String) result;
            // Null when the request failed; the views and the QR code then stay as they were.
            if (this.result != null) {
                String value;
                try {
                    responseJson = new JSONObject(this.result);
                    int code = responseJson.getInt("httpCode");
                    // Read before the httpCode check, so a missing key throws JSONException and
                    // skips all parsing, even for a 200 code.
                    qrTimestamp = responseJson.getString("qrcodetimestamp");
                    if (code == 200) {
                        JSONArray details = responseJson.getJSONArray("detail");
                        for (int i = 0; i < details.length(); i++) {
                            // Reads element 0 on every pass, so only the first detail object is
                            // used; an empty array leaves every field unchanged.
                            JSONObject jsonObject = details.getJSONObject(0);
                            if (jsonObject.has("heartRate")) {
                                value = jsonObject.getString("heartRate");
                                heartRate = value;
                            }
                            // Checked after "heartRate", so the lowercase key wins when both are
                            // present.
                            if ((jsonObject.has("heartrate"))) {
                                value = jsonObject.getString("heartrate");
                                heartRate = value;
                            }
                            if (jsonObject.has("respiration")) {
                                value = jsonObject.getString("respiration");
                                respiration = value;
                            }
                            if ((jsonObject.has("SpO2"))) {
                                value = jsonObject.getString("SpO2");
                                spO2 = value;
                            }
                            if (jsonObject.has("temperature")) {
                                value = jsonObject.getString("temperature");
                                temperature = value;
                            }
                            if (jsonObject.has("scanstatus")) {
                                value = jsonObject.getString("scanstatus");
                                scanStatus = value;
                                // An empty status counts as no status for every check below.
                                if (scanStatus.isEmpty()){
                                    scanStatus=null;
                                }
                            }
                            if (jsonObject.has("timestamp")) {
                                value = jsonObject.getString("timestamp");
                                timestamp = value;
                                // Drops the fraction, e.g. "123.75" becomes "123"; exponent forms
                                // such as "1.2E9" are kept because splitting on "." would lose the
                                // exponent.
                                if (timestamp.contains(".") && !timestamp.contains("E")){
                                    String split[] =timestamp.split("\\.");
                                    timestamp = split[0];
                                }
                            }
                            hasCustomFields = jsonObject.has("CustomFields");
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            } else {
                return;
            }
            // lastDateTextView is hidden in both branches; only a parsed date below shows it
            // again.
            if (scanStatus != null){
                lastDateTextView.setVisibility(View.INVISIBLE);
                lastDateView.setVisibility(View.VISIBLE);
            }else {
                lastDateTextView.setVisibility(View.INVISIBLE);
                lastDateView.setVisibility(View.INVISIBLE);
            }
            timerView.setVisibility(View.INVISIBLE);

            if (timestamp!=null && scanStatus != null) {

                // Rounded seconds with "000" appended give milliseconds.
                double myDouble = Double.parseDouble(String.valueOf(Math.round(Double.parseDouble(timestamp))) + "000");
                // Example: "123.6" rounds to 124, becomes "124000", giving 124000 ms.
                long myLong = (long) myDouble;
                // Skips the date when the millisecond value does not fit a long exactly.
                if (myLong == myDouble) {
                    String before = AppConstants.formatDate(myLong);
                    String separator = " ";
                    String after = AppConstants.formatTime(myLong);
                    lastDate = before + separator + after;
                    lastDateView.setText(lastDate);
                    if (scanStatus != null && !hasCustomFields) {
                        lastDateTextView.setVisibility(View.VISIBLE);
                        viewResultsButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Case-insensitive; a fail status shows the fixed image instead of a generated code,
            // whatever hasCustomFields holds.
            if (scanStatus != null && scanStatus.equalsIgnoreCase("fail")) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.survey_fail_qr_code);
                    qrImageView.setImageBitmap(bitmap);
                } catch (IllegalStateException e3) {
                    e3.printStackTrace();
                }
            } else {
                showQrCode();
            }
        }
    }

    /**
     * Renders the QR code as an ARGB_8888 bitmap.
     *
     * Dark modules are green for a "pass" status and red for a "fail" status when the
     * status has no custom fields, black otherwise; light modules are white.
     *
     * @param str    QR code content string, formatted as patientId$qrTimestamp.
     * @param qrSize Square side length in pixels.
     * @return Filled ARGB_8888 bitmap, or null if the content is rejected by the encoder.
     * @throws d.g.i.v if the string cannot be encoded.
     */
    public final Bitmap createQrBitmap(String str, int qrSize) throws WriterException {
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, qrSize, qrSize, null);
        } catch (IllegalArgumentException unused) {
            // The caller then passes null to setImageBitmap.
            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        // One int per module, row-major, addressed as y * width + x.
        int[] pixels = new int[(bitMatrixWidth * bitMatrixHeight)];
        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++) {
                // A negative refreshPeriod wins over any scan status.
                if (0 > refreshPeriod) {
                    // -16777216 is opaque black (0xFF000000) and -1 opaque white (0xFFFFFFFF).
                    pixels[offset + x] = bitMatrix.get(x, y) ? -16777216 : -1;
                } else if (scanStatus != null) {
                    if (scanStatus.equalsIgnoreCase("pass") && !hasCustomFields) {
                        // Touches a view, so this must run on the UI thread; it repeats for every
                        // module.
                        lastDateView.setVisibility(View.VISIBLE);
                        pixels[offset + x] = bitMatrix.get(x, y) ? context.getResources().getColor(R.color.green_kiosk) : -1;
                    } else if (scanStatus.equalsIgnoreCase("fail") && !hasCustomFields) {
                        lastDateView.setVisibility(View.VISIBLE);
                        pixels[offset + x] = bitMatrix.get(x, y) ? context.getResources().getColor(R.color.red_kiosk) : -1;
                    } else {
                        pixels[offset + x] = bitMatrix.get(x, y) ? -16777216 : -1;
                    }
                } else {
                    pixels[offset + x] = bitMatrix.get(x, y) ? -16777216 : -1;
                }
            }
        }
        Bitmap createBitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);
        // The stride is qrSize, so rows line up only when the matrix width equals qrSize.
        createBitmap.setPixels(pixels, 0, qrSize, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return createBitmap;
    }

    /**
     * Shows the QR code for patientId$qrTimestamp in the image view.
     */
    public final void showQrCode() {
        // A null part becomes the text "null"; example content "p1$123".
        String content = patientId + "$" + qrTimestamp;
        try {
            // The code is drawn only when QrCodeEncoder accepts the same content at the same 320
            // px size.
            if (new QrCodeEncoder(content, null, "TEXT_TYPE", "QR_CODE", 320).encode() != null) {
                Bitmap bitmap = createQrBitmap(content, 320);
                qrImageView.setImageBitmap(bitmap);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the QR status layout, starts the status fetch when the network is
     * available and sets up the "View my results" button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState2) {
        View view;
        view = inflater.inflate(R.layout.my_status_page, container, false);
        context = getContext();
        qrImageView = (ImageView) view.findViewById(R.id.qr_code_image);
        lastDateView=view.findViewById(R.id.last_date_kisok);
        timerView=view.findViewById(R.id.timer_kisok);
        lastDateTextView=view.findViewById(R.id.last_kiosk_date_text);
        viewResultsButton=view.findViewById(R.id.view_my_results_button);



        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!MediaUtils.isNetworkConnected(connectivityManager)) {
            MediaUtils.createMessageDialog(getString(R.string.no_internet_access), context).show();
        } else {
            // Started only after the views above are assigned, because onPostExecute writes to
            // them.
            StatusFetchTask statusFetchTask=new StatusFetchTask();
            statusFetchTask.execute();
        }
        // Set after execute(), yet before showQrCode reads it: onPostExecute runs on the main
        // thread, which is busy until this method returns.
        patientId = SessionManager.getInstance(context).getUserUuid();
        // Hidden here; onPostExecute shows it only with a status, a parsed date and no custom
        // fields.
        viewResultsButton.setVisibility(View.GONE);
        viewResultsButton.setOnClickListener(new ViewResultsClickListener(this));
        return view;
    }

    /**
     * Enables the options menu for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Clears any menu items set by the host Activity, leaving a clean options menu.
     * @param menu The menu to clear.
     * @param menuInflater Unused - required by the override signature.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Removes every item already in the menu, including those the host Activity added.
        menu.clear();
    }
}
