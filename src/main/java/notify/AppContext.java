package notify;

import android.content.Context;

/**
 * Holds the application context of the notification service's process.
 */
final class AppContext {

    private static Context context;

    private AppContext() {
    }

    static void setContext(Context context) {
        AppContext.context = context.getApplicationContext();
    }
}
