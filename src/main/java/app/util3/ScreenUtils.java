/*
 * Converts density-independent and scale-independent sizes to pixels using the context's display
 * metrics, and gives the distance and midpoint of two points.
 */
package app.util3;

import android.content.Context;
import android.graphics.PointF;
import android.util.TypedValue;

public class ScreenUtils {

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel for positive values, e.g. 3dp at
     * density 1.5 gives 4.5 + 0.5 = 5.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (0.5f +
                dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Unlike dpToPx, the result is not rounded and includes the user's font scale.
     */
    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp, context.getResources().getDisplayMetrics());
    }

    public static float distance(PointF p1, PointF p2) {
        float x = p1.x - p2.x;
        float y = p1.y - p2.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    public static PointF midpoint(PointF p1, PointF p2) {
        return new PointF((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f);
    }
}
