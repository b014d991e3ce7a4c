package app.model;

import android.text.TextUtils;

/**
 * A reference held by a feed (todo, signature or transaction reference), read through the
 * ReferenceEntry getters.
 */
public class BinderReference extends ReferenceEntry {

    /** The reference with the same object and item id as the given entry; a reference is returned as is. */
    public static BinderReference from(ReferenceEntry entry) {
        if (entry == null || entry instanceof BinderReference) {
            return (BinderReference) entry;
        }
        BinderReference ref = new BinderReference();
        ref.setObjectId(entry.getObjectId());
        ref.setId(entry.getId());
        return ref;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(getId());
    }
}
