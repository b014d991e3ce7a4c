/*
 * Receives a notification intent, logs it, and passes it to PushActionHandler only when the
 * application delegate is initialized and the service locator is ready. Even then, it skips
 * forwarding when the system reopened the activity from the recent-tasks list or a meet is in
 * progress. The activity sets no layout of its own, and every path through onCreate ends by
 * finishing it.
 */
package com.belrazo.binder.ui.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import app.kit.ApplicationDelegate;

import notify.PushActionHandler;

import session.ServiceLocator;

public class MXRemoteNotificationActivity extends Activity {
    private static final String TAG = "MXRemoteNotificationActivity";

    /**
     * Checks the launch flag the system sets when the activity is reopened from the recent-tasks
     * list; a null intent counts as a fresh launch.
     */
    private boolean isLaunchedFromHistory() {
        if (getIntent() == null) {
            return false;
        }

        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return true;
        }

        return false;
    }

    private void forwardNotification(Intent data) {
        String cases = (getCallingActivity() == null) ?
                "null" : getCallingActivity().flattenToString();
        Log.i(TAG, "calling activity: " + cases);

        // A relaunch from recents redelivers the original notification intent, so that intent is
        // not processed a second time; while a meet is in progress the action is withheld too. The
        // data may be null here, because onCreate passes the intent on without a check.
        if (!isLaunchedFromHistory() &&
            !MeetManager.isMeetInProgress()) {
            PushActionHandler.process2(this, data);
        }

        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent data = getIntent();

        if (data != null) {
            Log.i(TAG, "extras = " + data);
        }

        ApplicationDelegate.getInstance();
        // If the app or service layer is not ready the intent is dropped and the activity
        // finishes.
        if (ApplicationDelegate.isInitialized() && ServiceLocator.getInstance().isReady()) {
            forwardNotification(data);
        } else {
            finish();
        }
    }
}
