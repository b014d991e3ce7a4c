/*
 * Applies an image tint list from API 21 on; on older versions the call does nothing and the image
 * stays untinted.
 */
package app.util5;

import android.content.res.ColorStateList;
import android.os.Build;
import android.widget.ImageView;

public class ImageTintUtil {
    public static void setImageTintCompat(ImageView imageView, ColorStateList colorStateList) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setImageTintList(colorStateList);
        }
    }
}
