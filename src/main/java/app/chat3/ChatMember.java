/*
 * Turns one GroupMembership into a CallbackResult. It keeps the UserItem view of the membership
 * and, once in the constructor, derives its access type, whether it is a member or still invited,
 * its chat id and its presence. Nothing is recomputed afterwards, so a changed membership needs a
 * new ChatMember.
 */
package app.chat3;

import app.chat.model.CallbackResult;
import app.chat.model.ChatItem;
import app.core.UserItem;
import app.model.GroupMembership;

import com.belrazo.util.Log;

/**
 * 聊天成员实现.
 */
public class ChatMember extends UserItem implements CallbackResult {

    private final ChatItem.AccessType memberAccessType;
    private final ChatItem.MemberStatus memberStatus;
    private final String chatId;
    private final CallbackResult.Presence status;

    /**
     * 构造函数.
     * @param payload 底层组数据
     */
    public ChatMember(GroupMembership payload) {
        super(payload);
        this.memberAccessType = resolveAccessType(payload);
        this.memberStatus = resolveMemberStatus(payload);
        this.chatId = payload.getChatId();
        this.status = resolveStatus(payload.getPresence());
        Log.d("ChatMember", "ChatMemberImpl: chat id={}", chatId);
    }

    private ChatItem.AccessType resolveAccessType(GroupMembership payload) {
        // Checks owner, then editor, then viewer, so the first matching flag wins. A membership
        // flagged both editor and viewer becomes EDITOR, and one with none of these flags stays
        // NONE.
        ChatItem.AccessType result = ChatItem.AccessType.NONE;
        if (payload.isOwner()) {
            result = ChatItem.AccessType.OWNER;
        } else if (payload.isEditor()) {
            result = ChatItem.AccessType.EDITOR;
        } else if (payload.isViewer()) {
            result = ChatItem.AccessType.VIEWER;
        }
        return result;
    }

    private ChatItem.MemberStatus resolveMemberStatus(GroupMembership payload) {
        ChatItem.MemberStatus result = ChatItem.MemberStatus.INVITED;
        int status = payload.getStatus();
        // Only status 0 counts as MEMBER; any other value, including a negative one, is treated as
        // INVITED.
        if (status == 0) {
            result = ChatItem.MemberStatus.MEMBER;
        }
        return result;
    }

    private static CallbackResult.Presence resolveStatus(int status) {
        CallbackResult.Presence result;
        // Maps the listed presence codes to enum values; for example, 200 gives Busy. Any unlisted
        // value, such as 150, returns null rather than Unknown, which only -1 maps to.
        switch (status) {
            case -1:
                result = CallbackResult.Presence.Unknown;
                break;
            case 100:
                result = CallbackResult.Presence.Online;
                break;
            case 200:
                result = CallbackResult.Presence.Busy;
                break;
            case 300:
                result = CallbackResult.Presence.Offline;
                break;
            case 400:
                result = CallbackResult.Presence.OutOfOffice;
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    @Override
    public String toString() {
        return "ChatMemberImpl{" +
                "mMemberAccessType=" + memberAccessType +
                ", mMemberStatus=" + memberStatus +
                ", mChatId='" + chatId + '\'' +
                ", mStatus=" + status +
                '}';
    }
}
