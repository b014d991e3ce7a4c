/*
 * Bound and started service that runs in the foreground while the screen is shared. It holds the
 * MediaProjection built from the capture result passed in its start intent. Clients start it with
 * the extras result_code and data, then bind through LocalBinder to fetch the projection with
 * getMediaProjection2.
 */
package com.belrazo.binder.ui.meet;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.kit.ApplicationDelegate;
import app.res.ColorResources;
import app.res.DrawableResources;
import app.res.ResourceIdsB;
import app.res.StringRes;

import com.belrazo.util.Log;

/**
 * Foreground service for MP to take screen share.
 */
public class ScreenShareService extends Service {
    private final static String TAG = "ScreenShareService";
    private MediaProjection mediaProjection;

    public class LocalBinder extends Binder {
        public ScreenShareService getService() {
            // Return this service instance so clients can call public methods
            return ScreenShareService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that gives direct access to this same service
        // instance, so it only works for clients in the same process.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
        super.onCreate();
    }

    private void startForegroundNotification() {
        String NOTIFICATION_CHANNEL_ID = ApplicationDelegate.getAppPackageName() + "$meet";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                NOTIFICATION_CHANNEL_ID);
        // The content intent wraps an empty Intent. FLAG_IMMUTABLE is set only on API 23 and
        // later, where it exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(ScreenShareService.this,
                0, new Intent(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        builder.setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), ResourceIdsB.idOnly))
                .setContentTitle(getString(StringRes.screenShareNotificationTitle))
                .setSmallIcon(DrawableResources.screenShareNotificationIcon)
                .setColor(getResources().getColor(ColorResources.notificationColor))
                .setContentText(getString(StringRes.screenShareNotificationText))
                .setWhen(System.currentTimeMillis());
        // Casting the current time to int keeps only its low 32 bits, so the id changes between
        // starts and can be negative.
        int notificationId = (int) System.currentTimeMillis();
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;

        startForeground(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        // Passing true also removes the notification posted at start.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() intent={}", intent);
        // Below Lollipop only the log line runs: no foreground notification is posted and no
        // projection is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android expects screen capture to run in a foreground service, so the notification
            // goes up before the projection is requested.
            startForegroundNotification();
            // START_STICKY lets the system restart the service with a null intent. In that case
            // the notification is still posted, but mediaProjection keeps its previous value.
            if (intent != null) {
                // A missing result_code extra reads as -1.
                int resultCode = intent.getIntExtra("result_code", -1);
                Intent resultData = intent.getParcelableExtra("data");

                // 获取MediaProjection对象
                MediaProjectionManager mediaProjectionManager =
                        (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, resultData);
            }
        }
        return START_STICKY;
    }

    /**
     * method for clients
     */
    public MediaProjection getMediaProjection2() {
        return mediaProjection;
    }
}
