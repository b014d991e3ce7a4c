/*
 * Ignores null text; otherwise passes it to ClipboardUtil.copyAppText, and nothing is displayed
 * here.
 */
package app.util4;

import android.content.Context;

import app.util5.ClipboardUtil;

public class ToastUtils {

    public static void showToast(Context context, CharSequence cs) {
        if(cs == null) {
            return;
        }
        ClipboardUtil.copyAppText(context, cs);
    }
}
