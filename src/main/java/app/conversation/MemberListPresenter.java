package app.conversation;

import java.util.List;

import app.model.Board;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;

/** Presenter of a board's member list: loads, sorts and publishes the members to its view. */
interface MemberListPresenter {

    /** Binds the board; must run before attachView. */
    void init(UserBinder binder);

    void attachView(MemberListView view);

    void detachView();

    void destroy();

    /** True once a load has completed. */
    boolean isEmpty();

    void setMuted(boolean muted);

    Board getBinder();

    boolean isEditable();

    List<GroupMembership> getMembers();

    /** Refreshes the presence of the given rows, then redraws them. */
    <T extends UserProfile> void setMembers(List<T> users);

    void addMember(GroupMembership member);

    void removeMember(GroupMembership member);
}
