package app.chatconfig;

import app.model.UserProfile;
import message.Message2;

/**
 * Decides if the given profile may act on the given message.
 */
public interface PermissionChecker {

    boolean check(Message2 message, UserProfile profile);
}
