package res;

import android.content.Context;

import app.chat.live.MEPChat;
import app.chatconfig.MessageConsumer;
import app.core.UserItem;
import message.OutgoingMessage;

/**
 * What the host app hooks into the client: the listeners the client calls back when the user is
 * logged out, a chat action is tapped, an invitation is resent, and so on. The client delegate
 * ({@code app.chat.live.MepClientDelegate}) holds them.
 */
public interface ClientDelegate {

    void setReadyListener(ReadyListener listener);

    /** Told when the user is logged out. */
    interface ReadyListener {
        void onUserLoggedOut();
    }

    /** Told the unread count. */
    interface IntListener {
        void onCode(int count);
    }

    /** Told a subscribed id and its flag. */
    interface StringBooleanListener {
        void onResult(String id, boolean flag);
    }

    /** Told that the user asks for an upgrade. */
    interface VoidListener {
        void handleUpgrade();
    }

    /** Makes custom content for a chat message; hands the result to the consumer. */
    interface EntityCallback {
        void onEntityDetails(MEPChat chat, OutgoingMessage message, MessageConsumer consumer);
    }

    interface ContextEntityListener {
        /** Told that the chat was opened, with the screen it was opened from. */
        void open(Context context, MEPChat chat);
    }

    /** Told that the meet-now button was tapped for a chat or a user. */
    interface EntityEventListener {
        void onEntityEvent(MEPChat chat, UserItem user);
    }

    /** Told that the call button was tapped for a chat or a user. */
    interface EntityUpdateListener {
        void onEntityUpdate(MEPChat chat, UserItem user);
    }

    /** Decides whether an action may run on a chat. */
    interface EntityPredicate {
        boolean test(MEPChat chat);
    }

    interface PairCallback {
    }

    /** Told that an invitation is resent, with the relation's sequence. */
    interface EntityTimestampListener {
        void onEntityTime(MEPChat chat, long sequence);
    }

    /** Told that the call button of a chat was tapped. */
    interface CallButtonListener {
        void onAction(MEPChat chat, UserItem user);
    }

    /** Told that the meet-now button of a chat was tapped. */
    interface MeetNowListener {
        void onAction(MEPChat chat, UserItem user);
    }
}
