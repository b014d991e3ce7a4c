package notify;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.belrazo.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Base for push handlers; every delivered intent is completed in onHandleIntent whatever the
 * subclass does.
 */
public abstract class BasePushIntentService extends IntentService {
    private static final String TAG = BasePushIntentService.class.getSimpleName();

    /**
     * Static and shared by all subclasses; only written here, from
     * NotificationService.onStartCommand.
     */
    private static String serviceName = null;

    public BasePushIntentService() {
        super("PushIntentService");
    }

    public static void setServiceName(String name) {
        serviceName = name;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent called with intent:" + intent);
        Context context = getApplicationContext();
        String action = intent.getAction();
        try {
            if ("com.belrazo.push.intent.RECEIVE".equals(action)) {
                onPushReceived(context, intent);
            }
        } finally {
            // Runs in finally so the intent is completed even when the action does not match or
            // onPushReceived throws.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Called when a push message has been received. This method runs on the IntentService thread,
     * so there's no need to create a worker thread to handle the message.
     *
     * @param context The application context
     * @param intent  The intent that started the event
     */
    protected abstract void onPushReceived(Context context, Intent intent);
}
