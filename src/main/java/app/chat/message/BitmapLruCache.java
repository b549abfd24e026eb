/*
 * LRU cache of bitmaps keyed by string, which counts its size limit in kilobytes rather than in
 * entries.
 */
package app.chat.message;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapLruCache extends LruCache<String, Bitmap> {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public int sizeOf(String key, Bitmap value) {
        return value.getByteCount() / 1024;
    }
}
