/*
 * Completion listener for deleting a member. Success or failure hides the presenter's progress
 * indicator, and a failure opens an option dialog whose retry goes through RetryDeleteListener.
 */
package app.conversation;

import app.meet3.ResultListener;
import app.model.GroupMembership;

class DeleteCallback implements ResultListener<Void> {
	DeleteCallback(MemberListPresenterImpl memberListPresenter2,
							   GroupMembership groupMembership) {
		this.presenter = memberListPresenter2;
		this.member = groupMembership;
	}

	@Override
	public void onSuccess(Void result) {
		presenter.view.hideProgress();
	}

	@Override
	public void onError2(int code, String msg) {
		presenter.view.hideProgress();
		presenter.view.showOptionDialog(code, new RetryDeleteListener(this));
	}

	final MemberListPresenterImpl presenter;
	final GroupMembership member;
}
