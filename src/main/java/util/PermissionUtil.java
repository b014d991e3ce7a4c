package util;

import app.model.BinderTransaction;
import app.model.SignDocument;

/** Checks on single objects of a binder, for the chat's feed menu. */
public class PermissionUtil {

    /**
     * A sign file can be edited while it is neither deleted nor completed. The flag tells whether
     * the binder came from an iOS client; files of either platform are edited the same way here.
     */
    public static boolean canEditSignFile(boolean isIOS, SignDocument file) {
        return file != null && !file.isDeleted() && !file.isCompleted();
    }

    /** A transaction's link can be copied while the transaction is not deleted. */
    public static boolean canCopyTransactionLink(boolean isIOS, BinderTransaction transaction) {
        return transaction != null && !transaction.isDeleted();
    }
}
