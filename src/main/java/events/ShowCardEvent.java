package events;

import app.model.UserBinder;

/** Posted on the event bus to show the card of a relation's binder. */
public class ShowCardEvent {
    public final UserBinder binder;

    public ShowCardEvent(UserBinder binder) {
        this.binder = binder;
    }
}
