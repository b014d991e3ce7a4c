package util;

import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Board;
import app.model.UserBinder;

/** Checks on model objects of any kind, read through the kinds that carry the property. */
public class ObjectUtil {

    /**
     * Whether the object is locked for editing ("is_locked" of a file, binder or board). A null
     * object or a kind without a lock counts as not locked.
     */
    public static boolean isLocked(BinderEntity object) {
        if (object instanceof BinderItem) {
            return ((BinderItem) object).isLocked();
        }
        if (object instanceof UserBinder) {
            return ((UserBinder) object).isLocked();
        }
        if (object instanceof Board) {
            return ((Board) object).isLocked();
        }
        return false;
    }
}
