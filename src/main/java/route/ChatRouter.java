package route;

import android.content.Context;

import com.belrazo.mepsdk.domain.OpenChatSetting;

import app.kit.ApplicationDelegate;
import app.model.Board;
import app.model.UserBinder;

/**
 * Opens chat screens for code that has no view of its own, and holds the host app's error
 * handler for the chat screens.
 */
public final class ChatRouter {

    private static ErrorHandler errorHandler;

    private ChatRouter() {
    }

    public static ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public static void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    /**
     * Opens the settings screen of the chat on the given board, started from the given context,
     * or from the application when it is null. A board with no chat of the user opens nothing.
     */
    public static void openBoardSettings(Board board, Context context) {
        UserBinder binder = board == null ? null : board.getUserBinder();
        if (binder == null) {
            return;
        }
        new OpenChatSetting(context != null ? context : ApplicationDelegate.getContext(), null, false).execute(binder);
    }
}
