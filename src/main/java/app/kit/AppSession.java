package app.kit;

/** The application state callback that ApplicationDelegate holds. */
public interface AppSession {
}
