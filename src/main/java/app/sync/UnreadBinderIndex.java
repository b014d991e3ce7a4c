package app.sync;

import android.content.Context;
import android.text.TextUtils;

import app.model.Board;
import app.model.GroupMembership;
import app.model.UserBinder;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The user's binders as the timeline, board and ACD caches hold them.
 */
public class UnreadBinderIndex {
    private final RelationBinderSync timeline;
    private final BoardSync boards;
    private final AcdBoardSync acdBoards;

    /**
     * The timeline's binders.
     */
    public java.util.List<UserBinder> getBinders() {
        return new java.util.ArrayList<>(timeline.getAllItems());
    }

    UnreadBinderIndex(RelationBinderSync timeline, BoardSync boards, AcdBoardSync acdBoards, Context context) {
        this.timeline = timeline;
        this.boards = boards;
        this.acdBoards = acdBoards;
    }

    /**
     * Drops what the caches behind the index hold.
     */
    public void close() {
        timeline.clearCache();
        boards.clear();
        acdBoards.clear();
    }

    /**
     * Team binders are the relation chats, the ones a user relation belongs to.
     */
    public static boolean isTeamBinder(UserBinder binder) {
        return binder != null && binder.isRelationChat();
    }

    /**
     * The other side of a chat: the first member who is neither the user nor the host, or null.
     */
    public static GroupMembership findFallbackMember(Board board) {
        for (GroupMembership m : board.getMembers()) {
            if (!m.isHost() && !m.isSelf()) {
                return m;
            }
        }
        return null;
    }

    /**
     * Group boards count while active; expired (inactive) ones only when asked for.
     */
    public static boolean isVisibleGroup(Board board, boolean includeExpired) {
        return board.isGroupType() && (includeExpired || !board.isInactive());
    }

    public static boolean isVisibleBinder(UserBinder binder, boolean includeExpired) {
        return isVisibleGroup(binder.getBoard(), includeExpired);
    }

    /**
     * A channel whose other side is still on the board.
     */
    public static boolean hasActiveMember(Board board) {
        GroupMembership m = findFallbackMember(board);
        return board.getSocialType() != 0 && m != null && !m.isBoardUserDeleted();
    }

    public static boolean isActiveBinder(UserBinder binder) {
        return hasActiveMember(binder.getBoard());
    }

    /**
     * The user's ACD binders, the ones a routing workspace is matched against.
     */
    public Collection<UserBinder> getMatchedBinders() {
        return acdBoards.retrieve();
    }

    public UserBinder getBinder(String boardId) {
        return timeline.findBoard(boardId);
    }

    public UserBinder findBinder(String boardId) {
        return getBinder(boardId);
    }

    /**
     * The relation chat whose other side is the given user.
     */
    public UserBinder findBinderByUserId(String userId) {
        for (UserBinder b : timeline.getAllItems()) {
            GroupMembership m = b.isRelationChat() ? findFallbackMember(b.getBoard()) : null;
            if (m != null && TextUtils.equals(m.getUserId(), userId)) return b;
        }
        return null;
    }

    /**
     * The relation chats of each user, filled in when the server answers.
     */
    public Map<String, Collection<UserBinder>> getBindersByIds(Set<String> userIds) {
        return timeline.fetchRelationBinders(userIds);
    }

    public void addListener(PagedChangeListener<UserBinder> listener) {
        timeline.addListener(listener);
    }

    public void removeListener(PagedChangeListener<UserBinder> listener) {
        PagedChangeListener<UserBinder> only = archiveFilters.remove(listener);
        timeline.removeListener(only != null ? only : listener);
    }

    /** The listeners of one side only (ListenerRegistry: the archived binders; BinderEventRegistry: the others), by the listener given. */
    private final Map<PagedChangeListener<UserBinder>, PagedChangeListener<UserBinder>> archiveFilters = new java.util.HashMap<>();

    /**
     * The listener hears of the archived binders only (archived true) or of the others only: a binder
     * archived or unarchived leaves one side (removed) and comes to the other (added).
     */
    public void addListener(final PagedChangeListener<UserBinder> listener, final boolean archived) {
        PagedChangeListener<UserBinder> only = new PagedChangeListener<UserBinder>() {
            private final Set<UserBinder> shown = new java.util.HashSet<>();

            @Override
            public void onItemsLoaded(Collection<UserBinder> items) {
                shown.clear();
                for (UserBinder b : items) {
                    if (b.isArchive() == archived) {
                        shown.add(b);
                    }
                }
                listener.onItemsLoaded(new java.util.ArrayList<>(shown));
            }

            @Override
            public void onItemsAdded(Collection<UserBinder> items) {
                onItemsUpdated(items);
            }

            @Override
            public void onItemsUpdated(Collection<UserBinder> items) {
                java.util.List<UserBinder> added = new java.util.ArrayList<>();
                java.util.List<UserBinder> updated = new java.util.ArrayList<>();
                java.util.List<UserBinder> removed = new java.util.ArrayList<>();
                for (UserBinder b : items) {
                    if (b.isArchive() != archived) {
                        if (shown.remove(b)) {
                            removed.add(b);
                        }
                    } else if (shown.add(b)) {
                        added.add(b);
                    } else {
                        updated.add(b);
                    }
                }
                if (!removed.isEmpty()) {
                    listener.onItemsRemoved(removed);
                }
                if (!updated.isEmpty()) {
                    listener.onItemsUpdated(updated);
                }
                if (!added.isEmpty()) {
                    listener.onItemsAdded(added);
                }
            }

            @Override
            public void onItemsRemoved(Collection<UserBinder> items) {
                java.util.List<UserBinder> removed = new java.util.ArrayList<>();
                for (UserBinder b : items) {
                    if (shown.remove(b)) {
                        removed.add(b);
                    }
                }
                if (!removed.isEmpty()) {
                    listener.onItemsRemoved(removed);
                }
            }
        };
        archiveFilters.put(listener, only);
        timeline.addListener(only);
    }
}
