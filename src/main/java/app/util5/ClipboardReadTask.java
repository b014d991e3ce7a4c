/*
 * Reads the clipboard text, turns it into a Uri and passes it to MeetLinkHandler.processUri with
 * the settings of the check.
 */
package app.util5;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.util.Log;

class ClipboardReadTask implements Runnable {
    final ClipboardCheckTask task;

    ClipboardReadTask(ClipboardCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        String text = ClipboardUtil.getClipboardText(task.context);
        Log.v(MeetLinkHandler.LOG_TAG, "clipboard text={}", text);
        if (!TextUtils.isEmpty(text)) {
            Uri uri = Uri.parse(text);
            // Decoding and reparsing lets percent-encoded separators take effect; for example,
            // "action%3Djoin" becomes the query pair action=join.
            uri = Uri.parse(Uri.decode(uri.toString()));
            Log.d(MeetLinkHandler.LOG_TAG, "Uri from clipboard: {}", uri);
            // The clipboard is cleared only when processUri accepts the link, so a later check
            // does not find the same link again.
            if (task.handler.processUri(task.context, uri, task.showDialog, task.callback)) {
                ClipboardUtil.clearClipboard(task.context);
            }
        }
    }
}
