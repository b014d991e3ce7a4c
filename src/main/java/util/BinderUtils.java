package util;

import app.chatconfig.ChatConfig;
import app.model.Board;
import app.model.UserBinder;
import app.util4.BoardMeetUtil;

/**
 * The chat screens' name for BoardMeetUtil: its checks, plus the few they name differently.
 */
public class BinderUtils extends BoardMeetUtil {

    /**
     * The chat config a viewer last applied (the page viewer applies its board's annotation config).
     */
    private static ChatConfig config;

    public static void applyConfig(ChatConfig config) {
        BinderUtils.config = config;
    }

    public static boolean isChannel(Board board) {
        return isChannelType(board);
    }

    public static boolean isChannelBinder(UserBinder binder) {
        return isMeetChannelType(binder);
    }

    public static boolean isReadOnly(Board board) {
        return isConversationBlocked(board);
    }

    public static boolean isReadOnlyChannel(Board board) {
        return isChannelChat(board);
    }

    public static boolean isRestricted(Board board) {
        return !isNotRestricted(board);
    }

    public static boolean canSend(Board board) {
        return isEditableChat(board);
    }

    public static boolean isSameBoard(UserBinder left, UserBinder right) {
        return isSameBinder(left, right);
    }

    public static boolean isArchived(UserBinder binder) {
        return binder.isArchive();
    }

    public static String getBinderName(UserBinder binder) {
        return buildMeetDisplayName(binder);
    }

    public static String getDefaultMeetTopic(UserBinder binder) {
        return buildMeetDisplayName(binder);
    }
}
