/*
 * Something with a display name and a live chat status.
 */
package app.resource;

public interface StatusItem {
    String getName();

    LiveChatStatus getStatus();
}
