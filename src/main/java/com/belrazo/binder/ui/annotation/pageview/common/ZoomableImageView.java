package com.belrazo.binder.ui.annotation.pageview.common;

import android.content.Context;
import android.util.AttributeSet;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted into the view (the base matrix) under a zoom and pan of its own
 * (suppMatrix); subclasses drive the zoom and pan.
 */
public class ZoomableImageView extends ImageView {
    protected final RotatedBitmap bitmapDisplayed = new RotatedBitmap(null);
    private final Matrix baseMatrix = new Matrix();
    protected final Matrix suppMatrix = new Matrix();
    protected final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];
    protected int thisWidth = -1, thisHeight = -1;
    protected float maxZoom;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        maxZoom = getMaxZoom();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a new size moves the picture: a layout at the same bounds (a layer's own children
        // changed) tells the matrix listeners nothing, or each would lay the page out again.
        if (!changed) {
            return;
        }
        thisWidth = right - left;
        thisHeight = bottom - top;
        fitBase();
        setImageMatrix(getImageViewMatrix());
    }

    /** Shows bm turned by rotation degrees; resetZoom drops the zoom and pan. */
    public void setImageBitmap(Bitmap bm, boolean resetZoom, int rotation) {
        super.setImageBitmap(bm);
        bitmapDisplayed.setBitmap(bm);
        bitmapDisplayed.setRotation(rotation);
        fitBase();
        if (resetZoom) suppMatrix.reset();
        setImageMatrix(getImageViewMatrix());
    }

    /** A picture given by its address is fitted as a bitmap given directly is. */
    @Override
    public void setImageURI(android.net.Uri uri) {
        super.setImageURI(uri);
        if (getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
            setImageBitmap(((android.graphics.drawable.BitmapDrawable) getDrawable()).getBitmap(), true, 0);
        }
    }

    private void fitBase() {
        baseMatrix.reset();
        if (bitmapDisplayed.getBitmap() == null || thisWidth <= 0) return;
        float w = bitmapDisplayed.getWidth(), h = bitmapDisplayed.getHeight();
        float scale = Math.min(thisWidth / w, thisHeight / h);
        baseMatrix.postConcat(bitmapDisplayed.getRotationMatrix());
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((thisWidth - w * scale) / 2, (thisHeight - h * scale) / 2);
    }

    protected Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    protected float getMaxZoom() {
        return 4f;
    }

    protected float getValue(Matrix matrix, int index) {
        matrix.getValues(values);
        return values[index];
    }

    protected float getScale(Matrix matrix) {
        return getValue(matrix, Matrix.MSCALE_X);
    }

    /** Zooms to scale (capped at maxZoom) about the given view point. */
    protected void zoomTo(float scale, float centerX, float centerY) {
        float delta = Math.min(scale, maxZoom) / getScale(suppMatrix);
        suppMatrix.postScale(delta, delta, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
    }

    protected void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }
}
