package app.chat3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

import app.user.CallObject;
import app.chat.model.CallbackResult;
import app.chat.model.CategoryInfo;
import app.chat.model.ChatItem;
import app.core.ModelConverter;
import app.core.UserItem;
import app.model.Board;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.util4.BoardMeetUtil;
import app.util4.StatusMessages;

/**
 * 聊天实现.
 */
public class Chat implements ChatItem {

    private static final String TAG = ChatItem.class.getSimpleName();

    /**
     * Reads the two strings in the order writeToParcel writes them. Every unparcelled Chat is
     * binder-based, even one first built from a Board, and its other fields are derived from a
     * UserBinder that has only id and board id set.
     */
    public static final Parcelable.Creator<ChatItem> CREATOR =
            new Parcelable.Creator<ChatItem>() {
                @Override
                public ChatItem createFromParcel(Parcel source) {
                    String id = source.readString();
                    String chatId = source.readString();
                    UserBinder binder = new UserBinder();
                    binder.setId(id);
                    binder.setBoardId(chatId);
                    return new Chat(binder);
                }

                @Override
                public ChatItem[] newArray(int size) {
                    return new ChatItem[size];
                }
            };

    private final UserBinder userBinder;
    private final String chatId;
    private final boolean individual;
    private final String topic;
    private final boolean owner;
    private final long lastFeedTime;
    private final int unreadFeedCount;
    private final String lastFeedContent;
    private final CallObject lastFeedMember;
    private final CategoryInfo category;
    private final int todoCount;
    private final int openTodosCount;
    private final int assignToMeTodosCount;
    private final boolean muted;
    private final boolean starred;
    private final boolean hidden;
    private final boolean archived;
    private final CallObject creator;
    private final long createTime;
    private final long lastFeedTimeStamp;
    private final long lastActivity;
    private final CallbackResult individualMember;
    /**
     * The only non-final field; it takes the source's revision at construction.
     */
    private long version;

    /**
     * 构造函数.
     * @param binder binder 实例.
     */
    public Chat(UserBinder binder) {
        this.version = binder.getRevision();
        this.userBinder = binder;
        this.chatId = binder.getBinderId();
        this.individual = binder.isConversation();
        this.topic = BoardMeetUtil.buildMeetTitle(binder);
        this.owner = binder.isOwner();
        // Falls back to the creation time when there is no positive last-feed timestamp; for
        // example, a timestamp of 0 or -1 yields getCreatedTime().
        this.lastFeedTime = binder.getLastFeedTimestamp() <= 0 ? binder.getCreatedTime() : binder.getLastFeedTimestamp();
        this.unreadFeedCount = binder.getFeedUnreadCount();
        this.lastFeedContent = StatusMessages.getFeedbackMessage(binder);
        this.lastFeedMember = ModelConverter.toUserModel(binder);
        this.category = ModelConverter.toItemModel(binder);
        this.todoCount = binder.getTotalTodos();
        this.openTodosCount = binder.getTotalOpenTodos();
        this.assignToMeTodosCount = binder.getBoardSize();
        this.muted = binder.isFavorite();
        this.starred = binder.getPushNotificationLevel() != 0;
        this.hidden = binder.isExternal();
        this.archived = binder.getStatus() == 0;
        this.creator = new UserItem(binder.getItem());
        this.createTime = binder.getCreatedTime();
        this.lastFeedTimeStamp = binder.getBoardTotalSignatures();
        this.lastActivity = binder.getUserBoardWaitingSignatures();
        // Runs last and reads userBinder, so it must stay after that field is assigned.
        this.individualMember = findIndividualMember();
    }

    /**
     * 单聊且只有两个成员时，返回非 host 的那个成员.
     */
    private CallbackResult findIndividualMember() {
        // Only a conversation with exactly two members qualifies. Members are walked in list order
        // and the first non-host is returned; for example, [host A, B] gives ChatMember(B). Null
        // comes back for any other chat, for a null or empty list, or for a list of hosts only.
        if (userBinder.isConversation() && userBinder.getTotalMembers() == 2) {
            List<GroupMembership> members = userBinder.getBoard().getMembers();
            if (members != null && !members.isEmpty()) {
                for (GroupMembership membership : members) {
                    if (membership.isHost()) {
                        continue;
                    }
                    return new ChatMember(membership);
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a Chat subclass is never equal to a plain
        // Chat.
        if (o == null || getClass() != o.getClass()) return false;
        Chat chat = (Chat) o;
        // Equality and hashCode use only the binder, so two snapshots of one binder with different
        // revisions are equal. A Chat built from a Board has a null binder and is compared by
        // chat id.
        return userBinder != null ? userBinder.equals(chat.userBinder)
                : chat.userBinder == null && Objects.equals(chatId, chat.chatId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the binder's id and board id, or null and chatId for a Board-built chat;
        // createFromParcel reads them back in this same order.
        dest.writeString(userBinder == null ? null : userBinder.getId());
        dest.writeString(userBinder == null ? chatId : userBinder.getBoardId());
    }

    /**
     * 构造函数.
     *
     * @param board board数据
     */
    public Chat(Board board) {
        this.version = board.getRevision();
        // With no binder, getUserBinder returns null, so ChatController.createChatFragment returns
        // null for this chat, and equality falls back to chatId.
        this.userBinder = null;
        this.chatId = board.getBoardId();
        this.individual = board.isConversation();
        this.topic = BoardMeetUtil.buildChatTitle(board);
        this.owner = board.getOwner().isHost();
        this.lastFeedTime = 0;
        this.unreadFeedCount = 0;
        this.lastFeedContent = null;
        this.lastFeedMember = null;
        this.category = null;
        this.todoCount = 0;
        this.openTodosCount = 0;
        this.assignToMeTodosCount = board.getAssignToMeTodoCount();
        this.muted = false;
        this.starred = false;
        this.hidden = false;
        this.archived = true;
        this.creator = new UserItem(board.getOwner());
        this.createTime = board.getCreatedTime();
        this.lastFeedTimeStamp = 0;
        this.lastActivity = 0;
        this.individualMember = null;
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }

    @Override
    public String getId() {
        return chatId;
    }

    @Override
    public int hashCode() {
        // Hashes only the binder, matching equals. Every Board-built chat has a null binder and so
        // the same hash: Objects.hash of a single null, which is 31.
        return Objects.hash(userBinder);
    }

    @Override
    public String toString() {
        return "Chat{" +
                "mId='" + chatId + '\'' +
                ", mIsIndividualChat=" + individual +
                ", mTopic='" + topic + '\'' +
                ", mIsOwner=" + owner +
                ", mLastFeedTimeStamp=" + lastFeedTime +
                ", mUnreadFeedCount=" + unreadFeedCount +
                ", mLastFeedContent='" + lastFeedContent + '\'' +
                ", mLastFeedMember=" + lastFeedMember +
                ", mCategory=" + category +
                ", mOpenTodosCount=" + openTodosCount +
                ", mAssignToMeTodosCount=" + assignToMeTodosCount +
                '}';
    }

    @Override
    public String getTopic() {
        return topic;
    }
}
