/*
 * Static string LruCache read through getPage. The field starts null and must be assigned before
 * getPage is called.
 */
package app.chat.handlers;

import android.util.LruCache;

public class PageCacheHolder {
    public static LruCache<String, String> cache;

    public static String getPage(String str) {
        return PageCacheHolder.cache.get(str);
    }
}
