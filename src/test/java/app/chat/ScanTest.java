/*
 * Drives the scan tab end to end with a stub camera: MainActivity opens SimpleScannerActivity for
 * a result, a preview frame holding a generated QR code is pushed into its camera, and the
 * scanner's result is handed back to MainActivity. A user code "uuid$number" must post a Scan
 * report about that user to the user's channel and then open their public incident feed. An
 * unknown uuid is refused with a toast, and a "shc:/" health card is posted by the scanning user
 * to the SMARTpass channel. A health card scanned first does not stop a later user code from
 * giving a normal scan report.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import com.calvivex.app.CustomViews.SimpleScannerActivity;
import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;
import com.calvivex.app.ReportRun;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.ReportData;
import stubserver.Store;

/** The Scan tab: a user's QR code, read by the camera, becomes a scan report about that user. */
public class ScanTest extends ReportRun {
    /**
     * Granted before the activity starts, so neither the tab nor the scanner stops to ask for
     * them.
     */
    private static final String[] PERMISSIONS = {"android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /** A camera preview frame (NV21) showing the text as a QR code. */
    private static byte[] frameShowing(String text, Camera.Size size) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds a full luma plane of width*height bytes followed by interleaved chroma at a
        // quarter of that each, so 320x240 needs 115200 bytes; only the luma plane is filled.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become black luma (0) and light ones white (255); the matrix is
                // encoded at the preview size, so the code fills the whole frame.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    private MainActivity scanTab() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera as id 0, which the scanner needs to find a camera to
        // open.
        ShadowCamera.addCameraInfo(0, back);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ChatFragment);
        ((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(MainActivity.TAB_SCAN).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Taps the scan button and shows the camera the text as a QR code; the scanner's result goes back to the tab. */
    private static void scan(MainActivity home, String text) throws Exception {
        home.findViewById(R.id.scan_layout).performClick();
        // Takes the intent that the click passed to startActivityForResult, so the scanner is
        // built from the same extras and the result can be matched to it later.
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class, opened.intent).setup().get();
        // The scanner view opens its camera after setup, so the camera field is null until then.
        waitFor(() -> scanner.scannerView.camera != null);
        Camera camera = scanner.scannerView.camera;
        Camera.Parameters parameters = camera.getParameters();
        // Sets the preview size the frame is built for; frameShowing reads it back from the
        // parameters so both sides agree.
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(frameShowing(text, parameters.getPreviewSize()));
        // The scanner finishes once it decodes a code, which marks its result as set.
        waitFor(scanner::isFinishing);
        // Delivers the scanner's result code and intent to MainActivity as onActivityResult would,
        // paired with the original request intent.
        shadowOf(home).receiveResult(opened.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void aScannedUserCodePostsAScanReportAboutThatUser() throws Exception {
        Store.User guard = signIn("guard@example.com", "Guard");
        Store.User bo = server.store.addUser("bo@example.com", "pw", "Bo", false);
        ReportData.Channel gate = server.store.reports.addChannel("Gate", "Entrance checks", bo);
        gate.fieldGroup = new ReportData.FieldGroup("Entry", null, JsonParser.parseString("[]").getAsJsonArray());
        MainActivity home = scanTab();
        // The code is the user's uuid and a number joined by "$"; the uuid decides who the report
        // is about.
        scan(home, bo.uuid + "$1700000000");

        // Waiting for the outbox to empty as well makes sure the queued upload has finished, not
        // only that a report has arrived.
        waitFor(() -> !server.store.reports.incidents.isEmpty() && outbox().isEmpty());
        ReportData.Report report = server.store.reports.incidents.get(0);
        assertEquals("Scan", report.description);
        assertEquals(bo.uuid, report.uploadedBy);
        assertEquals(guard.uuid, report.scannedBy);
        // The channel is Gate, owned by the scanned user, not one owned by the guard.
        assertEquals(Arrays.asList(gate.uuid), report.channels);
        // The feed activity is started after the post, so the test polls until an intent is
        // queued.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent feed = shadowOf(home).getNextStartedActivity();
        assertEquals("com.calvivex.app.Feeds.ShowPublicUserIncidents", feed.getComponent().getClassName());
        assertEquals(bo.uuid, feed.getStringExtra("UserUuid"));
    }

    @Test
    public void anUnknownCodeIsRefusedAndAHealthCardGoesToTheSmartPassChannel() throws Exception {
        Store.User guard = signIn("guard@example.com", "Guard");
        server.store.reports.addChannel("Gate", "Entrance checks", guard);
        ReportData.Channel smartPass = server.store.reports.addChannel("SMARTpass", "Health cards", guard);
        MainActivity home = scanTab();

        scan(home, "nobody$1700000000");
        // A uuid with no matching user gives only a toast; the size check at the end shows that no
        // report was posted for it.
        waitFor(() -> "This QR code is not valid".equals(ShadowToast.getTextOfLatestToast()));

        // "shc:/" and two digits a character (its code less 45) of the card's JWS "a.b.c"
        scan(home, "shc:/5201530154");
        waitFor(() -> home.getString(R.string.post_success).equals(ShadowToast.getTextOfLatestToast()));
        ReportData.Report card = server.store.reports.incidents.get(0);
        assertEquals("a.b.c", card.healthCard);
        // The card goes only to the channel named SMARTpass, even though Gate was added first.
        assertEquals(Arrays.asList(smartPass.uuid), card.channels);
        assertEquals(guard.uuid, card.uploadedBy);
        assertEquals(1, server.store.reports.incidents.size());
    }

    @Test
    public void aUserCodeScannedAfterAHealthCardPostsAScanReportAboutThatUser() throws Exception {
        Store.User guard = signIn("guard@example.com", "Guard");
        Store.User bo = server.store.addUser("bo@example.com", "pw", "Bo", false);
        ReportData.Channel gate = server.store.reports.addChannel("Gate", "Entrance checks", bo);
        gate.fieldGroup = new ReportData.FieldGroup("Entry", null, JsonParser.parseString("[]").getAsJsonArray());
        server.store.reports.addChannel("SMARTpass", "Health cards", guard);
        MainActivity home = scanTab();
        scan(home, "shc:/5201530154");
        waitFor(() -> home.getString(R.string.post_success).equals(ShadowToast.getTextOfLatestToast()));

        scan(home, bo.uuid + "$1700000000");
        // Index 1 is the user scan report, since the health card report was stored first.
        waitFor(() -> server.store.reports.incidents.size() == 2 && outbox().isEmpty());
        ReportData.Report report = server.store.reports.incidents.get(1);
        assertEquals(bo.uuid, report.uploadedBy);
        assertEquals(guard.uuid, report.scannedBy);
        assertEquals(Arrays.asList(gate.uuid), report.channels);
    }
}
