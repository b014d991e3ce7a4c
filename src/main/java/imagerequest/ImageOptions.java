package imagerequest;

import com.bumptech.glide.request.RequestOptions;

/**
 * Glide request options for the app's images; the default shape crops the image to fill its view.
 */
public class ImageOptions extends RequestOptions {

    public ImageOptions applyDefaultShape() {
        centerCrop();
        return this;
    }
}
