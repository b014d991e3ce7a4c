package app.internal;

/**
 * Supplies one object of a wiring graph on each call; whether it is a new one each time is up to
 * the provider (see CacheFactory.wrap).
 */
public interface Provider {
    Object get();
}
