package bg;

import android.graphics.drawable.ColorDrawable;

/**
 * The drawable an avatar shows while its image loads or when it has none: a plain colour fill.
 */
public class PlaceholderDrawable extends ColorDrawable {

    public PlaceholderDrawable() {
        super();
    }

    public PlaceholderDrawable(int color) {
        super(color);
    }
}
