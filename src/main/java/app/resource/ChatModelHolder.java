/*
 * Wraps a SessionRoster as a UserItem, passing it to the superclass and keeping its own reference.
 */
package app.resource;

import app.core.UserItem;
import app.model.SessionRoster;

public class ChatModelHolder extends UserItem {
    private final SessionRoster model;

    public ChatModelHolder(SessionRoster model) {
        super(model);
        this.model = model;
    }
}
