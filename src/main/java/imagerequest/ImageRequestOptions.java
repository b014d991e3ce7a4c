/*
 * Static factories for Glide request options; each call returns a new instance, so changing one
 * caller's options leaves others alone, and each also carries ImageOptions' applyDefaultShape.
 */
package imagerequest;

import android.graphics.drawable.Drawable;

/**
 * Ready-made Glide request options: round (circle-cropped) images, or a placeholder drawable.
 */
public class ImageRequestOptions extends ImageOptions {

    public static ImageRequestOptions roundOptions() {
        ImageRequestOptions options = new ImageRequestOptions();
        options.circleCrop();
        return options;
    }

    public static ImageRequestOptions placeholderOf(Drawable placeholder) {
        ImageRequestOptions options = new ImageRequestOptions();
        options.placeholder(placeholder);
        return options;
    }
}
