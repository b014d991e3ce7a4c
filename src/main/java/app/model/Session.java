package app.model;

/** A session the session manager's provider hands out. */
public interface Session {
}
