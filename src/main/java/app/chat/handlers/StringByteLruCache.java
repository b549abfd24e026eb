package app.chat.handlers;

import android.util.LruCache;

public class StringByteLruCache extends LruCache {

    public StringByteLruCache(int maxSize) {
        super(maxSize);
    }

    // Entry size in kilobytes of the string value.
    @Override
    public int sizeOf(Object key, Object value) {
        // Rounded up to whole kilobytes, so 1500 bytes count as 2 and every entry counts as at least 1.
        return Math.max(1, (((String) value).getBytes().length + 1023) / 1024);
    }
}
