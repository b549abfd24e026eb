/*
 * Turns the incident's media file into Base64 text and stores it in incident.base64Data. For
 * videos it also stores a JPEG micro thumbnail in mediaStill, then encodes the whole file as read
 * through the content resolver. Any other media type is treated as an image: above SDK 24 it is
 * redrawn upright from its EXIF orientation into the app files directory before encoding. The I/O
 * errors caught here are printed and leave empty or partial data instead of ending the run with an
 * exception.
 */
package app.channels;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import app.media.util.MediaUtils;

import com.calvivex.app.Channels.DemoPostIncident;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IncidentImageTask implements Runnable {
    public final DemoPostIncident incident;

    public IncidentImageTask(DemoPostIncident demoPostIncident) {
        this.incident = demoPostIncident;
    }

    @Override
    public void run() {
        String base64Data = "";
        // Any mediaType other than "video", in any letter case, takes the image path below.
        if (incident.mediaType.equalsIgnoreCase("video")) {
            Bitmap bMap = ThumbnailUtils.createVideoThumbnail(incident.mediaFilePath,
                    MediaStore.Video.Thumbnails.MICRO_KIND);
            // encode thumbnail
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // createVideoThumbnail returns null when no frame can be extracted, and mediaStill
            // then keeps its previous value.
            if (bMap != null) {
                bMap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byte[] byteThumbnail = stream.toByteArray();
                this.incident.mediaStill = Base64.encodeToString(byteThumbnail, Base64.NO_WRAP);
            }
            //encode video file
            Uri fileUri = Uri.fromFile(new File(incident.mediaFilePath));
            InputStream iStream = null;
            try {
                iStream = this.incident.getContentResolver().openInputStream(fileUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Copies the file in 1024-byte chunks; if opening failed, iStream is null, the loop is
            // skipped and the encoded array is empty.
            byte[] inputData = new byte[1024];
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bytesRead;
            try {
                while (iStream != null && (bytesRead = iStream.read(inputData)) != -1) {
                    byteBuffer.write(inputData, 0, bytesRead);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] byteVal = byteBuffer.toByteArray();
            // DEFAULT inserts line breaks every 76 characters, unlike the NO_WRAP thumbnail string
            // above.
            base64Data = Base64.encodeToString(byteVal, Base64.DEFAULT);
        } else {
            String filepath = incident.mediaFilePath;
            // Only above SDK 24 is the image redrawn upright; at 24 and below the original file
            // bytes are encoded unchanged.
            if (Build.VERSION.SDK_INT > 24) {
                ExifInterface ei = null;
                try {
                    ei = new ExifInterface(filepath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Bitmap rotatedBitmap = null;
                try {
                    // If the EXIF reader failed to open, ei is null, and the NullPointerException
                    // caught below leaves rotatedBitmap null, which yields empty data.
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    rotatedBitmap = MediaUtils.loadBitmapIfExists(filepath);
                    // Orientations other than the three plain rotations, such as undefined or
                    // mirrored ones, keep the bitmap as loaded.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotatedBitmap = DemoPostIncident.rotateBitmap(rotatedBitmap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotatedBitmap = DemoPostIncident.rotateBitmap(rotatedBitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotatedBitmap = DemoPostIncident.rotateBitmap(rotatedBitmap, 270);
                            break;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                if (rotatedBitmap == null) {
                    base64Data = "";
                } else {
                    // The fixed file name means each run overwrites the previous copy; PNG is
                    // lossless, so the quality value 90 has no effect.
                    File targetFile = new File(incident.appContext.getFilesDir(), "sample.png");
                    try {
                        FileOutputStream out = new FileOutputStream(targetFile);
                        rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    base64Data = incident.encodeFileToBase64(targetFile.getPath());
                }
            } else {
                base64Data = incident.encodeFileToBase64(filepath);
            }
        }
        this.incident.base64Data = base64Data;
    }
}
