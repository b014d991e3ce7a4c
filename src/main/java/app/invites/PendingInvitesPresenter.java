/*
 * Keeps a set of pending-invite ResultItems fed by two sources, and pushes a sorted copy to an
 * ItemView and its size to a CountChangeListener. Binder events arrive through this class's own
 * PagedChangeListener methods, registered on contactManager. Relation events arrive through
 * relationListener, registered on relationSource. Both paths add or remove entries in the shared
 * items set and then call refreshView. Clicks and getRelationOf need the RelationInteractorImpl
 * built in bindModel. destroy drops the view, unregisters both listeners and resets that helper.
 */
package app.invites;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.chat.live.MEPChat;
import app.chat.live.MepClientDelegate;
import app.chat3.Chat;
import app.meet3.RelationInteractorImpl;
import app.meet3.ResultListener;
import app.model.BizGroupMember;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.UserRelation;
import res.ClientDelegate;
import app.res.MepClient;
import app.sync.ContactManager;
import app.sync.PagedChangeListener;
import app.sync.SessionManager;
import app.sync.UnreadBinderIndex;
import app.sync.UserRelationManager;
import app.util4.BoardMeetUtil;
import session.ServiceLocator;

public class PendingInvitesPresenter implements ItemPresenter, PagedChangeListener<UserBinder> {

    private final static String TAG = "PendingInvitesPresenter";
    /**
     * These three managers are fetched once, when the presenter is constructed, and are never
     * refreshed.
     */
    private final UserRelationManager relationManager = SessionManager.getInstance().getConferenceSession();
    private final UnreadBinderIndex contactManager = SessionManager.getInstance().getSyncManager();
    private final ContactManager relationSource = SessionManager.getInstance().getConferenceManager();
    /**
     * Membership is decided by ResultItem equality, since removals build a new ResultItem from the
     * same relation or binder. HashSet.add keeps an existing equal element, so re-adding an item
     * does not replace the stored one or its stats.
     */
    private final Set<ResultItem> items = new HashSet<>();
    /**
     * Turns pending relations into items, enriched with the self membership of the relation's
     * first active social-type-0 binder. Non-pending relations in added batches drop their item.
     */
    private final PagedChangeListener<UserRelation> relationListener = new PagedChangeListener<UserRelation>() {
        @Override
        public void onItemsAdded(Collection<UserRelation> relations) {
            Log.d(TAG, "onUpdated(), relationList={}", relations);
            // Keyed by user id, so a duplicate id in one batch keeps the last relation.
            Map<String, UserRelation> pendingRelations = new HashMap<>();
            if (relations.size() > 0) {
                for (UserRelation relation : relations) {
                    if (isPendingRelation(relation)) {
                        pendingRelations.put(relation.getUserId(), relation);
                    } else {
                        ResultItem resultItem = new ResultItem(relation);
                        items.remove(resultItem);
                    }
                }
            }

            if (pendingRelations.size() > 0) {
                // One batched lookup covers all pending ids. An id with no binders yields null,
                // findFirstContact returns null, and the item is added without stats.
                Map<String, Collection<UserBinder>> contactBinders = contactManager.getBindersByIds(pendingRelations.keySet());
                for (String id : pendingRelations.keySet()) {
                    UserRelation relation = pendingRelations.get(id);
                    Collection<UserBinder> binders = contactBinders.get(id);
                    UserBinder ub = findFirstContact(binders);
                    ResultItem resultItem = new ResultItem(relation);
                    if (ub != null) {
                        GroupMembership selfMember = UserRelationManager.findSelfMember2(ub);
                        resultItem.setStats(selfMember);
                    }
                    items.add(resultItem);
                }
            }
            // The view refreshes for any non-empty batch, so removals alone also trigger a redraw.
            if (relations.size() > 0) {
                refreshView();
            }
        }

        // Initial relation loads are ignored here, because the binder onItemsLoaded reads
        // relationSource.getUsers() itself.
        @Override
        public void onItemsLoaded(Collection<UserRelation> relations) {
        }

        @Override
        public void onItemsUpdated(Collection<UserRelation> relations) {
            // Unlike onItemsAdded, a relation that is no longer pending is not removed here. The
            // view refreshes only when at least one pending relation was found.
            Log.d(TAG, "onCreated(), relationList={}", relations);
            Map<String, UserRelation> pendingRelations = new HashMap<>();
            if (relations.size() > 0) {
                for (UserRelation relation : relations) {
                    if (isPendingRelation(relation)) {
                        pendingRelations.put(relation.getUserId(), relation);
                    }
                }
            }
            if (pendingRelations.size() > 0) {
                Map<String, Collection<UserBinder>> contactBinders = contactManager.getBindersByIds(pendingRelations.keySet());
                for (String id : pendingRelations.keySet()) {
                    UserRelation relation = pendingRelations.get(id);
                    Collection<UserBinder> binders = contactBinders.get(id);
                    UserBinder ub = findFirstContact(binders);
                    ResultItem resultItem = new ResultItem(relation);
                    if (ub != null) {
                        GroupMembership selfMember = UserRelationManager.findSelfMember2(ub);
                        resultItem.setStats(selfMember);
                    }
                    items.add(resultItem);
                }
                refreshView();
            }
        }

        @Override
        public void onItemsRemoved(Collection<UserRelation> relations) {
            Log.d(TAG, "onDeleted(), relationList={}", relations);
            // An empty batch skips the refresh; every deleted relation drops its item, whatever its
            // current state.
            if (relations.size() > 0) {
                for (UserRelation relation : relations) {
                    if (relation != null) {
                        ResultItem resultItem = new ResultItem(relation);
                        items.remove(resultItem);
                    }
                }
                refreshView();
            }
        }
    };
    private final Comparator<ResultItem> sortComparator = (left, right) -> compareByDate(left, right);
    private ItemView view;
    private CountChangeListener countView;
    private RelationInteractorImpl requestHelper;

    /**
     * Each binder is re-evaluated: with a pending membership its item is added, otherwise an equal
     * item is removed. refreshView runs even for an empty batch.
     */
    @Override
    public void onItemsAdded(Collection<UserBinder> contactList) {
        for (UserBinder contact : contactList) {
            GroupMembership relation = getPendingRelation(contact);
            ResultItem resultItem = new ResultItem(contact, relation);
            if (relation != null) {
                items.add(resultItem);
            } else {
                items.remove(resultItem);
            }
        }
        refreshView();
    }

    @Override
    public void onItemsLoaded(Collection<UserBinder> userBinders) {
        // Full reload: the set is rebuilt from scratch, first from binders and then from the
        // pending relations in relationSource.getUsers().
        items.clear();
        List<String> willJoinBoardApis = new ArrayList<>();
        for (UserBinder contact : userBinders) {
            GroupMembership relation = getPendingRelation(contact);
            if (relation != null) {
                items.add(new ResultItem(contact, relation));

                UserRelation userRelation = SessionManager.getInstance().getConferenceSession().getRelationOf(contact);
                // Meet-channel binders whose relation has status 0 contribute their user id to one
                // fetchUsersByIds call below.
                if (BoardMeetUtil.isMeetChannelType(contact)
                        && userRelation != null
                        && userRelation.getRelationStatus() == 0) {
                    willJoinBoardApis.add(userRelation.getUserId());
                }
            }
        }

        List<UserRelation> conferenceUsers = relationSource.getUsers();

        Map<String, UserRelation> pendingRelations = new HashMap<>();
        if (conferenceUsers.size() > 0) {
            for (UserRelation relation : conferenceUsers) {
                if (isPendingRelation(relation)) {
                    pendingRelations.put(relation.getUserId(), relation);
                }
            }
        }

        Map<String, Collection<UserBinder>> contactBinders = contactManager.getBindersByIds(pendingRelations.keySet());
        for (String id : pendingRelations.keySet()) {
            UserRelation relation = pendingRelations.get(id);
            Collection<UserBinder> binders = contactBinders.get(id);
            UserBinder ub = findFirstContact(binders);
            ResultItem resultItem = new ResultItem(relation);
            if (ub != null) {
                GroupMembership selfMember = UserRelationManager.findSelfMember2(ub);
                resultItem.setStats(selfMember);
            }
            items.add(resultItem);
        }
        // With ids to fetch, the view shows progress and refreshView waits for the result. Both
        // outcomes hide progress and refresh, and only success passes the members to
        // showRelations.
        if (!willJoinBoardApis.isEmpty()) {
            if (view != null) {
                view.showProgress();
            }
            SessionManager.getInstance().getConferenceManager().fetchUsersByIds(willJoinBoardApis, new ResultListener<List<BizGroupMember>>() {

                @Override
                public void onSuccess(List<BizGroupMember> relationResList) {
                    if (view != null) {
                        view.hideProgress();
                        view.showRelations(relationResList);
                    }
                    refreshView();
                }

                @Override
                public void onError2(int errorCode, String error) {
                    if (view != null) {
                        view.hideProgress();
                    }
                    refreshView();
                }
            });
        } else {
            refreshView();
        }

    }

    @Override
    public boolean shouldIntercept(ResultItem resultItem) {
        // The cast requires MepClient's delegate to be a MepClientDelegate; any other type throws
        // ClassCastException.
        MepClientDelegate clientDelegate = (MepClientDelegate) MepClient.getClientDelegate();
        ClientDelegate.EntityTimestampListener entityTimestampListener = clientDelegate.getResendInvitationListener();
        UserBinder binder = resultItem.getBinder();
        // Returns true, consuming the click, only when a resend listener is set, the item has a
        // binder and getRelationOf finds a profile. Before bindModel or after destroy,
        // getRelationOf yields null, so nothing is intercepted.
        if (entityTimestampListener != null && binder != null) {
            UserProfile userProfile = getRelationOf(binder);
            if (userProfile != null) {
                //resend invite notify by binder
                Chat chat = new Chat(binder);
                Log.i(TAG, "click resend button: notify callback, chat={}, relationID={}", chat, userProfile.getSequence());
                MEPChat mepChat = new MEPChat(chat);
                entityTimestampListener.onEntityTime(mepChat, userProfile.getSequence());
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemsUpdated(Collection<UserBinder> userBinders) {
        // Same rule as onItemsAdded. The removal key carries a null membership, so it matches a
        // stored item only if ResultItem equality does not depend on that value.
        for (UserBinder contact : userBinders) {
            GroupMembership relation = getPendingRelation(contact);
            if (relation != null) {
                items.add(new ResultItem(contact, relation));
            } else {
                items.remove(new ResultItem(contact, null));
            }
        }
        refreshView();
    }

    @Override
    public void onItemsRemoved(Collection<UserBinder> userBinders) {
        // Removes an item for every binder in the batch, pending or not, and refreshes even when
        // the batch is empty.
        for (UserBinder contact : userBinders) {
            items.remove(new ResultItem(contact, null));
        }
        refreshView();
    }

    @Override
    public void attachView(ItemView itemView) {
        this.view = itemView;
        contactManager.addListener(this);
        relationSource.addUserObserver(relationListener);
    }

    @Override
    public void detachView() {
        // Only the listeners are removed here; view stays set until destroy clears it.
        contactManager.removeListener(this);
        relationSource.removeUserObserver(relationListener);
    }

    @Override
    public void bindModel(CountChangeListener countChangeListener) {
        this.countView = countChangeListener;
        // Each call builds a new helper, and this helper is what onItemClick and getRelationOf
        // require.
        this.requestHelper = new RelationInteractorImpl();
        this.requestHelper.init(ServiceLocator.getAppSession(), null);
    }

    @Override
    public void destroy() {
        this.view = null;
        contactManager.removeListener(this);
        relationSource.removeUserObserver(relationListener);
        // The null check covers destroy before bindModel and a repeated destroy.
        if (requestHelper != null) {
            requestHelper.reset();
            this.requestHelper = null;
        }
    }

    @Override
    public void onItemClick(ResultItem resultItem) {
        // Clicks are ignored until bindModel has run and after destroy.
        if (requestHelper == null) {
            return;
        }
        UserRelation relation = resultItem.getRelation();
        UserBinder binder = resultItem.getBinder();
        // An item with neither a relation nor a binder does nothing on click.
        if (relation != null) {

            // A relation opens its detail screen when the invite setting is on or the relation has
            // no email. Otherwise shareTimeSlot is sent with true, and the item state follows the
            // outcome. A failure also shows a remove confirmation with the error code.
            if (isSettingEnabled() || TextUtils.isEmpty(relation.getEmail())) {
                if (view != null) {
                    view.openRelationDetail(relation);
                }
            } else {
                requestHelper.shareTimeSlot(relation, true, new ResultListener<String>() {
                    @Override
                    public void onSuccess(String acceptRelationDoneRes) {
                        if (view != null) {
                            view.updateItemState(resultItem, true);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String error) {
                        if (view != null) {
                            view.updateItemState(resultItem, false);
                            view.showRemoveConfirm(errorCode, resultItem);
                        }
                    }
                });
            }
        } else if (binder != null) {
            // Uses the stats stored when the item was built. Without them the item is marked
            // failed and no request is sent.
            UserProfile relationOf = resultItem.getStats();
            if (relationOf == null) {
                if (view != null) {
                    view.updateItemState(resultItem, false);
                }
                return;
            }
            // Sends the profile's user id, email and phone, together with the binder's social
            // type.
            requestHelper.createSocialConnectionWithEmail(relationOf.getUserId(), relationOf.getEmail(), relationOf.getPhoneNumber(), binder.getSocialType(), new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.updateItemState(resultItem, true);
                    }
                }

                @Override
                public void onError2(int errorCode, String error) {
                    if (view != null) {
                        view.updateItemState(resultItem, false);
                        view.showRemoveConfirm(errorCode, resultItem);
                    }
                }
            });
        }
    }

    /**
     * Equal counts return 0, and null returns 0. E.g. counts 5
     * and 3 give 5 first.
     */
    private static int compareByDate(ResultItem left, ResultItem right) {
        if (left == null || right == null) {
            return 0;
        }
        return left.getTotalCount() < right.getTotalCount() ? 1
                : (left.getTotalCount() > right.getTotalCount() ? -1 : 0);
    }

    /**
     * Pending means the group user has not accepted yet and the status is 0 or 100; null is never
     * pending. For example, status 100 with isGroupUserAccepted() false gives true, and the same
     * status once accepted gives false.
     */
    private boolean isPendingRelation(UserRelation relation) {
        if (relation == null) {
            return false;
        }

        if (!relation.isGroupUserAccepted()) {
            if (relation.getRelationStatus() == 0 || relation.getRelationStatus() == 100) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the invite setting from the message cache on every call, so a changed setting applies
     * to the next click.
     */
    public boolean isSettingEnabled() {
        return SessionManager.getInstance().getMessageCache().getSettings().isInviteSettingEnabled();
    }

    /**
     * Returns the first binder, in the collection's iteration order, that has social type 0 and is
     * not inactive. A null collection or no match gives null.
     */
    private UserBinder findFirstContact(Collection<UserBinder> binders) {
        if (binders != null) {
            for (UserBinder binder : binders) {
                if (binder.getSocialType() == 0 && !binder.isInactive()) {
                    return binder;
                }
            }
        }
        return null;
    }

    /**
     * Social type 0 looks the relation up in the conference session. Any other type uses the
     * binder's self membership, which is returned as a UserProfile.
     */
    private UserProfile getRelationOf(UserBinder contact) {
        if (requestHelper == null || contact == null) {
            return null;
        }

        return contact.getSocialType() == 0
                ? SessionManager.getInstance().getConferenceSession().getRelationOf(contact)
                : UserRelationManager.findSelfMember2(contact);
    }

    /**
     * The count comes from the unsorted set size and is reported before the view. The view gets a
     * sorted copy, so the set itself is never ordered or handed out.
     */
    private void refreshView() {
        if (countView != null) {
            countView.onCountChanged(items.size());
        }
        if (view != null) {
            ArrayList<ResultItem> resultItems = new ArrayList<>(items);

            Collections.sort(resultItems, sortComparator);

            view.showItems(resultItems);
        }
    }

    /**
     * Returns the self membership only when the binder is active and a meet channel, and the
     * membership exists, is not deleted, has non-zero status and has a relation known to
     * relationManager. Otherwise it returns null, which callers treat as not pending.
     */
    private GroupMembership getPendingRelation(UserBinder binder) {
        if (binder.isInactive()) {
            return null;
        }

        if (!BoardMeetUtil.isMeetChannelType(binder)) {
            return null;
        }

        GroupMembership selfMember = UserRelationManager.findSelfMember2(binder);
        if (selfMember == null || selfMember.isBoardUserDeleted() || selfMember.getStatus() == 0) {
            return null;
        }

        // The relation is fetched only to check that it exists; the membership is what gets
        // returned.
        UserProfile relation = relationManager.getRelation(selfMember.getUserId());
        if (relation == null) {
            return null;
        }

        return selfMember;
    }
}
