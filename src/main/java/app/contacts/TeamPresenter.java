/*
 * Loads and orders one team's members and chats for a TeamDetailView and keeps them current.
 * setTeam creates the repository and a binder subscription; that subscription's add, update and
 * remove events reload the chats. attachView then shows the team info, fetches the members
 * (sorted, capped at ten, then queried for presence) and the sorted chats, and registers for
 * presence changes. Each callback checks view for null because results may arrive after detachView
 * clears it. loadChats throws if setTeam has not run or destroy has cleared the interactor.
 */
package app.contacts;

import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.meet3.BinderInteractorImpl;
import app.meet3.BoardApi;
import app.meet3.PresenceInteractor;
import app.meet3.ResultListener;
import app.meet3.BizGroupInteractor;
import app.meet3.TeamRepository;
import app.sync.PresenceManager;
import app.sync.SessionManager;
import app.ui.base.Presenter;
import app.util4.ActorNameUtils;

import app.model.BizGroupMember;
import app.model.Group;
import app.model.UserBinder;
import app.model.UserProfile;

public class TeamPresenter implements Presenter<TeamDetailView, Group>, BoardApi.ItemListener, PresenceManager.PresenceListListener {

    private static final String TAG = "b0";

    private TeamDetailView view;
    private BizGroupInteractor interactor;
    private BinderInteractorImpl subscription;
    private List<BizGroupMember> teams;

    private Group team;

    // Orders chats by kind, newest feed first within a kind.
    Comparator<UserBinder> chatComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder leftUser, UserBinder rightUser) {
            // Binders fall into three ranked groups. Relations with a nonzero social type come
            // first. Conversations share the second group with relations whose social type is
            // zero. Binders that are neither come last. Inside a group, the higher last-feed
            // timestamp sorts first.
            if ((leftUser.isRelation() && leftUser.getSocialType() != 0) &&
                    (rightUser.isRelation() && rightUser.getSocialType() != 0)) {
                return Long.compare(rightUser.getLastFeedTimestamp(), leftUser.getLastFeedTimestamp());
            } else if (leftUser.isConversation() && ((rightUser.isRelation() && rightUser.getSocialType() == 0)
                    || rightUser.isConversation())) {
                return Long.compare(rightUser.getLastFeedTimestamp(), leftUser.getLastFeedTimestamp());
            } else if ((leftUser.isRelation() && leftUser.getSocialType() == 0)
                    && ((rightUser.isRelation() && rightUser.getSocialType() == 0)
                    || rightUser.isConversation())) {
                return Long.compare(rightUser.getLastFeedTimestamp(), leftUser.getLastFeedTimestamp());
            } else if ((leftUser.isRelation() && leftUser.getSocialType() != 0)
                    || ((leftUser.isConversation() || (leftUser.isRelation() && leftUser.getSocialType() == 0))
                    && !rightUser.isConversation() && !rightUser.isRelation())) {
                // For example, a relation with a nonzero social type compared against a
                // conversation returns -1, so the relation comes first.
                return -1;
            } else if (!leftUser.isConversation() && !leftUser.isRelation()
                    && !rightUser.isConversation() && !rightUser.isRelation()) {
                // Binders that are neither a conversation nor a relation are ordered among
                // themselves by newest feed.
                return Long.compare(rightUser.getLastFeedTimestamp(), leftUser.getLastFeedTimestamp());
            } else if (!leftUser.isConversation() && !leftUser.isRelation()) {
                return 1;
            } else {
                return 1;
            }
        }
    };

    private Comparator<BizGroupMember> teamComparator = new Comparator<BizGroupMember>() {
        @Override
        public int compare(BizGroupMember leftMember, BizGroupMember rightMember) {
            // Hosts come first, then group admins, then everyone else by name, compared ignoring
            // case through ActorNameUtils.getNameOrEmpty.
            if (leftMember.isHost() && !rightMember.isHost()) {
                return -1;
            } else if (!leftMember.isHost() && rightMember.isHost()) {
                return 1;
            } else {
                if (leftMember.isGroupAdmin() && !rightMember.isGroupAdmin()) {
                    return -1;
                } else if (!leftMember.isGroupAdmin() && rightMember.isGroupAdmin()) {
                    return 1;
                } else {
                    return ActorNameUtils.getNameOrEmpty(leftMember).compareToIgnoreCase(ActorNameUtils.getNameOrEmpty(rightMember));
                }
            }
        }
    };

    private void fetchTeamList() {
        Log.d(TAG, "fetchTeamList teams = {}");
        // Nothing loads until setTeam has created the interactor.
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }
            interactor.retrieveGroupMembers(team, new ResultListener<List<BizGroupMember>>() {
                @Override
                public void onSuccess(List<BizGroupMember> result) {
                    // Sorting happens before slicing, so the ten shown members are hosts and
                    // admins first.
                    Collections.sort(result, teamComparator);
                    boolean displaySeemoreBtn = false;
                    List<BizGroupMember> showmembers;
                    // With more than ten members, only the first ten are shown and the see-more
                    // flag is set. For example, 25 results give 10 rows, the flag true and a total
                    // of 25.
                    if (!result.isEmpty() && result.size() > 10) {
                        showmembers = result.subList(0, 10);
                        displaySeemoreBtn = true;
                    } else {
                        showmembers = result;
                    }
                    if (view != null) {
                        view.showMembers(showmembers, displaySeemoreBtn, result.size());
                        // teams is kept only when a view is attached. It is the list that presence
                        // changes update.
                        teams = showmembers;
                        view.hideProgress();
                    }
                    // Presence is queried even when no view is attached.
                    queryPresence(showmembers);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.d(TAG, "errorCode = {} message ={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }

    }

    @Override
    public void onPresenceListChanged(Collection<PresenceInteractor.PresenceData> presenceList) {
        // For each presence entry, the status is written into the display order of the first
        // member with a matching user ID. Entries that match no shown member are skipped. The view
        // is notified in every case.
        if (teams != null && teams.size() > 0) {
            for (PresenceInteractor.PresenceData pd : presenceList) {
                for (UserProfile user : teams) {
                    if (pd.userId.equals(user.getUserId())) {
                        user.setDisplayOrder(pd.status);
                        break;
                    }
                }
            }
        }
        if (view != null) {
            view.onPresenceUpdated(null);
        }
    }

    public void setTeam(Group team) {
        this.team = team;
        // Each call creates a fresh repository and subscription. Registering as listener before
        // listArchivedItems lets item add, update and remove events reach this presenter.
        this.interactor = new TeamRepository();
        this.subscription = new BinderInteractorImpl();
        subscription.addListener(this);
        subscription.listArchivedItems(true, null);
    }

    @Override
    public void bindModel(Group team) {
        setTeam(team);
    }

    public void attachView(TeamDetailView view) {
        this.view = view;
        if (view != null) {
            // Team info is shown first. The member and chat loads then run asynchronously, and the
            // presence listener is registered last.
            view.showTeamInfo(team);
        }

        fetchTeamList();
        loadChats();
        SessionManager.getInstance().getPresenceManager().addListListener(this);
    }

    @Override
    public void detachView() {
        // Clearing view makes pending callbacks skip their UI updates.
        this.view = null;
        SessionManager.getInstance().getPresenceManager().removeListListener(this);
    }

    public void queryPresence(List<BizGroupMember> userList) {
        // A null or empty list makes no presence request.
        if (userList == null || userList.size() <= 0) {
            return;
        }

        SessionManager.getInstance().getPresenceManager().updateUsersPresence(userList, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "queryPresenceStatus onCompleted.");
                if (view != null) {
                    view.onPresenceUpdated(userList);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);
            }
        });
    }

    public void loadChats() {
        if (interactor == null) {
            // setTeam must have run first, and it must not have been undone by destroy.
            throw new IllegalStateException("mInteractor must not be null");
        }
        interactor.retrieveGroupBinders(team, new ResultListener<List<UserBinder>>() {
            @Override
            public void onSuccess(List<UserBinder> userBinders) {
                Log.i(TAG, "onCompleted()");
                // The list is sorted in place before it is shown.
                Collections.sort(userBinders, chatComparator);
                if (view != null) {
                    view.showUserList(userBinders);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    // On error the view gets null, which the fragment shows as an empty chat list.
                    view.showUserList(null);
                }
            }
        });
    }

    @Override
    public void destroy() {
        // The presence listener is removed in detachView, not here.
        if (interactor != null) {
            interactor.release();
            interactor = null;
        }

        if (subscription != null) {
            subscription.clearCache();
            subscription = null;
        }
    }

    @Override
    public void onItemsAdded(List<UserBinder> binders) {
        // Every item event, whatever list it carries, reloads the whole chat list.
        loadChats();
    }

    @Override
    public void onItemsUpdated(List<UserBinder> binders) {
        loadChats();
    }

    @Override
    public void onItemsRemoved(List<UserBinder> binders) {
        loadChats();
    }
}
