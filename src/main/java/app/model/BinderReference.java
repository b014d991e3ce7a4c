package app.model;

import android.text.TextUtils;

/**
 * A reference held by a feed (todo, signature or transaction reference), read through the
 * Binder4 getters.
 */
public class BinderReference extends Binder4 {

    public boolean isEmpty() {
        return TextUtils.isEmpty(getId());
    }
}
