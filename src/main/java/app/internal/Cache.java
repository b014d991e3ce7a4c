package app.internal;

/**
 * A value computed on the first get and returned unchanged after.
 */
public interface Cache {
    Object get();
}
