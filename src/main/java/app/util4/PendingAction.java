/*
 * Base for work deferred until an Activity is available. shouldRun defaults to true, and intent is
 * null when the no-arg constructor is used.
 */
package app.util4;

import android.app.Activity;
import android.content.Intent;

public abstract class PendingAction {

    protected final Intent intent;

    public PendingAction() {
        this(null);
    }

    public PendingAction(Intent intent) {
        this.intent = intent;
    }

    public boolean shouldRun(Activity activity) {
        return true;
    }

    public abstract void run(Activity activity);
}
