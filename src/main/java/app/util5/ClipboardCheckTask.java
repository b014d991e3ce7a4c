/*
 * A Runnable that carries the arguments of one clipboard check. When the delayed message runs, it
 * posts a ClipboardReadTask to the same handler, so the read happens in a later message.
 */
package app.util5;

import android.content.Context;

class ClipboardCheckTask implements Runnable {
    final MeetLinkHandler handler;
    final Context context;
    final boolean showDialog;
    final MeetLinkHandler.MeetLinkCallback callback;

    ClipboardCheckTask(MeetLinkHandler handler, Context context, boolean showDialog, MeetLinkHandler.MeetLinkCallback callback) {
        this.handler = handler;
        this.context = context;
        this.showDialog = showDialog;
        this.callback = callback;
    }

    @Override
    public void run() {
        handler.postHandler.post(new ClipboardReadTask(this));
    }
}
