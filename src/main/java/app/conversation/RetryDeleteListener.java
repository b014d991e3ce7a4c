/*
 * Dialog click handler that calls removeMember on the presenter with the member kept by the
 * DeleteCallback, whichever button was pressed.
 */
package app.conversation;

import android.content.DialogInterface;

class RetryDeleteListener implements DialogInterface.OnClickListener {
	RetryDeleteListener(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		deleteCallback.presenter.removeMember(deleteCallback.member);
	}

	final DeleteCallback deleteCallback;
}
