package insets;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import app.util5.EdgeToEdgeUtils;

/** Pads a screen's views by the system bars when the window does not fit them itself. */
public class WindowInsetsUtils {

    /**
     * When the root view gets its insets, the top bar inset pads topView and the bottom bar inset
     * (plus extraBottom) pads bottomView, or the root when bottomView is null; the listener, when
     * given, is told both. With consume the insets stop at the root.
     */
    public static void applyWindowInsets(Fragment fragment, View topView, View root, View bottomView, int extraBottom,
                                         boolean consume, EdgeToEdgeUtils.InsetsListener listener) {
        if (root == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (topView != null) {
                topView.setPadding(topView.getPaddingLeft(), bars.top, topView.getPaddingRight(), topView.getPaddingBottom());
            }
            View bottom = bottomView != null ? bottomView : v;
            bottom.setPadding(bottom.getPaddingLeft(), bottom.getPaddingTop(), bottom.getPaddingRight(), bars.bottom + extraBottom);
            if (listener != null) {
                listener.onInsets(bars.top, bars.bottom);
            }
            return consume ? WindowInsetsCompat.CONSUMED : windowInsets;
        });
        ViewCompat.requestApplyInsets(root);
    }
}
