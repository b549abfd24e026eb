/*
 * Checks the live camera screen from start to finish. A local MJPEG server is loaded with two
 * solid-colour JPEG frames built by jpeg. The screen is opened with the server's URL as its intent
 * data. The test waits until the view has counted at least three frames, then checks the frame
 * size, saves the frame and closes the screen. The finally block always tears down the activity
 * and then the server, even when an assertion fails.
 */
package com.calvivex.app.LiveCameraMethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.calvivex.app.AppRun;
import com.calvivex.app.R;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.media.MjpegServer;

/** The live camera view plays an MJPEG camera, saves the frame on screen and closes. */
public class CameraLiveScreenTest extends AppRun {
    /**
     * Fills every pixel with one colour and encodes the image with ImageIO's JPEG writer. For
     * example, 64 by 48 means 3072 setRGB calls feeding one byte array. A single colour keeps the
     * decoded width and height exact despite lossy compression.
     */
    public static byte[] jpeg(int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void theCameraViewShowsFramesAndSavesOne() throws Exception {
        // Port 0 asks for any free port, so the intent takes its address from url() rather than
        // from a fixed number.
        MjpegServer camera = new MjpegServer(0);
        camera.frames.add(jpeg(64, 48, Color.RED));
        camera.frames.add(jpeg(64, 48, Color.BLUE));
        ActivityController<CameraLiveScreen> controller = Robolectric.buildActivity(CameraLiveScreen.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraLiveScreen.class).setData(Uri.parse(camera.url()))).setup();
        CameraLiveScreen screen = controller.get();
        try {
            // Both the size checks and the save read the frame on screen, so they wait until
            // frames have been decoded.
            waitFor(() -> screen.mjpegView.frameCount >= 3);
            assertEquals(64, screen.mjpegView.currentFrame.getWidth());
            assertEquals(48, screen.mjpegView.currentFrame.getHeight());

            screen.findViewById(R.id.camera_save).performClick();
            assertTrue(ShadowToast.showedToast(screen.getString(R.string.image_downloaded)));
            assertTrue(screen.capturedFrame != null);
            // The first insert into the content resolver is the saved picture; only the display
            // name's ending is checked, not the whole name.
            assertTrue(Shadows.shadowOf(screen.getContentResolver()).getInsertStatements().get(0).getContentValues()
                    .getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith("-CameraImage.png"));

            screen.findViewById(R.id.camera_close).performClick();
            assertTrue(screen.isFinishing());
        } finally {
            // The activity is driven through pause, stop and destroy before the server stops, so
            // no camera work is left running after the test.
            controller.pause().stop().destroy();
            camera.stop();
        }
    }
}
