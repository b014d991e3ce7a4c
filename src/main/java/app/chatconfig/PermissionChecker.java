/*
 * Decides whether a user profile passes a check against one chat item.
 */
package app.chatconfig;

import app.model.UserProfile;
import app.chat.model.ChatItem;

public interface PermissionChecker {

    boolean check(ChatItem message, UserProfile profile);
}
