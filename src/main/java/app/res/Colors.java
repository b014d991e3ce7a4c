package app.res;

import com.talmelor.pestdaily.R;

/** Colour resources of the app, under the names the code reads. */
public final class Colors {
    public static final int badgeTextColor = R.color.badgeTextColor;
    public static final int brandColor = R.color.brandColor;
    public static final int status_dimmed = R.color.status_dimmed;
    public static final int status_highlight = R.color.status_highlight;
}
