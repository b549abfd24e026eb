/*
 * Finishes a media download. The bytes collected in the shared stream are decoded into a bitmap,
 * which is shown in the task's image view and cached under the media sid. A failed download leaves
 * the view unchanged.
 */
package app.chat.message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;

import java.io.ByteArrayOutputStream;

public class ImageDownloadStatusListener extends StatusListener {
    public final ByteArrayOutputStream stream;
    public final MessageListAdapter.ImageLoadTask holder;

    public ImageDownloadStatusListener(MessageListAdapter.ImageLoadTask imageLoadTask, ByteArrayOutputStream byteArrayOutputStream) {
        this.holder = imageLoadTask;
        this.stream = byteArrayOutputStream;
    }

    @Override
    public void onSuccess() {
        byte[] imageBytes = this.stream.toByteArray();
       Bitmap newImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        holder.imageView.setImageBitmap(newImage);
        String sid = this.holder.media.getSid();
        // BitmapFactory returns null for bytes it cannot decode, and such results are not cached.
        // An sid that is already cached keeps its first bitmap.
        if (newImage != null && ImageCache.getCachedBitmap(sid) == null) {
            ImageCache.cache.put(sid, newImage);
        }
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
    }
}
