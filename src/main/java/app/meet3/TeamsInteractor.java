package app.meet3;

import java.util.Collection;
import java.util.List;

import app.model.BinderEntity;
import app.model.BizGroupMember;
import app.model.Group2;
import app.model.UserProfile;

/**
 * Gives access to teams and their members. Listeners get loaded, updated and deleted batches of
 * teams.
 */
public interface TeamsInteractor {

    void setListener(Listener listener);

    Collection<Group2> subscribeManagedTeams(Listener listener);

    void release();

    UserProfile findMemberByUserId(String userId);

    Collection<Group2> retrieveCollabTeams();

    UserProfile findMemberByPhone(String name);

    void subscribeMyTeams(ResultListener<Collection<Group2>> callback);

    void retrieveTeams2(ResultListener<Collection<Group2>> callback);

    void retrieveManagedTeams2(ResultListener<Collection<Group2>> callback);

    /**
     * forceRefresh asks for members to be fetched again instead of reused.
     */
    void retrieveTeamMembers(Group2 team, ResultListener<List<BizGroupMember>> callback, boolean forceRefresh);

    void unassignFromTeam(final UserProfile user, final Group2 team, ResultListener<Void> listener);

    void assignToTeam(List<String> userIds, final Group2 team, ResultListener<Void> listener);

    void downloadCover(String id, final BinderEntity.AssigneeListener l);

    /**
     * Receives team changes as collections, one call for each kind of change.
     */
    public interface Listener {

        void onTeamsLoaded(Collection<Group2> entities);

        void onTeamsUpdated(Collection<Group2> entities);

        void onTeamsDeleted(Collection<Group2> entities);
    }
}
