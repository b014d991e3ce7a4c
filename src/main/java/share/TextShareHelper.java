/*
 * Shares text through the system share sheet or copies it to the clipboard, both from the
 * application context.
 */
package share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import app.kit.ApplicationDelegate;
import app.res.StringRes;
import app.util5.ClipboardUtil;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

public class TextShareHelper {

    private static final String TAG = "h";

    public static void shareText(String theString) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, theString);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            ApplicationDelegate.getContext().startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "cannot share this text");
        }
    }

    /**
     * Empty text is ignored; otherwise a success toast follows the copy.
     */
    public static void copyText(String theString) {
        if (TextUtils.isEmpty(theString)) {
            return;
        }

        ClipboardUtil.copyAppText(ApplicationDelegate.getContext(), theString);
        UiUtils.showLongToastRes(ApplicationDelegate.getContext(), StringRes.COPY_SUCCESS);
    }
}
