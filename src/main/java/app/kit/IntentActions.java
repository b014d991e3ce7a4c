/*
 * Holds the action strings for intents, each built once at class load by placing a name between a
 * shared prefix and a trailing dot.
 */
package app.kit;

public class IntentActions {

    /**
     * For example ACTION_COMPLETE_SIGN is the prefix, then COMPLETE_SIGN, then a final dot. Intent
     * actions match by exact string, so senders and receivers must both use these constants,
     * trailing dot included. A new action repeats the same format call with its own name.
     */
    public static final String ACTION_COMPLETE_SIGN = String.format("belrazo.intent.action.%s.", "COMPLETE_SIGN");
    public static final String ACTION_DECLINE_SIGN = String.format("belrazo.intent.action.%s.", "DECLINE_SIGN");
    public static final String ACTION_VIEW_MEET = String.format("belrazo.intent.action.%s.", "VIEW_MEET");
    public static final String ACTION_MISS_CALL = String.format("belrazo.intent.action.%s.", "MISS_CALL");
    public static final String ACTION_OPEN_CHAT = String.format("belrazo.intent.action.%s.", "OPEN_CHAT");
    public static final String ACTION_OPEN_BINDER = String.format("belrazo.intent.action.%s.", "OPEN_BINDER");
    public static final String ACTION_QUIT_MEET = String.format("belrazo.intent.action.%s.", "QUIT_MEET");
    public static final String ACTION_OPEN_NOTIFICATION = String.format("belrazo.intent.action.%s.", "OPEN_NOTIFICATION");
    public static final String ACTION_INVITE_PEOPLE = String.format("belrazo.intent.action.%s.", "INVITE_PEOPLE");
    public static final String ACTION_SHOW_USER_PROFILE = String.format("belrazo.intent.action.%s.", "SHOW_USER_PROFILE");
    public static final String ACTION_UPDATE_LAST_ACTIVE_TIME = String.format("belrazo.intent.action.%s.", "UPDATE_LAST_ACTIVE_TIME");
    public static final String ACTION_VOICE_MESSAGE_RECORD_START_END = String.format("belrazo.intent.action.%s.", "VOICE_MESSAGE_RECORD_START_END");
    public static final String ACTION_OPEN_FOLDER = String.format("belrazo.intent.action.%s.", "OPEN_FOLDER");
}
