/*
 * Anything that can report whether it is currently flagged.
 */
package app.chatconfig;

public interface Flagged {
    boolean isFlagged();
}
