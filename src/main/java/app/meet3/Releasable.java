package app.meet3;

/**
 * Defines an interface for {@code release()} method.
 */
public interface Releasable {
    /**
     * Releases this object.
     */
    void release();
}
