/*
 * Shows the camera preview in a TextureView inflated into the given parent, reporting surface size
 * and readiness to the CameraPreview base and turning the drawn image to match the display
 * orientation. The available and size-changed callbacks both record the size, rebuild the
 * transform and signal readiness, so every resize redoes the rotation; destruction resets the size
 * to zero. setDisplayOrientation stores the angle and rebuilds the transform at once. isAvailable
 * and getSurfaceTexture both read the texture view's current SurfaceTexture, which is null until
 * the surface exists.
 */
package com.belrazo.android.cameraview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import app.res.IdResources;
import app.resources.ids.LayoutIds;

class TextureViewPreview extends CameraPreview {

    /**
     * The single view this preview owns; getView returns it and it carries the rotation transform.
     */
    private final TextureView textureView;

    /**
     * Degrees; only 90, 180 and 270 change the transform, while 0 and other values leave an
     * identity matrix.
     */
    private int displayOrientation;

    TextureViewPreview(Context context, ViewGroup parent) {
        // With a non-null parent, View.inflate attaches the layout and returns the parent, so the
        // lookup below searches the parent.
        final View view = View.inflate(context, LayoutIds.textureViewLayout, parent);
        textureView = (TextureView) view.findViewById(IdResources.textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Size is recorded before the transform is built and before readiness is
                // signalled.
                setSize(width, height);
                configureTransform();
                onSurfaceReady();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                setSize(width, height);
                configureTransform();
                onSurfaceReady();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                setSize(0, 0);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

        });
    }

    /**
     * Applies the display orientation to the preview through the texture view's transform matrix.
     * For 90 and 270 the four corners are remapped, for 180 the preview is rotated around its center.
     */
    void configureTransform() {
        Matrix matrix = new Matrix();
        // The remainder test picks both 90 and 270.
        if (displayOrientation % 180 == 90) {
            // For example, at 1080 by 1920 and 90 degrees, top right (1080, 0) maps to (0, 0) and
            // top left maps to (0, 1920); at 270, top left maps to (1080, 0).
            final int width = getWidth();
            final int height = getHeight();
            // Remap the corners for a 90 or 270 degree orientation.
            matrix.setPolyToPoly(
                    new float[]{
                            0.f, 0.f, // top left
                            width, 0.f, // top right
                            0.f, height, // bottom left
                            width, height, // bottom right
                    }, 0,
                    displayOrientation == 90 ?
                            // displayOrientation == 90
                            new float[]{
                                    0.f, height, // top left
                                    0.f, 0.f, // top right
                                    width, height, // bottom left
                                    width, 0.f, // bottom right
                            } : // displayOrientation == 270
                            new float[]{
                                    width, 0.f, // top left
                                    width, height, // top right
                                    0.f, 0.f, // bottom left
                                    0.f, height, // bottom right
                            }, 0,
                    4);
        } else if (displayOrientation == 180) {
            // Integer halves give the pivot, for example (540, 960) at 1080 by 1920.
            matrix.postRotate(180, getWidth() / 2, getHeight() / 2);
        }
        // Set even when the matrix is identity, which clears an earlier rotation once the
        // orientation returns to 0.
        textureView.setTransform(matrix);
    }

    void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
        configureTransform();
    }

    @Override
    Class getOutputClass() {
        // Tells the base class that this preview supplies a SurfaceTexture as camera output.
        return SurfaceTexture.class;
    }

    @Override
    View getView() {
        return textureView;
    }

    @Override
    boolean isAvailable() {
        return textureView.getSurfaceTexture() != null;
    }

    @Override
    SurfaceTexture getSurfaceTexture() {
        return textureView.getSurfaceTexture();
    }
}
