package roster;

import app.chat.model.CategoryItem;
import app.chat3.ChatMember;

/**
 * One change of a binder's member list, as told to the chat's host: the member and whether it
 * was updated, joined or left.
 */
public class MemberChange implements CategoryItem {

    public enum Type {
        UPDATED,
        JOINED,
        LEFT
    }

    private final Type type;
    private final ChatMember member;

    public MemberChange(Type type, ChatMember member) {
        this.type = type;
        this.member = member;
    }

    public Type getType() {
        return type;
    }

    public ChatMember getMember() {
        return member;
    }
}
