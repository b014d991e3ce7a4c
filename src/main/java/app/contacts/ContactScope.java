/*
 * Enumerates three contact scopes: all, external and internal.
 */
package app.contacts;

public enum ContactScope {
    ALL,
    EXTERNAL,
    INTERNAL
}
