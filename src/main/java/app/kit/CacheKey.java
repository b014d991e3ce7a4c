/*
 * Glide cache key for a page's image: two keys match when their page strings match, and that same
 * string is hashed into the disk cache key.
 */
package app.kit;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

import app.model.Page;

public class CacheKey implements Key {

    private final String key;

    private CacheKey(Page page) {
        // Including the update time gives an edited page a new key, so an older cached image is
        // not reused for it.
        key = String.format("%s/%s/%s", page.getObjectId(), page.getId(), page.getUpdatedTime());
    }

    public static CacheKey create(Page page) {
        return new CacheKey(page);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CacheKey)) return false;
        return key.equals(((CacheKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(key.getBytes());
    }
}
