/*
 * Opens the platform camera in start() and shows it in a TextureView. If the surface is not ready
 * yet, the preview begins once the surface becomes available. Each callback list is copied before
 * it is walked.
 */
package com.belrazo.android.cameraview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera preview widget of the maker's camera library: shows the device camera
 * (through the platform camera service) in a TextureView, switches between the front and back
 * camera, sets the flash, takes pictures and hands out preview frames.
 */
public class CameraView extends FrameLayout {
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;
    /** Format code of preview frames handed out (NV21). */
    public static final int FORMAT_NV21 = 1;
    private static final String[] FLASH_MODES = {
            Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON,
            Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_AUTO};

    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }

        public void onFrame(CameraView cameraView, byte[] data) {
        }
    }

    public interface PreviewCallback {
        void onDataAvailable(byte[] data, int format, int width, int height, int displayOrientation);
    }

    private final TextureView preview;
    private final List<Callback> callbacks = new ArrayList<>();
    private PreviewCallback manualPreviewCallback;
    private Camera camera;
    private int facing = FACING_BACK;
    private int flash;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new TextureView(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                startPreview();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void setManualPreviewCallback(PreviewCallback callback) {
        manualPreviewCallback = callback;
    }

    /** Opens the camera facing the chosen way. */
    public void start() {
        if (camera != null) return;
        int id = cameraId(facing);
        if (id < 0) return;
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            camera = null;
            return;
        }
        applyFlash();
        startPreview();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                for (Callback callback : new ArrayList<>(callbacks)) callback.onFrame(CameraView.this, data);
            }
        });
        for (Callback callback : new ArrayList<>(callbacks)) callback.onCameraOpened(this);
    }

    public void stop() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        for (Callback callback : new ArrayList<>(callbacks)) callback.onCameraClosed(this);
    }

    public boolean isCameraOpened() {
        return camera != null;
    }

    /** FACING_BACK or FACING_FRONT; an open camera is reopened facing the new way. */
    public void setFacing(int facing) {
        if (this.facing == facing) return;
        this.facing = facing;
        if (camera != null) {
            stop();
            start();
        }
    }

    public int getFacing() {
        return facing;
    }

    /** 0 off, 1 on, 2 torch, 3 auto. */
    public void setFlash(int flash) {
        this.flash = flash;
        applyFlash();
    }

    public void takePicture() {
        if (camera == null) return;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                for (Callback callback : new ArrayList<>(callbacks)) callback.onPictureTaken(CameraView.this, data);
                c.startPreview();
            }
        });
    }

    /** Hands the next preview frame to the manual preview callback. */
    public void requestPreviewFrame() {
        if (camera == null || manualPreviewCallback == null) return;
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                Camera.Size size = c.getParameters().getPreviewSize();
                if (manualPreviewCallback != null) {
                    manualPreviewCallback.onDataAvailable(data, FORMAT_NV21, size.width, size.height, 90);
                }
            }
        });
    }

    private void startPreview() {
        if (camera == null || !preview.isAvailable()) return;
        try {
            camera.setPreviewTexture(preview.getSurfaceTexture());
            camera.startPreview();
        } catch (IOException e) {
            stop();
        }
    }

    private void applyFlash() {
        if (camera == null || flash < 0 || flash >= FLASH_MODES.length) return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> supported = parameters.getSupportedFlashModes();
        if (supported != null && supported.contains(FLASH_MODES[flash])) {
            parameters.setFlashMode(FLASH_MODES[flash]);
            camera.setParameters(parameters);
        }
    }

    private static int cameraId(int facing) {
        int wanted = facing == FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) return i;
        }
        return -1;
    }
}
