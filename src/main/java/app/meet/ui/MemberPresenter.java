/*
 * Keeps a local copy of a meeting binder's members that bindModel fills, attachView and addMember
 * show, and queryPresence uses to ask for presence of rows in sight. The view may come and go, so
 * each step that reports to it checks it first; bindModel alone does not redraw, so it should run
 * before attachView.
 */
package app.meet.ui;

import java.util.ArrayList;
import java.util.List;

import app.meet3.ResultListener;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;
import app.sync.SessionManager;

/**
 * Lists a meeting binder's members for MembersFragment and asks for the presence of the rows in
 * sight; a member handed back is listed again.
 */
public class MemberPresenter implements MembersPresenter {
    private final List<GroupMembership> members = new ArrayList<>();
    private MemberView view;
    private boolean restartFlag;

    @Override
    public void bindModel(UserBinder binder) {
        // Cleared first so binding again replaces rather than appends; a null binder or board
        // leaves the list empty.
        members.clear();
        if (binder != null && binder.getBoard() != null) members.addAll(binder.getBoard().getMembers());
    }

    @Override
    public void setRestartFlag(boolean restartFlag) {
        this.restartFlag = restartFlag;
    }

    @Override
    public void attachView(MemberView view) {
        this.view = view;
        showMembers();
    }

    private void showMembers() {
        // With no view attached the list is kept and shown on the next attachView.
        if (view == null) return;
        List<MemberItem> items = new ArrayList<>();
        for (GroupMembership member : members) items.add(new MemberItem<>(member));
        view.showMembers(items);
    }

    @Override
    public void queryPresence(List<MemberItem> items) {
        List<UserProfile> users = new ArrayList<>();
        for (MemberItem item : items) users.add(item.getEntity());
        // The answer may come after detachView, hence the view check; on error nothing is redrawn.
        SessionManager.getInstance().getPresenceManager().updateUsersPresence(users, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) view.onPresenceChanged(items);
            }

            @Override
            public void onError2(int errorCode, String message) {
            }
        });
    }

    @Override
    public void addMember(GroupMembership membership) {
        // Appends without a duplicate check, so adding the same member twice lists it twice.
        members.add(membership);
        showMembers();
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void destroy() {
        view = null;
    }
}
