/*
 * startSelection arms the overlay. After that, each touch is clamped into bounds: touch-down
 * anchors one corner, and move and release set the opposite corner. A release with both width and
 * height reports a copy of the rectangle; otherwise the selection is cancelled. onDraw sorts the
 * corners, dims everything outside the selection, and frames the inside.
 */
package com.belrazo.binder.ui.webclip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Dims its area and lets the user drag out a rectangle inside the bounds. The rectangle is
 * reported as dragged, from the touch-down corner to the release corner, so its left may lie
 * right of its right and its top below its bottom.
 */
public class SelectionOverlay extends View {

    /**
     * onRectSelected receives a new Rect, so the listener may keep it.
     */
    public interface OnRectSelectedListener {
        void onRectSelected(Rect selection);

        /**
         * Called after a release with no width or no height, after a system cancel, and when a new
         * touch-down replaces a reported selection.
         */
        void onSelectionCancelled();
    }

    /**
     * The diameter of the round handles drawn on the selection's corners, in pixels.
     */
    public final int handleSize;

    private final Paint dimPaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint();
    private final Rect bounds = new Rect();
    private final Rect selection = new Rect();
    private OnRectSelectedListener listener;
    /**
     * Only startSelection sets this, and nothing in this class clears it, so once armed the
     * overlay takes every touch.
     */
    private boolean selecting;
    /**
     * True only after a release has reported a rectangle.
     */
    private boolean hasSelection;

    public SelectionOverlay(Context context) {
        super(context);
        dimPaint.setColor(Color.argb(96, 0, 0, 0));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        handlePaint.setColor(Color.WHITE);
        // Sixteen density-independent pixels; at density 2 this is 32 px.
        handleSize = (int) (16 * getResources().getDisplayMetrics().density);
    }

    public void setOnRectSelectedListener(OnRectSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The area a selection may cover, in this view's coordinates.
     */
    public void setBounds(Rect bounds) {
        this.bounds.set(bounds);
    }

    /**
     * Clears any earlier selection and waits for the user to drag a new one.
     */
    public void startSelection() {
        selecting = true;
        hasSelection = false;
        selection.setEmpty();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!selecting) {
            // Before startSelection, returning false lets touches reach the views underneath.
            return false;
        }
        int x = clamp((int) event.getX(), bounds.left, bounds.right);
        int y = clamp((int) event.getY(), bounds.top, bounds.bottom);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new drag replaces the reported selection, so the listener is told it is gone.
                if (hasSelection && listener != null) {
                    listener.onSelectionCancelled();
                }
                hasSelection = false;
                // Starts as a zero-size rectangle at the clamped touch point.
                selection.set(x, y, x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                selection.right = x;
                selection.bottom = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                selection.right = x;
                selection.bottom = y;
                invalidate();
                // A tap or a straight line is cancelled. For example, down at (10,10) and up at
                // (10,50) has no width.
                if (selection.left != selection.right && selection.top != selection.bottom) {
                    hasSelection = true;
                    if (listener != null) {
                        // The reported rect keeps the drag direction: dragging from (300,200) to
                        // (100,50) gives left 300 and right 100.
                        listener.onRectSelected(new Rect(selection));
                    }
                } else if (listener != null) {
                    listener.onSelectionCancelled();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                selection.setEmpty();
                invalidate();
                if (listener != null) {
                    listener.onSelectionCancelled();
                }
                return true;
            default:
                // Other actions are consumed so the gesture stays with this view.
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = Math.min(selection.left, selection.right);
        int right = Math.max(selection.left, selection.right);
        int top = Math.min(selection.top, selection.bottom);
        int bottom = Math.max(selection.top, selection.bottom);
        int width = getWidth();
        int height = getHeight();
        // Everything but the selection is dimmed.
        canvas.drawRect(0, 0, width, top, dimPaint);
        // The four bands are above, below, and left and right of the selection between top and
        // bottom. With an empty selection, top and bottom are 0, so this band alone dims the whole
        // view.
        canvas.drawRect(0, bottom, width, height, dimPaint);
        canvas.drawRect(0, top, left, bottom, dimPaint);
        canvas.drawRect(right, top, width, bottom, dimPaint);
        // Frame and handles appear only when the selection has positive width and height.
        if (right > left && bottom > top) {
            canvas.drawRect(left, top, right, bottom, framePaint);
            // Each handle is centered on its corner, so half of it lies outside the frame.
            float radius = handleSize / 2f;
            canvas.drawCircle(left, top, radius, handlePaint);
            canvas.drawCircle(right, top, radius, handlePaint);
            canvas.drawCircle(left, bottom, radius, handlePaint);
            canvas.drawCircle(right, bottom, radius, handlePaint);
        }
    }

    private static int clamp(int value, int min, int max) {
        // Empty bounds, for example before setBounds is called, leave the value unclamped.
        if (max <= min) {
            return value;
        }
        return Math.max(min, Math.min(max, value));
    }
}
