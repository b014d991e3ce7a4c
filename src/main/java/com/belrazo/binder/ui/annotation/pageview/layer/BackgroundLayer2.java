/*
 * Shows the page bitmap as a zoomable, pannable image and passes its page-to-view transform to
 * registered listeners. A base matrix fits the page size given to setPageSize into the view,
 * centred, and is rebuilt on page size change, layout and bitmap change. The parent's
 * supplementary matrix carries the user's zoom and pan. Each call to getImageViewMatrix builds the
 * base matrix followed by that supplementary matrix and hands it to every listener added through
 * registerLayer, so overlay layers can follow the page.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.belrazo.binder.ui.annotation.pageview.common.ZoomableImageView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>ILayer</code> is to show the Bitmap contains background image and scroll it.
 */

public class BackgroundLayer2 extends ZoomableImageView implements AnnotationLayer {
    /**
     * Page size in page units from setPageSize; onLayout and setImageBitmap reuse it to refit the
     * base matrix.
     */
    private float imageWidth, imageHeight;
    /**
     * Last requested zoom factor; onTouchDown steps it and onFling keeps it at 1 or more.
     */
    public float scale;
    // Fits the page into the view; recomputed on layout and when a new bitmap is set.
    private Matrix baseMatrix;
    /**
     * Each listener gets the combined matrix on every getImageViewMatrix call, in registration
     * order.
     */
    private List<MatrixChangeListener> matrixListeners = new ArrayList<>();
    /**
     * Reused on every call, and listeners receive this same instance each time, so its contents
     * change on the next call.
     */
    private Matrix tempMatrix = new Matrix();

    public BackgroundLayer2(Context context) {
        this(context, null);
    }

    public BackgroundLayer2(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseMatrix = new Matrix();
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        // With no bitmap the touch is not consumed, so other layers can handle it.
        if (bitmapDisplayed.getBitmap() == null) {
            return false;
        }
        // Cycle the zoom through 2x, 4x and back to 1x.
        if (scale < 2f) {
            // For example, 1.5 becomes 2, 3 becomes 4, and 4 or more goes back to 1.
            scale = 2;
        } else if (scale < 4) {
            scale = 4;
        } else {
            scale = 1;
        }
        // Applies the new level through onFling, which clamps it and zooms around the touch point.
        onFling(scale, x, y, 0);
        return true;
    }

    @Override
    public boolean onSingleTap(float x, float y) {
        return false;
    }

    @Override
    public void clearSelection() {

    }

    @Override
    public void release() {

    }

    /**
     * Scales the image to the given factor, never below 1.
     *
     * @param scaleFactor Scale factor.
     * @param focusX      Coordinate x of focus point.
     * @param focusY      Coordinate y of focus point.
     * @param deltaFactor Not used here.
     */
    @Override
    public boolean onFling(float scaleFactor, float focusX, float focusY, float deltaFactor) {
        if (bitmapDisplayed.getBitmap() == null) {
            return false;
        }
        Log.d("BackgroundILayer", "scaleTo() called with: scaleFactor = [" + scaleFactor + "], focusX = [" + focusX + "], focusY = [" + focusY + "], deltaFactor = [" + deltaFactor + "]");

        // Values below 1 become 1, e.g. 0.5 gives 1, so zooming out never shrinks the page below
        // its fitted size.
        if (scaleFactor >= 1) {
            this.scale = scaleFactor;
        } else {
            this.scale = 1;
        }
        zoomTo(scale, focusX, focusY);
        return true;
    }

    @Override
    protected Matrix getImageViewMatrix() {
        // Returns the parent's displayMatrix. Listeners get a separately built product instead:
        // baseMatrix applied first, then suppMatrix, which maps page units to view pixels.
        super.getImageViewMatrix();
        tempMatrix.set(baseMatrix);
        tempMatrix.postConcat(suppMatrix);
        for (MatrixChangeListener listener : matrixListeners) {
            listener.onMatrixChanged(tempMatrix);
        }
        return displayMatrix;
    }

    @Override
    public void setPageSize(float width, float height) {
        imageWidth = width;
        imageHeight = height;
        // Refits at once so the base matrix matches the new page.
        fitMatrix(width, height, baseMatrix);
    }

    @Override
    protected float getMaxZoom() {
        // Parent's zoom limit for this layer: 8x.
        return 8f;
    }


    /**
     * 推拉图片
     */
    @Override
    protected void panBy(float dx, float dy) {
        // Current translation and X scale come from the display matrix; the scaled size is the
        // bitmap size times that scale.
        float origX = getValue(displayMatrix, Matrix.MTRANS_X);
        float origY = getValue(displayMatrix, Matrix.MTRANS_Y);
        float scale = getValue(displayMatrix, Matrix.MSCALE_X);
        float scaledX = bitmapDisplayed.getWidth() * scale;
        float scaledY = bitmapDisplayed.getHeight() * scale;

        float resultX, resultY;
        // Clamps dx to [thisWidth - scaledX - origX, -origX]. Example: view 1000, scaled 1500,
        // origX -200 gives [-300, 200], so dx -500 becomes -300 (right edge meets the view's
        // right) and 400 becomes 200 (left edge at 0). An image that fits is not moved at all.
        if (thisWidth >= scaledX) {
            // The scaled image fits horizontally, no horizontal pan.
            resultX = 0;
        } else {
            // Keep the image edges from moving inside the view.
            if (dx < thisWidth - scaledX - origX) {
                dx = (thisWidth - scaledX - origX);
            }
            if (dx > -origX) {
                dx = -origX;
            }
            resultX = dx;
        }
        if (thisHeight >= scaledY) {
            resultY = 0;
        } else {
            if (dy < thisHeight - scaledY - origY) {
                dy = (thisHeight - scaledY - origY);
            }
            if (dy > -origY) {
                dy = -origY;
            }
            resultY = dy;
        }

        super.panBy(resultX, resultY);
    }


    @Override
    protected void onLayout(boolean changed,
                            int left, int top, int right, int bottom) {
        // fitMatrix reads getWidth and getHeight, so it runs on every layout, before the parent's
        // layout.
        fitMatrix(imageWidth, imageHeight, baseMatrix);
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setImageBitmap(Bitmap bm, boolean fitImage, int keepOffset) {
        fitMatrix(imageWidth, imageHeight, baseMatrix);
        super.setImageBitmap(bm, fitImage, keepOffset);
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        if (bitmapDisplayed.getBitmap() == null) {
            return false;
        }
        Log.d("BackgroundILayer", "scrollBy() called with: dx = [" + dx + "], dy = [" + dy + "]");

        // panBy clamps the delta so the image edges stay at or beyond the view edges.
        panBy(dx, dy);
        return true;
    }

    protected void fitMatrix(float width, float height, Matrix matrix) {
        float outerWidth = getWidth();
        float outerHeight = getHeight();

        // Fit the page into the view, not above the maximum zoom.
        matrix.reset();
        // Caps the fit scale at maxZoom times the bitmap's pixels per page unit. For example, a
        // 2000 px bitmap for a 1000-unit page doubles the cap.
        float scale = maxZoom;
        Bitmap bm = bitmapDisplayed.getBitmap();
        if (bm != null) {
            scale *= (bm.getWidth() / width);
        }
        // Uses the smaller of the width and height ratios, under the cap. A 600x800 page in a
        // 1080x1920 view gives min(1.8, 2.4) = 1.8.
        float minScale = Math.min(outerWidth / width, scale);
        minScale = Math.min(minScale, Math.min(outerHeight / height, scale));
        matrix.postScale(minScale, minScale);

        // Center the image
        float redundantXSpace = outerWidth - (minScale * width);
        float redundantYSpace = outerHeight - (minScale * height);

        // Splits the leftover space evenly. In the example, 1920 - 1440 = 480 leaves a shift of
        // (0, 240).
        matrix.postTranslate(redundantXSpace / 2, redundantYSpace / 2);
    }

    public void resetMatrix() {
        // Drops the user's zoom and pan; getImageViewMatrix then notifies the listeners of the
        // plain fitted matrix.
        suppMatrix.reset();
        setImageMatrix(getImageViewMatrix());
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        return false;
    }

    public void registerLayer(AnnotationLayer.MatrixChangeListener listener) {
        matrixListeners.add(listener);
    }

    public boolean isZoomed() {

        // Counts as zoomed only above 1.01, so a scale that rounds to about 1 reads as not zoomed.
        return getScale(suppMatrix) > 1.01;
    }
}
