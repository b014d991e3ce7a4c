/*
 * Dialog click handler for a failed removal. Any button calls addMember on the presenter with the
 * member stored in the RemoveCallback.
 */
package app.conversation;

import android.content.DialogInterface;

class RetryRemoveListener implements DialogInterface.OnClickListener {
    final RemoveCallback removeCallback;

    RetryRemoveListener(RemoveCallback removeCallback) {
        this.removeCallback = removeCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RemoveCallback callback = removeCallback;
        callback.presenter.addMember(callback.member);
    }
}
