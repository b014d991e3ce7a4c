package app.chatconfig;

import app.model.UserProfile;
import app.chat.Message;

/**
 * Decides if the given profile may act on the given message.
 */
public interface PermissionChecker {

    boolean check(Message message, UserProfile profile);
}
