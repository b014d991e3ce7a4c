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

    void addListener(Listener listener);

    Collection<Group2> removeListener(Listener listener);

    void release();

    UserProfile getUserById(String userId);

    Collection<Group2> getTeams();

    UserProfile getUserByName(String name);

    void loadTeams(ResultCallback<Collection<Group2>> callback);

    void refreshTeams(ResultCallback<Collection<Group2>> callback);

    void reloadTeams(ResultCallback<Collection<Group2>> callback);

    /**
     * forceRefresh asks for members to be fetched again instead of reused.
     */
    void loadMembers(Group2 team, ResultCallback<List<BizGroupMember>> callback, boolean forceRefresh);

    void addMember(final UserProfile user, final Group2 team, ResultCallback<Void> listener);

    void removeMembers(List<String> userIds, final Group2 team, ResultCallback<Void> listener);

    void subscribeAssignees(String id, final BinderEntity.AssigneeListener l);

    /**
     * Receives team changes as collections, one call for each kind of change.
     */
    public interface Listener {

        void onTeamsLoaded(Collection<Group2> entities);

        void onTeamsUpdated(Collection<Group2> entities);

        void onTeamsDeleted(Collection<Group2> entities);
    }
}
