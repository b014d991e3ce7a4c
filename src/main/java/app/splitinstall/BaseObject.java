package app.splitinstall;

/**
 * Marks the package-private SplitInstallComponentImpl constructor; never instantiated, callers
 * pass null.
 */
final class BaseObject {
    private BaseObject() {
    }
}
