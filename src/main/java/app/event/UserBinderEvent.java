package app.event;

import app.model.UserBinder;

/** Posted on the event bus when a binder was looked up: the binder found under its id. */
public class UserBinderEvent {
    public final Object source;
    public final String binderId;
    public final UserBinder binder;

    public UserBinderEvent(Object source, String binderId, UserBinder binder) {
        this.source = source;
        this.binderId = binderId;
        this.binder = binder;
    }
}
