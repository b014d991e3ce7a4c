/*
 * Completion listener for removing a member. Success logs, then fetches the settings map with
 * OwnerCapCallback when a member service exists and the board snapshot is not restricted. Failure
 * logs and opens an option dialog wired to RetryRemoveListener.
 */
package app.conversation;

import com.belrazo.util.Log;

import app.meet3.ResultListener;
import app.model.GroupMembership;
import app.util4.BoardMeetUtil;

/**
 * 移除成员回调
 */
class RemoveCallback implements ResultListener<Void> {
    RemoveCallback(MemberListPresenterImpl presenter,
                               GroupMembership member) {
        this.presenter = presenter;
        this.member = member;
    }

    @Override
    public void onSuccess(Void result) {
        Log.i(MemberListPresenterImpl.LOG_TAG, "removeMember: completed");
        if (presenter.memberService != null && BoardMeetUtil.isNotRestricted(presenter.boardSnapshot)) {
            presenter.memberService.getSettingsMap(new OwnerCapCallback(this));
        }
    }

    @Override
    public void onError2(int code, String msg) {
        Log.e(MemberListPresenterImpl.LOG_TAG, "removeMember: errorCode={}, message={}", code, msg);
        // The dialog is shown only while the presenter still holds a view; otherwise the error is
        // only logged.
        if (presenter.view != null) {
            presenter.view.showOptionDialog(code, new RetryRemoveListener(this));
        }
    }

    final MemberListPresenterImpl presenter;
    final GroupMembership member;
}
