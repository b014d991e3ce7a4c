package res;

import com.talmelor.pestdaily.R;

/** Colour resources of the app, under the names the code reads. */
public final class ColorResources {
    public static final int icon_disabled = R.color.icon_disabled;
    public static final int text_inactive = R.color.text_inactive;
    public static final int text_primary = R.color.text_primary;
    public static final int text_secondary = R.color.text_secondary;
}
