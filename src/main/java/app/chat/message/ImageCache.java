/*
 * Shared static bitmap cache keyed by media sid.
 */
package app.chat.message;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {
    /**
     * The field starts as null and must be assigned before any lookup or put, or a
     * NullPointerException follows.
     */
    public static LruCache<String, Bitmap> cache;

    public static Bitmap getCachedBitmap(String sid) {
        return ImageCache.cache.get(sid);
    }
}
