package app.wrapper;

import android.content.Context;
import android.content.ContextWrapper;

/** The outer layer an activity's base context gets; a context already wrapped is kept as it is. */
public class ContextWrappers {
    public static ContextWrapper wrap(Context base) {
        return base instanceof ContextWrapper ? (ContextWrapper) base : new ContextWrapper(base);
    }
}
