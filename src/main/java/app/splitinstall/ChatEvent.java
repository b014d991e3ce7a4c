package app.splitinstall;

/**
 * Marks the package-private SplitComponentBuilder constructor; never instantiated, callers pass
 * null.
 */
final class ChatEvent {
    private ChatEvent() {
    }
}
