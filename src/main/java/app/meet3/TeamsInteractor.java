package app.meet3;

import java.util.Collection;
import java.util.List;

import app.model.BinderEntity;
import app.model.BizGroupMember;
import app.model.Group;
import app.model.UserProfile;

/**
 * Gives access to teams and their members. Listeners get loaded, updated and deleted batches of
 * teams.
 */
public interface TeamsInteractor {

    void setListener(Listener listener);

    Collection<Group> subscribeManagedTeams(Listener listener);

    void release();

    UserProfile findMemberByUserId(String userId);

    Collection<Group> retrieveCollabTeams();

    UserProfile findMemberByPhone(String name);

    void subscribeMyTeams(ResultListener<Collection<Group>> callback);

    void retrieveTeams2(ResultListener<Collection<Group>> callback);

    void retrieveManagedTeams2(ResultListener<Collection<Group>> callback);

    /**
     * forceRefresh asks for members to be fetched again instead of reused.
     */
    void retrieveTeamMembers(Group team, ResultListener<List<BizGroupMember>> callback, boolean forceRefresh);

    void unassignFromTeam(final UserProfile user, final Group team, ResultListener<Void> listener);

    void assignToTeam(List<String> userIds, final Group team, ResultListener<Void> listener);

    void downloadCover(String id, final BinderEntity.AssigneeListener l);

    /**
     * Receives team changes as collections, one call for each kind of change.
     */
    public interface Listener {

        void onTeamsLoaded(Collection<Group> entities);

        void onTeamsUpdated(Collection<Group> entities);

        void onTeamsDeleted(Collection<Group> entities);
    }
}
