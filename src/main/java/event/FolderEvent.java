package event;

import app.model.UserBinder;

/**
 * Bus event about a binder's folders: the presenter that synced a local binder posts it with the
 * binder it got back, and the files screen rebinds to that binder and creates the named folder.
 */
public class FolderEvent {

    public enum Action {
        CREATE_FOLDER
    }

    private final Action action;
    private final String binderId;
    private final UserBinder userBinder;
    private String name;

    public FolderEvent(Action action, String binderId, UserBinder userBinder) {
        this.action = action;
        this.binderId = binderId;
        this.userBinder = userBinder;
    }

    public Action getAction() {
        return action;
    }

    public String getBinderId() {
        return binderId;
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFolderName() {
        return name;
    }
}
