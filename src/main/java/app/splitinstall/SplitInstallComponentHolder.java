package app.splitinstall;

import android.content.Context;

/**
 * The one install component of the process, built on first use over the application context.
 */
final class SplitInstallComponentHolder {
    private static SplitInstallComponent component;

    private SplitInstallComponentHolder() {
    }

    static synchronized SplitInstallComponent get(Context context) {
        if (component == null) {
            Context appContext = context.getApplicationContext();
            component = new SplitComponentBuilder(null).setModule(new AppContextModule(appContext != null ? appContext : context)).build();
        }
        return component;
    }
}
