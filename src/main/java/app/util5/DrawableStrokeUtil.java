/*
 * Sets a GradientDrawable stroke. From API 21 it uses the whole ColorStateList, so the color
 * follows view state; below that it uses only the default color, which stays fixed.
 */
package app.util5;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

public class DrawableStrokeUtil {
    public static void setStrokeCompat(GradientDrawable drawable, int width, ColorStateList colorStateList) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setStroke(width, colorStateList);
        } else {
            drawable.setStroke(width, colorStateList.getDefaultColor());
        }
    }
}
