/*
 * Static helpers that read, write and clear the primary clip through the system ClipboardManager.
 */
package app.util5;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.belrazo.util.Log;

public class ClipboardUtil {

    private static final String TAG = "t";

    public static void clearClipboard(Context ctx) {
        ClipboardManager clipboardManager = (ClipboardManager)
                ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only clearing is guarded: any exception is logged and dropped. The copy and read helpers
        // let exceptions through.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                clipboardManager.clearPrimaryClip();
            } else {
                ClipData clipData = ClipData.newPlainText(null, "");
                clipboardManager.setPrimaryClip(clipData);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void copyText(Context context, String label, CharSequence text) {
        ClipboardManager clipboardManager = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboardManager.setPrimaryClip(clip);
    }

    /**
     * Returns the first item's text as a String, or null when there is no primary clip or that
     * item has no text. Only item 0 is looked at.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemAt(0) != null && clip.getItemAt(0).getText() != null) {
                return clip.getItemAt(0).getText().toString();
            }
        }
        return null;
    }

    /**
     * Copies with a fixed label; the label describes the clip and does not change the pasted text.
     */
    public static void copyAppText(Context context, CharSequence text) {
        copyText(context, "acme", text);
    }
}
