package app.util4;

import android.text.TextUtils;

import app.meet3.BinderActionsFactory;
import app.model.Board;

/**
 * Keeps the id of the temporary binder a viewer was opened on, so that it can be deleted when the
 * viewer closes.
 */
public final class TempBinderUtils {
    private static String tempBinderId;

    private TempBinderUtils() {
    }

    public static void setTempBinderId(String binderId) {
        tempBinderId = binderId;
    }

    public static String getTempBinderId() {
        return tempBinderId;
    }

    /**
     * Deletes the kept temporary binder, if any, and forgets its id.
     */
    public static void deleteTempBinder() {
        if (TextUtils.isEmpty(tempBinderId)) {
            return;
        }
        Board board = new Board(tempBinderId);
        tempBinderId = null;
        new BinderActionsFactory(board).syncAll(null);
    }
}
