/*
 * Wraps a chat item as a ChatChannel, caching its id and topic and deriving a chat type and an
 * active flag from the chat's UserBinder at construction. Both constructors run the same
 * derivation, and only the wrapped item is parceled, so type and active state are recomputed each
 * time an instance is unparceled. Equality and hashing use the chat id alone.
 */
package app.chat.live;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.util.Log;

import java.util.Objects;

import app.chat3.Chat;
import app.model.UserBinder;
import app.chat.model.ChatItem;
import app.resource.ChatChannel;
import app.util4.BoardMeetUtil;

/**
 * A implementation class of {@link ChatChannel}
 */
public class MEPChat implements ChatChannel {

    private final String chatId;
    private String chatName;
    private final ChatItem chat;
    private boolean active;
    private ChatChannel.ChatType type;

    public static final Parcelable.Creator<MEPChat> CREATOR = new Parcelable.Creator<MEPChat>() {
        public MEPChat createFromParcel(Parcel source) {
            return new MEPChat(source);
        }

        public MEPChat[] newArray(int size) {
            return new MEPChat[size];
        }
    };

    public MEPChat(ChatItem chat) {
        this.chat = chat;
        this.chatId = chat.getId();
        this.chatName = chat.getTopic();
        this.assignType(chat);
        this.updateActiveState(chat);
    }

    /**
     * The ChatItem must be a Chat, or the cast fails. A missing binder means inactive. Otherwise
     * the binder must not be inactive, and a meet channel must also have channel status 0.
     */
    private void updateActiveState(ChatItem chat) {
        UserBinder userBinder = ((Chat) chat).getUserBinder();
        if (userBinder == null) {
            this.active = false;
        } else {
            this.active = !userBinder.isInactive() && (!BoardMeetUtil.isMeetChannelType(userBinder) || BoardMeetUtil.getMeetChannelStatus(userBinder) == 0);
        }

    }

    /**
     * Checks run in this order: meet channel, relation, conversation, regular board; the first
     * that holds decides. A meet channel with a social type other than 10 or 30, a binder matching
     * none of the checks, or a missing binder leaves type null.
     */
    private void assignType(ChatItem chat) {
        UserBinder userBinder = ((Chat) chat).getUserBinder();
        if (userBinder == null) {
            Log.w("MEPChat", "assignType: invalid chat object!");
        } else {
            if (BoardMeetUtil.isMeetChannelType(userBinder)) {
                if (userBinder.getSocialType() == 10) {
                    this.type = ChatChannel.ChatType.WeChat;
                } else if (userBinder.getSocialType() == 30) {
                    this.type = ChatChannel.ChatType.WhatsApp;
                }
            } else if (userBinder.isRelation()) {
                this.type = ChatChannel.ChatType.RelationChat;
            } else if (userBinder.isConversation()) {
                this.type = ChatChannel.ChatType.PrivateChat;
            } else if (userBinder.isRegularBoard()) {
                this.type = ChatChannel.ChatType.GroupChat;
            }
        }

    }

    public int describeContents() {
        return 0;
    }

    /**
     * Only the wrapped chat is written; the Parcel constructor reads it back and rebuilds every
     * other field from it.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.chat, flags);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            MEPChat chat = (MEPChat) o;
            return Objects.equals(this.chatId, chat.chatId);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hash(new Object[]{this.chatId});
    }

    MEPChat(Parcel in) {
        this.chat = in.readParcelable(Chat.class.getClassLoader());
        this.chatId = this.chat.getId();
        this.chatName = this.chat.getTopic();
        this.assignType(this.chat);
        this.updateActiveState(this.chat);
    }

    public String toString() {
        return "MEPChat{mId='" + this.chatId + '\'' + ", mType=" + this.type + ", mIsActive=" + this.active + '}';
    }
}
