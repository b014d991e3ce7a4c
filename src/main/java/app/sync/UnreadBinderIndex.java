package app.sync;

import android.content.Context;

import app.model.UserBinder;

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
}
