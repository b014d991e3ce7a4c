package settings;

import app.sync.SessionManager;

/**
 * The current org's app settings, for screens that read them without holding the org config.
 */
public class AppSettings {

    private static final AppSettings INSTANCE = new AppSettings();

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    /** Whether the user's avatar is left off the top of the screens. */
    public boolean isAvatarHidden() {
        return SessionManager.getInstance().getMessageCache().getOrgConfig().isAvatarHidden();
    }
}
