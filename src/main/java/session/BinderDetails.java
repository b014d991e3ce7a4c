package session;

/**
 * How far a binder's subscription has loaded: nothing yet, loaded, up to date, and up to date
 * with its meeting too.
 */
public enum BinderDetails {
    NONE, READY, UPTODATE, MEET_UPTODATE
}
