package app.splitinstall;

/**
 * Marks the package-private SplitsMap constructor; never instantiated, callers pass null.
 */
final class SplitsMapMarker {
    private SplitsMapMarker() {
    }
}
