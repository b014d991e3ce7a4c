package navigation;

import app.model.UserBinder;

/** A request to open a binder, handed to the chat's navigator: the binder and the position to show. */
public class BinderNavigation {
    private final UserBinder binder;
    private int position;

    public BinderNavigation(UserBinder binder) {
        this.binder = binder;
    }

    public UserBinder getBinder() {
        return binder;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
