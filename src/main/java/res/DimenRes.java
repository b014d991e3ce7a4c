package res;

import com.talmelor.pestdaily.R;

/** Dimension resources of the app, under the names the code reads. */
public final class DimenRes {
    public static final int link_preview_image_radius = R.dimen.link_preview_image_radius;
    public static final int link_preview_width = R.dimen.link_preview_width;
}
