package app.util5;

import android.app.Activity;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/** Lays a screen under the system bars and reports the bars' heights to the caller. */
public class EdgeToEdgeUtils {

    public interface InsetsListener {
        void onInsets(int top, int bottom);
    }

    public static void enableEdgeToEdge(Activity activity, InsetsListener listener) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        applyWindowInsets(activity, listener);
    }

    // Calls the listener with the status bar (top) and navigation bar (bottom) insets.
    public static void applyWindowInsets(Activity activity, InsetsListener listener) {
        ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById(android.R.id.content), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            listener.onInsets(bars.top, bars.bottom);
            return insets;
        });
    }
}
