package config;

import app.chatconfig.ChatConfig;

/**
 * Holds the signed-in user's viewer config (whether annotation and position comments are
 * allowed), shared by every page view.
 */
public class UserConfigManager {

    private static UserConfigManager instance;
    private ChatConfig config = new ChatConfig();

    private UserConfigManager() {
    }

    public static synchronized UserConfigManager getInstance() {
        if (instance == null) {
            instance = new UserConfigManager();
        }
        return instance;
    }

    public ChatConfig getConfig() {
        return config;
    }
}
