package app.internal;

/**
 * Argument checks of the wiring graph.
 */
public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Throws NullPointerException for null and returns the reference otherwise.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
