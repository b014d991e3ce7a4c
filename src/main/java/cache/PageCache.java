package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of decoded page images, keyed by page object id and sized to an
 * eighth of the heap. The page view clears it when it is destroyed.
 */
public class PageCache {

    private static PageCache instance;
    private final LruCache<String, Bitmap> bitmaps;

    private PageCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        bitmaps = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized PageCache getInstance() {
        if (instance == null) {
            instance = new PageCache();
        }
        return instance;
    }

    public void clearAll() {
        bitmaps.evictAll();
    }
}
