package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.Matrix;

/** Interface for annotation layers */
public interface AnnotationLayer {
    /**
     * Notified with the page-to-view transform whenever zoom or pan changes, so layers can map
     * page coordinates to screen positions.
     */
    interface MatrixChangeListener {
        void onMatrixChanged(Matrix matrix);
    }

    void release();

    void clearSelection();

    /**
     * Called when page size changed.
     *
     * @param widthPixels The page width.
     * @param heightPixels The page height.
     */
    void setPageSize(float widthPixels, float heightPixels);

    /**
     * Each touch handler returns true when this layer consumed the event.
     */
    boolean onTouchDown(float pageX, float pageY);
    boolean onSingleTap(float pageX, float pageY);
    boolean onFling(float pageX1, float pageY1, float pageX2, float pageY2);

    boolean scrollBy(float dpX, float dpY);
    boolean onKeyDown(int keyCode);
}
