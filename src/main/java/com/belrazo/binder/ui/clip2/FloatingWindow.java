/*
 * Shows a camera preview in a small always-on-top overlay window that the user can drag around the
 * screen, with a button for switching the camera facing. The constructor sizes the window from the
 * shorter screen side, inflates the layout and wires the touch and click handlers. show adds the
 * root view to the WindowManager and starts the camera; hide stops the camera and removes the
 * view, and the attached flag keeps either call from acting twice in a row. Touches on the camera
 * view record where the finger went down inside the window, then move the window so that point
 * stays under the finger. Clicks on the switch button are passed, with the current facing, to the
 * listener given to setFacingClickListener.
 */
package com.belrazo.binder.ui.clip2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.util.Log;

import app.res.IdResources;
import app.resources.ids.LayoutIds;

public class FloatingWindow implements View.OnTouchListener, View.OnClickListener {

    /**
     * Defaults that the constructor overwrites from the screen size; because they are static,
     * every new instance replaces the values for all instances.
     */
    private static int INITIAL_WIDTH = 210;
    private static int INITIAL_HEIGHT = 280;

    private final Context context;
    private final Point screenSize = new Point();
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final View rootView;
    private final CameraView cameraView;
    private final ImageButton switchButton;

    private boolean attached;

    /**
     * Pixel offset subtracted from both coordinates while dragging; the constructor sets it to 13
     * dp converted to pixels.
     */
    private int inset;

    /**
     * Touch position inside the camera view at ACTION_DOWN, so a drag keeps that same point of the
     * window under the finger.
     */
    private int touchDownX;
    private int touchDownY;

    /**
     * Last raw screen coordinates of the touch, refreshed on every event before its action is
     * handled.
     */
    private int touchRawX;
    private int touchRawY;

    /**
     * Subtracted from the raw y while dragging; set through setStatusBarHeight, which the service
     * calls with a value from its bind intent.
     */
    private int statusBarHeight;

    private FloatingWindowService.FacingClickListener clickListener;

    /**
     * Registered with the camera view in the constructor and removed in hide; all three callbacks
     * have empty bodies.
     */
    private CameraView.Callback cameraListener =
            new CameraView.Callback() {

                @Override
                public void onCameraOpened(CameraView cameraView) {
                }

                @Override
                public void onCameraClosed(CameraView cameraView) {
                }

                @Override
                public void onFrame(CameraView cameraView, byte[] data) {
                }
            };

    /**
     * Overlay parameters: TYPE_APPLICATION_OVERLAY from Android O on and TYPE_SYSTEM_ALERT before
     * it; not focusable and not touch modal, so key input stays with the app beneath and touches
     * outside the window pass through.
     */
    private static WindowManager.LayoutParams createLayoutParams(int width, int height) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = width;
        params.height = height;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        params.format = PixelFormat.RGBA_8888;
        // Starts anchored to the top-right corner, 100 px down; updatePosition switches gravity to
        // LEFT|TOP, so once dragging begins x and y count from the top-left corner.
        params.gravity = Gravity.END | Gravity.TOP;
        params.y = 100;
        return params;
    }

    public FloatingWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);
        // Example: a 1080x1920 screen gives minHeight 360, so the window is 270 wide and 360 high,
        // a 3:4 portrait box.
        final int minHeight = Math.min(screenSize.x, screenSize.y) / 3;
        INITIAL_WIDTH = minHeight * 3 / 4;
        INITIAL_HEIGHT = minHeight;
        Log.i("FloatingWindow", "FloatingWindow: INITIAL_WIDTH={}, INITIAL_HEIGHT={}", INITIAL_WIDTH, INITIAL_HEIGHT);
        layoutParams = createLayoutParams(INITIAL_WIDTH, INITIAL_HEIGHT);
        // Inflated without a parent because show attaches the view directly to the WindowManager.
        rootView = LayoutInflater.from(context).inflate(LayoutIds.floating_window, null);
        cameraView = rootView.findViewById(IdResources.camera_view);
        cameraView.setOnTouchListener(this);
        if (cameraView != null) {
            cameraView.addCallback(cameraListener);
        }
        switchButton = rootView.findViewById(IdResources.btn_switch);
        switchButton.setOnClickListener(this);
        // 13 dp rounded to the nearest pixel; at density 3.0 this is 39 + 0.5, truncated to 39.
        inset = (int) (context.getResources().getDisplayMetrics().density * 13 + 0.5F);
    }

    /**
     * Keeps the touch-down point under the finger. Example: raw x 500, touch-down x 40 and inset
     * 39 give x 421. Gravity is reset to LEFT|TOP because positions derived from raw screen
     * coordinates only line up when counted from the top-left.
     */
    private void updatePosition() {
        WindowManager.LayoutParams params = layoutParams;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = touchRawX - touchDownX - inset;
        params.y = touchRawY - touchDownY - inset - statusBarHeight;
        windowManager.updateViewLayout(rootView, params);
    }

    /**
     * Does nothing unless attached, so repeated calls have no effect; the camera stops and loses
     * its callback before the view leaves the window.
     */
    public void hide() {
        Log.i("FloatingWindow", "hide: mIsAttached={}", attached);
        if (attached) {
            if (cameraView != null) {
                cameraView.stop();
                cameraView.removeCallback(cameraListener);
            }
            windowManager.removeView(rootView);
            attached = false;
        }
    }

    public void setFacing(int facing) {
        Log.i("FloatingWindow", "setFacing: facing={}", facing);
        if (cameraView != null) {
            cameraView.setFacing(facing);
        }
    }

    /**
     * Facing is set before start so the camera opens with the requested one; the whole block is
     * skipped when already attached, so a second show with another cameraId leaves facing as it
     * was.
     */
    public void show(int cameraId) {
        Log.i("FloatingWindow", "show: cameraId={}, mIsAttached={}", cameraId, attached);
        if (!attached) {
            if (cameraView != null) {
                cameraView.setFacing(cameraId);
                if (!cameraView.isCameraOpened()) {
                    cameraView.start();
                }
            }
            windowManager.addView(rootView, layoutParams);
            windowManager.updateViewLayout(rootView, layoutParams);
            attached = true;
        }
    }

    @Override
    public void onClick(View v) {
        // Passes the facing currently in use, not a new one; changing it is left to the listener,
        // for example through setFacing.
        if (v.getId() == IdResources.btn_switch) {
            if (clickListener != null) {
                clickListener.onFacingClick(v, cameraView.getFacing());
            }
        }
    }

    /**
     * Returns true for every event so the camera view keeps receiving the whole gesture;
     * ACTION_DOWN only records the offset, while MOVE and UP move the window.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touchRawX = (int) event.getRawX();
        touchRawY = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) event.getX();
                touchDownY = (int) event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                updatePosition();
                break;

            case MotionEvent.ACTION_UP:
                updatePosition();
                break;

            default:
                break;
        }

        return true;
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    /**
     * Re-reads the current display size into screenSize; the service calls this on configuration
     * changes.
     */
    public void updateScreenSize(Configuration newConf) {
        windowManager.getDefaultDisplay().getSize(screenSize);
    }

    public void setFacingClickListener(FloatingWindowService.FacingClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }
}
