package app.model;

/**
 * The signed-in user's session (object id: the current user): whether it is a host session,
 * whether it grants edit rights, and the name it shows for the user.
 */
public class UserSession extends BinderEntity {

    public UserSession(String objectId) {
        super(objectId);
    }

    public boolean isHostSession() {
        return getBoolean("is_host_session");
    }

    public boolean hasEditRights() {
        return getBoolean("has_edit_rights");
    }

    /** Whether the session is signed in, rather than an anonymous visitor's. */
    public boolean isLoggedIn() {
        return getBoolean("is_logged_in");
    }

    public String getUserDisplayName() {
        return getString("user_display_name");
    }

    /** Whether the server keeps the users' presence for this session. */
    public boolean isPresenceSupported() {
        return getBoolean("is_presence_supported");
    }

    /** Whether the session can place calls (telephony) now. */
    public boolean isCallReady() {
        return getBoolean("is_call_ready");
    }
}
