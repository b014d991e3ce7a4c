/*
 * Declares asynchronous lookups of business groups, their members and binders, each answering
 * through a ResultCallback, plus a SessionListener that hears of groups created, updated or
 * deleted. release is a default that only calls cleanup, so an implementation puts its teardown in
 * cleanup and callers may use either name.
 */
package app.meet3;

import java.util.Collection;
import java.util.List;

import app.model.BizGroupMember;
import app.model.Group;
import app.model.AttachmentRemover;
import app.model.UserBinder;

public interface BizGroupInteractor {
    void cleanup();

    default void release() {
        cleanup();
    }

    /**
     * Paged search: offset and pageSize pick the window, and the matches come back as one list
     * through cb.
     */
    void searchMembers(AttachmentRemover imBinder, String startWithName, int offset, int pageSize, ResultCallback<List<BizGroupMember>> cb);

    void retrieveGroupMembers(Group group, ResultCallback<List<BizGroupMember>> callback);

    void retrieveGroupBinders(Group group, ResultCallback<List<UserBinder>> callback);

    void retrieveMemberInSession(String externalId, String sessionId, ResultCallback<BizGroupMember> callback);

    void retrieveMember(String externalId, ResultCallback<BizGroupMember> callback);

    void retrieveGroups(ResultCallback<Collection<Group>> callback);

    void retrieveMembers(List<String> list, ResultCallback<List<BizGroupMember>> callback);

    void queryMember(String externalId, ResultCallback<BizGroupMember> callback);

    void setListener(SessionListener listener);

    /**
     * Receives group changes in batches, each call carrying every group affected by one change.
     */
    interface SessionListener {
        void onGroupsCreated(Collection<Group> collection);

        void onGroupsUpdated(Collection<Group> collection);

        void onGroupsDeleted(Collection<Group> collection);
    }
}
