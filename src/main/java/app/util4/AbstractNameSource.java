/*
 * Declares an abstract subtype of PendingAction that adds no members of its own.
 */
package app.util4;

public abstract class AbstractNameSource extends PendingAction {}
