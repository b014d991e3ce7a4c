/*
 * Maps binders and boards to UserRelation records held by RelationCache. It also forwards that
 * cache's update and removal events to listeners subscribed to one relation each. The member whose
 * user id selects the relation depends on whether the current profile is an owner: owners use
 * their own membership, others use the board owner or the binder's item. reset() drops all
 * subscriptions and detaches from the cache.
 */
package app.sync;

import com.belrazo.util.Log;

import java.util.Collection;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import app.meet3.MyProfileInteractorImpl;
import app.model.Board;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.UserRelation;
import app.util6.CollectionUtils;

public final class UserRelationManager {
    private static final String TAG = "y";

    private final UnreadBinderIndex userRelationStore;
    private final RelationCache relationProvider;
    /**
     * Lookups depend on UserRelation equality, so a relation from the cache reaches its
     * subscribers only when it equals the instance they subscribed with.
     */
    private final ArrayMap<UserRelation, ArraySet<RelationListener>> relationListeners = new ArrayMap<>();

    UserRelationManager(UnreadBinderIndex store, RelationCache provider) {
        userRelationStore = store;
        relationProvider = provider;
        // relationObserver is a field initializer and already exists when the constructor body
        // registers it.
        relationProvider.addListener(relationObserver);
    }

    void reset() {
        relationListeners.clear();
        relationProvider.removeListener(relationObserver);
    }

    private final PagedChangeListener<UserRelation> relationObserver = new PagedChangeListener<UserRelation>() {

        @Override
        public void onItemsLoaded(Collection<UserRelation> data) { }

        @Override
        public void onItemsAdded(Collection<UserRelation> added) {
            Log.d(TAG, "onRelationsCreated, " + CollectionUtils.join(added));
        }

        @Override
        public void onItemsUpdated(Collection<UserRelation> updated) {
            Log.d(TAG, "onRelationsUpdated, " + CollectionUtils.join(updated));
            for (UserRelation relation : updated) {
                ArraySet<RelationListener> listeners = relationListeners.get(relation);
                if (listeners == null) {
                    continue;
                }
                for (RelationListener listener : listeners) {
                    listener.onRelationUpdated(relation);
                }
            }
        }

        @Override
        public void onItemsRemoved(Collection<UserRelation> deleted) {
            Log.d(TAG, "onRelationsDeleted, " + CollectionUtils.join(deleted));
            for (UserRelation relation : deleted) {
                ArraySet<RelationListener> listeners = relationListeners.get(relation);
                if (listeners == null) {
                    continue;
                }
                for (RelationListener listener : listeners) {
                    listener.onRelationDeleted(relation);
                }
                // After notifying, the entry is dropped, so these subscribers hear nothing more
                // about the relation unless they subscribe again.
                relationListeners.remove(relation);
            }
        }
    };

    /**
     * @return the first self member, or null if there is none
     */
    public static GroupMembership findSelfMember(Board board) {
        // Checks getMembers first and falls back to getAllMembers, returning the first membership
        // marked as self from either.
        for (GroupMembership m : board.getMembers()) {
            if (m.isSelf()) {
                return m;
            }
        }
        for (GroupMembership m : board.getAllMembers()) {
            if (m.isSelf()) {
                return m;
            }
        }
        return null;
    }

    public static GroupMembership findSelfMember2(UserBinder binder) {
        return findSelfMember(binder.getBoard());
    }

    public static boolean isRelationSupported(UserBinder binder) {
        return UnreadBinderIndex.isTeamBinder(binder);
    }

    /**
     * Returns null for binders that fail isTeamBinder or when no member is found. Owners look up
     * their own membership on the binder's board, and others use the binder's item.
     */
    public UserRelation getRelationOf(UserBinder binder) {
        if (!isRelationSupported(binder)) {
            return null;
        }
        UserProfile member = MyProfileInteractorImpl.getInstance()
                .getConfig().isOwner() ? findSelfMember2(binder) : binder.getItem();
        if (member == null) {
            return null;
        }
        return getRelation(member.getUserId());
    }

    /**
     * False unless the board is a relation board. A host profile is in it when its user id is
     * among getMembers. Otherwise it is in it when the board has an owner who is a host.
     */
    public static boolean isInOwnConversation(Board board) {
        if (!board.isRelation()) {
            return false;
        }
        UserProfile profile = MyProfileInteractorImpl.getInstance().getConfig();
        if (profile.isHost()) {
            return containsUser(board, profile);
        }
        GroupMembership m = board.getOwner();
        return m != null && m.isHost();
    }

    /**
     * Compares user ids with equals, so each member's id must be non-null.
     */
    private static boolean containsUser(Board board, UserProfile p) {
        for (GroupMembership member : board.getMembers()) {
            if (member.getUserId().equals(p.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like the binder overload but is gated by isInOwnConversation. Owners use their self
     * membership, and others use the board owner.
     */
    public UserRelation getRelationOf(Board board) {
        if (!isInOwnConversation(board)) {
            return null;
        }
        UserProfile m = MyProfileInteractorImpl.getInstance()
                .getConfig().isOwner() ? findSelfMember(board) : board.getOwner();
        if (m == null) {
            return null;
        }
        return getRelation(m.getUserId());
    }

    @Deprecated
    public UserRelation getRelation(String userId) {
        return relationProvider.getRelation(userId);
    }

    /**
     * The listener set is created lazily with capacity 4, and adding the same listener twice does
     * nothing. A null relation is logged as "null" and still used as a key.
     */
    public void subscribeRelation(UserRelation relation, RelationListener listener) {
        Log.d(TAG, "subscribeRelationUpdated(), userRelation: {}", relation == null ? "null" : relation.toString());
        ArraySet<RelationListener> listeners = relationListeners.get(relation);
        if (listeners == null) {
            listeners = new ArraySet<>(4);
            relationListeners.put(relation, listeners);
        }
        listeners.add(listener);
    }

    /**
     * The map entry is removed once its set empties, so the map never holds empty sets.
     */
    public void unsubscribeRelation(UserRelation relation, RelationListener listener) {
        ArraySet<RelationListener> listeners = relationListeners.get(relation);
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                relationListeners.remove(relation);
            }
        }
    }

    public interface RelationListener {
        void onRelationUpdated(UserRelation relation);

        void onRelationDeleted(UserRelation relation);
    }
}
