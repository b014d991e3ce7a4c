/*
 * A bound service that owns one FloatingWindow for its lifetime: onCreate builds it, onBind shows
 * it using the camera id and status bar height from the intent, and onDestroy hides it and drops
 * the reference. Clients reach the service through LocalBinder and use its methods to change
 * facing, set a facing-click listener or read the camera view; each of these does nothing while no
 * window exists.
 */
package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

public class FloatingWindowService extends Service {

    public interface FacingClickListener {

        void onFacingClick(View button, int facing);
    }

    /**
     * Binder for clients in the same process; it hands back the service object itself.
     */
    public class LocalBinder extends Binder {

        public FloatingWindowService getService() {
            return FloatingWindowService.this;
        }
    }

    private FloatingWindow floatingWindow;

    public CameraView getCameraView() {
        if (floatingWindow != null) {
            return floatingWindow.getCameraView();
        }
        return null;
    }

    public void setFacing(int facing) {
        if (floatingWindow != null) {
            floatingWindow.setFacing(facing);
        }
    }

    public void setFacingClickListener(FacingClickListener listener) {
        if (floatingWindow != null) {
            floatingWindow.setFacingClickListener(listener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("FloatingWindowService", "onBind");
        if (intent != null) {
            // Falls back to the front camera id when the intent carries no cameraId extra.
            int cameraId = intent.getIntExtra("cameraId", MXCamerasUtil.getFrontCameraId());
            int statusBarHeight = intent.getIntExtra("statusBarHeight", 0);

            // show runs before setStatusBarHeight; the height is only read while dragging, so this
            // order does not affect the first position.
            if (floatingWindow != null) {
                floatingWindow.show(cameraId);
                floatingWindow.setStatusBarHeight(statusBarHeight);
            }
        }
        return new LocalBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("FloatingWindowService", "onConfigurationChanged(Configuration)");
        floatingWindow.updateScreenSize(newConfig);
    }

    @Override
    public void onCreate() {
        Log.i("FloatingWindowService", "onCreate");
        super.onCreate();
        floatingWindow = new FloatingWindow(this);
    }

    @Override
    public void onDestroy() {
        Log.i("FloatingWindowService", "onDestroy");
        super.onDestroy();
        // hide only removes the view if it was shown, so this also works when the window never
        // appeared.
        floatingWindow.hide();
        floatingWindow = null;
    }

    public void hide() {
        floatingWindow.hide();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("FloatingWindowService", "onStartCommand: intent={}", intent);
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent itself is only logged.
        return START_STICKY;
    }
}
