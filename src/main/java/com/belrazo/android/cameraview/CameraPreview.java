package com.belrazo.android.cameraview;

import android.graphics.SurfaceTexture;
import android.view.View;

/**
 * A surface the camera preview is drawn on, with the size it last reported.
 */
abstract class CameraPreview {

    private int width;
    private int height;

    abstract Class getOutputClass();

    abstract View getView();

    abstract boolean isAvailable();

    abstract SurfaceTexture getSurfaceTexture();

    /**
     * Called whenever the surface gets a new size; nothing listens for it here.
     */
    void onSurfaceReady() {
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
