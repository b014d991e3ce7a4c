/*
 * Loads the member list for one board by merging the members returned by the ApiClient loader with
 * the board's own enabled members, sorting them by display name and handing them to the attached
 * MemberListView. bindModel must come first, because it sets the presence manager, the loader and
 * the group request. attachView then registers the presenter with the loader and the presence
 * manager, and each online change triggers a reload. When grouping is on, a group lookup fills in
 * each member's group before the list is shown. Presence updates write into the last loaded items
 * and ask the view to redraw.
 */
package app.assignee;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util4.ActorNameUtils;

import app.model.BizGroupMember;
import app.model.Board;
import app.model.GroupMembership;
import app.model.UserProfile;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.PresenceInteractor;
import app.meet3.ResultCallback;
import app.meet3.ResultListener;
import app.meet3.BizGroupInteractor;
import app.meet3.TeamRepository;

import app.sync.PresenceManager;
import app.sync.SessionManager;

public class ContactListPresenter implements MemberPickerView, ApiClient.EventListener2,
        PresenceManager.PresenceListListener {
    private static final String TAG = "g";

    /**
     * Null while detached. Every asynchronous callback checks it, so results that arrive after
     * detachView are dropped.
     */
    private MemberListView view;
    /**
     * Created in bindModel and set to null in destroy; loadContacts does nothing while it is null.
     */
    private ApiClient presenceLoader;
    /**
     * The board passed to bindModel, which supplies the extra members merged into each load and
     * the id sent to fetchDetails.
     */
    private Board contactRepo;
    private PresenceManager presenceManager;
    private BizGroupInteractor request;
    /**
     * When true, each load goes through queryPresenceGroups before the list reaches the view.
     */
    private boolean grouped = false;

    /**
     * Asks for group data for every user id in the list, in list order, then writes it onto the
     * same membership objects. loadedItems holds those same objects, so it sees the groups as
     * well.
     */
    private void queryPresenceGroups(final List<GroupMembership> list) {
        List<String> queryList = new ArrayList<>();
        for (GroupMembership member : list) {
            queryList.add(member.getUserId());
        }
        request.retrieveMembers(queryList, new ResultCallback<List<BizGroupMember>>() {
            @Override
            public void onSuccess(List<BizGroupMember> bizGroupMembers) {
                // Each membership takes the acl of the first returned member with the same user
                // id, and a membership with no match keeps whatever group it had. The nested scan
                // costs list size times result size.
                for (GroupMembership e : list) {
                    for (BizGroupMember item : bizGroupMembers) {
                        if (e.getUserId().equals(item.getUserId())) {
                            e.setGroup(item.getAcl());
                            break;
                        }
                    }
                }
                if (view != null) {
                    view.hideProgress();
                    view.setListItems(list);
                }
            }

            @Override
            public void onError2(int orgCode, String errMsg) {
                if (view != null) {
                    view.setListItems(list);
                    view.hideProgress();
                }
            }
        });

    }

    /**
     * Passed as the first argument of every listItems call and set through setShowBots.
     */
    private boolean firstLoad = true;
    /**
     * Holds the items of the latest load; each load replaces the previous ones, so presence
     * updates touch the items now shown.
     */
    private List<UserProfile> loadedItems = new ArrayList<>();
    /**
     * Orders entries by display name with String.compareTo, which is case-sensitive: "Zoe" sorts
     * before "adam" because 'Z' (90) is below 'a' (97).
     */
    private final Comparator<GroupMembership> nameComparator = new Comparator<GroupMembership>() {

        @Override
        public int compare(GroupMembership lhs, GroupMembership rhs) {
            String name = ActorNameUtils.getUserDisplayName(lhs);
            String name2 = ActorNameUtils.getUserDisplayName(rhs);
            return name.compareTo(name2);
        }
    };

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncFinished() {
    }

    @Override
    public void onItemsUpdated(List<GroupMembership> items) {
    }

    @Override
    public void onItemsLoaded(List<GroupMembership> items) {
    }

    @Override
    public void onWarning(int w, String msg) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onErrorCode(int errCode, String errMsg) {
    }

    @Override
    public void onItemsRemoved(List<GroupMembership> ids) {
    }

    /**
     * Runs on every change, both going online and going offline, and reloads the whole list.
     */
    @Override
    public void onOnlineChanged(boolean online) {
        //load all the contacts.
        loadContacts();
    }

    @Override
    public void onItemChanged(ApiClient.ItemRecord item) {
    }

    @Override
    public void onProgress(GroupMembership item, long p) {
    }

    @Override
    public void onStatus(int status) {
    }

    @Override
    public void onLogin() {
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onFailure(int orgCode, String errMsg) {
    }

    /**
     * Shows progress, asks the loader for its members, then merges and sorts them and shows them
     * either directly or after the group lookup. Progress is hidden on error, by the group lookup,
     * or by the view itself.
     */
    private void loadContacts() {
        if (presenceLoader != null) {
            if (view != null) {
                view.showProgress();
            }
            presenceLoader.listItems(firstLoad, new ResultListener<List<GroupMembership>>() {
                @Override
                public void onSuccess(List<GroupMembership> binderMembers) {
                    List<GroupMembership> addressBookMembers = contactRepo.getAllMembers();

                    // Copied so the loader's list is left unchanged. The loader's members come
                    // first and the board's members are appended after them.
                    List<GroupMembership> list2 = new ArrayList<>(binderMembers);

                    // Disabled board members are skipped. No de-duplication happens, so a user
                    // returned by both sources appears twice.
                    for (GroupMembership element : addressBookMembers) {
                        if (!element.isDisabled()) {
                            list2.add(element);
                        }
                    }
                    // Collections.sort is stable, so two entries with equal names keep their
                    // loader-before-board order.
                    Collections.sort(list2, nameComparator);

                    if (grouped) {
                        queryPresenceGroups(list2);
                    } else {
                        // The view is null-checked here as it is in the other callbacks; progress
                        // is hidden by the view's presence refresh after setListItems.
                        if (view != null) {
                            view.setListItems(list2);
                        }
                    }
                    loadedItems.clear();
                    loadedItems.addAll(list2);
                }

                @Override
                public void onError2(int orgCode, String errMsg) {
                    // A failed load leaves the view's current list and loadedItems unchanged.
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * For each presence entry, the first loaded item with the same user id gets the status. The
     * view is redrawn once, and only when at least one entry matched; an empty collection changes
     * nothing.
     */
    @Override
    public void onPresenceListChanged(Collection<PresenceInteractor.PresenceData> items) {
        boolean changed = false;
        for (PresenceInteractor.PresenceData p : items) {
            for (UserProfile e : loadedItems) {
                if (p.userId.equals(e.getUserId())){
                    changed = true;
                    //update the display order(this is where we save the presence status).
                    e.setDisplayOrder(p.status);
                    break;
                }
            }
        }
        if (changed && view != null) {
            view.notifyListChanged();
        }
    }

    /**
     * Each call builds a new loader and a new group request and takes the presence manager from
     * the session singleton. attachView and detachView use that manager without a null check.
     */
    @Override
    public void bindModel(Board repo) {
        presenceManager = SessionManager.getInstance().getPresenceManager();

        contactRepo = repo;
        presenceLoader = createLoader();
        request = new TeamRepository();
    }

    /**
     * Stops presence list updates. The loader keeps this presenter as its event listener, but its
     * callbacks find the view null.
     */
    @Override
    public void detachView() {
        view = null;
        presenceManager.removeListListener(this);
    }

    /**
     * Registers for loader events and requests details for the bound board, then subscribes to
     * presence lists. The member list itself is loaded from onOnlineChanged.
     */
    @Override
    public void attachView(MemberListView view) {
        this.view = view;
        if (presenceLoader != null && contactRepo != null) {
            presenceLoader.setEventListener(this);
            presenceLoader.fetchDetails(contactRepo.getId(), null);
        }
        presenceManager.addListListener(this);
    }

    /**
     * After this, loadContacts does nothing because the loader is null. The presence listener is
     * removed only by detachView.
     */
    @Override
    public void destroy() {
        if (presenceLoader != null) {
            presenceLoader.disconnect();
            presenceLoader = null;
        }
        if (request != null) {
            request.release();
            request = null;
        }
    }

    /**
     * Package-private and not final, so a subclass in this package can return another ApiClient.
     */
    ApiClient createLoader() {
        return new BinderActionsFactory();
    }

    @Override
    public void setShowBots(boolean showBots) {
        this.firstLoad = showBots;
    }

    @Override
    public void setShowGroups(boolean showGroups) {
        this.grouped = showGroups;
    }

    /**
     * Asks the presence manager to refresh the given users. On success the view redraws and hides
     * progress; on error it only hides progress.
     */
    @Override
    public void queryPresence(List<GroupMembership> assignees) {
        presenceManager.updateUsersPresence(assignees, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.notifyListChanged();
                    view.hideProgress();
                }
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errCode, errMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }
}
