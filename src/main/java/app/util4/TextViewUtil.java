/*
 * UI helpers: a pixel offset that grows with elapsed time, a per-call-site debounce kept in a
 * static map, and a text size shrunk to fit a TextView's width.
 */
package app.util4;

import android.graphics.Paint;
import android.widget.TextView;

import com.belrazo.binder.ui.util.UiUtils;
import app.kit.ApplicationDelegate;

import java.util.HashMap;
import java.util.Map;

public class TextViewUtil {
    private static Map<String, Long> mapLastCall = new HashMap<>();
    private static int minIntervalMillis = 600;

    public static int calculateOffset(long millis) {
        // Up to 10 s the offset is 30dp. Each further second adds a fiftieth of 120dp, using
        // integer pixel division. Example: if 120dp is 300 px, 20000 ms adds 6 × 10 = 60 px to the
        // base.
        int seconds = ((int) millis) / 1000;
        if (seconds <= 10) {
            return UiUtils.dpToPx(ApplicationDelegate.getContext(), 30.0f);
        }
        return UiUtils.dpToPx(ApplicationDelegate.getContext(), 30.0f) + ((UiUtils.dpToPx(ApplicationDelegate.getContext(), 120.0f) / 50) * (seconds - 10));
    }

    public static boolean isDuplicateCall() {
        // The map is emptied once it holds more than 1000 call sites, which keeps it bounded.
        if (mapLastCall.size() > 1000) {
            mapLastCall.clear();
        }
        // keyed by the calling file and line
        StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];
        String str = stackTraceElement.getFileName() + stackTraceElement.getLineNumber();
        Long lastCall = mapLastCall.get(str);
        long currentTimeMillis = System.currentTimeMillis();
        mapLastCall.put(str, Long.valueOf(currentTimeMillis));
        long elapsed = currentTimeMillis - (lastCall == null ? 0L : lastCall.longValue());
        return elapsed > 0L && elapsed < minIntervalMillis;
    }

    public static void fitTextSize(TextView textView, int maxSize, int minSize) {
        Paint paint = textView.getPaint();
        int width = textView.getWidth();
        // A view that has not been laid out yet has width 0 and is left unchanged.
        if (width != 0) {
            float textSize = (float) maxSize;
            textView.setTextSize(0, textSize);
            // The text is measured at maxSize. Example: width 300 and text width 400 give 0.75, so
            // the size becomes max(minSize, 0.75 × maxSize). Empty text gives an infinite ratio,
            // and text that already fits gives a ratio above 1; both keep maxSize.
            float measureText = ((float) width) / paint.measureText(textView.getText().toString());
            if (measureText <= 1.0f) {
                textView.setTextSize(0, Math.max((float) minSize, measureText * textSize));
            }
        }
    }
}
