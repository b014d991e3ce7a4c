package app.placeholder;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * Plain colour drawables shown while an image loads.
 */
public final class PlaceholderColor {
    public static final ColorDrawable DEFAULT = new ColorDrawable(Color.LTGRAY);

    private PlaceholderColor() {
    }
}
