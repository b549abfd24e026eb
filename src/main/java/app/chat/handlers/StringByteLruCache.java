package app.chat.handlers;

import android.util.LruCache;

public class StringByteLruCache extends LruCache {

    public StringByteLruCache(int maxSize) {
        super(maxSize);
    }

    // Entry size in kilobytes of the string value.
    @Override
    public int sizeOf(Object key, Object value) {
        // Integer division, so 1500 bytes count as 1 and anything under 1024 bytes counts as 0.
        return ((String) value).getBytes().length / 1024;
    }
}
