package imaging;

import android.graphics.Bitmap;

/**
 * An image that has finished loading, with the key it was requested under.
 */
public class LoadedImage {
    private final String key;
    private final Bitmap bitmap;

    public LoadedImage(String key, Bitmap bitmap) {
        this.key = key;
        this.bitmap = bitmap;
    }

    public String getKey() {
        return key;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
