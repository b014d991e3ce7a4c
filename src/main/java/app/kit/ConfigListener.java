package app.kit;

/**
 * Listens for server config; declares no members of its own.
 */
public interface ConfigListener {
}
