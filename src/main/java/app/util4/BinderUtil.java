/*
 * Static helpers for message and binder actions. Two permission checks read board flags and the
 * owner setting of the profile config from MyProfileInteractorImpl. Text selection picks between a
 * message's plain and rich text, a time check compares against server time, and a pass-through
 * forwards view tokens from BoardMeetUtil.
 */
package app.util4;

import app.meet3.ResultListener;
import app.meet3.ResultCallback;
import app.model.UserBinder;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.Board;
import app.model.MessageEntity;
import app.meet3.MyProfileInteractorImpl;

public class BinderUtil {
    public static boolean canPinBinder(Board board) {
        if (board == null) {
            // A null board logs a warning and denies pinning instead of throwing.
            Log.w("BinderCommentUtil", "canPin: invalid binder object!");
            return false;
        } else if (BoardMeetUtil.isConversationBlocked(board) || board.isAcd() || board.isUserType()) {
            return false;
        } else {
            // Pin editor type 0 lets anyone pin; every other value restricts pinning to an owner,
            // as reported by the profile config.
            if (board.getPinEditorType() == 0) {
                return true;
            }
            return MyProfileInteractorImpl.getInstance().getConfig().isOwner();
        }
    }

    public static boolean canReplyTo(MessageEntity messageEntity) {
        if (messageEntity == null || TextValidator.isBlank(messageEntity.getText())) {
            return false;
        }
        // Your own messages with non-blank text can always be replied to; other people's messages
        // only when the profile config reports an owner.
        if (messageEntity.getActor().isMyself()) {
            return true;
        }
        return MyProfileInteractorImpl.getInstance().getConfig().isOwner();
    }

    public static String getTitle(MessageEntity messageEntity) {
        String str;
        // Rich text wins over plain text here, while getName uses the reverse order; both return
        // an empty string rather than null when neither is set.
        if (!TextUtils.isEmpty(messageEntity.getRichText())) {
            str = messageEntity.getRichText();
        } else {
            str = messageEntity.getText();
        }
        return TextUtils.isEmpty(str) ? "" : str;
    }

    public static String getName(MessageEntity messageEntity) {
        String text = messageEntity.getText();
        if (TextUtils.isEmpty(text)) {
            text = messageEntity.getRichText();
        }
        return TextUtils.isEmpty(text) ? "" : text;
    }

    public static boolean isWithinTime(MessageEntity messageEntity, long maxDiffMillis) {
        if (messageEntity == null) {
            return false;
        }
        long serverTime = MyProfileInteractorImpl.getInstance().getConfig().getAppproxyServerTime();
        // A limit of -1 turns the window off. Otherwise the gap is taken as an absolute value, so
        // a message stamped ahead of server time also counts: server time 10000 and created time
        // 10400 give 400, which passes a limit of 500.
        if (maxDiffMillis == -1 || Math.abs(serverTime - messageEntity.getCreatedTime()) <= maxDiffMillis) {
            return true;
        }
        return false;
    }

    public static boolean isPinned(MessageEntity messageEntity) {
        // Only a non-null message that has media is reported as pinned.
        if (messageEntity == null || !messageEntity.isHasMedia()) {
            return false;
        }
        return true;
    }

    public static String getBinderName(UserBinder binder) {
        return BoardMeetUtil.buildMeetDisplayName(binder);
    }

    public static String getQuoteText(MessageEntity messageEntity) {
        return getTitle(messageEntity);
    }

    public static void generateViewToken(String binderId, ResultCallback<String> callback) {
        // Adapts the BoardMeetUtil listener to the caller's callback, forwarding the token, or the
        // error code and message, unchanged.
        BoardMeetUtil.generateViewToken(binderId, new ResultListener<String>() {
            @Override
            public void onSuccess(String token) {
                callback.onSuccess(token);
            }

            @Override
            public void onError2(int errorCode, String message) {
                callback.onError2(errorCode, message);
            }
        });
    }
}
