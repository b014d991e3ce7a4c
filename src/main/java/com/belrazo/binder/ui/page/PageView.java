/*
 * Base view for a displayed page. It inflates a layout chosen by the subclass and wires up scale,
 * rotation and gesture detectors. Touches take one of two paths: with the laser pointer tool, a
 * pointer image follows the finger and the point is reported through PageControl after syncMatrix;
 * otherwise events go to the scale, rotation and gesture detectors. Confirmed single taps are
 * posted to EventBus, and editing modes are set on the shared AnnotationState instance. Most other
 * public methods are empty hooks or default false and null results that subclasses override.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.annotation.AnnotationState;
import app.annotation.BubbleTagData;
import app.annotation.TextTagData;
import app.annotation.ToolType;

import org.greenrobot.eventbus.EventBus;

import app.meet3.ResultListener;

import com.belrazo.binder.ui.annotation.pageview.common.RotationDetector;
import com.belrazo.util.Log;

import app.signature.ui2.PageControl;

import app.annotation.element.SvgElement;

import app.meetings.model.MessageBusEvent;

import java.util.List;

import app.model.BinderItem;
import app.model.BinderFile;
import app.model.Page;

import app.sync.IconResources;
import app.ui.listener.ResultCallback;

public abstract class PageView extends FrameLayout
        implements ScaleGestureDetector.OnScaleGestureListener,
        RotationDetector.RotationListener {

    /**
     * Fed from dispatchGeneralGesture; its listener turns single taps, double taps and long
     * presses into this view's hooks.
     */
    protected GestureDetector gestureDetector;
    /**
     * scaleEnabled gates the scale detector, and panEnabled gates the RotationDetector, in
     * onTouchEvent.
     */
    protected boolean scaleEnabled = true;
    protected boolean panEnabled = true;
    /**
     * Cumulative product of every pinch scale factor. It starts at 1 and has no bounds.
     */
    protected float zoomScale = 1.0f;
    /**
     * Position of the last confirmed single tap in view pixels, truncated to int.
     */
    protected int lastTouchX;
    protected int lastTouchY;
    /**
     * Null until setAnnotationTool or resetTool runs; in this class only LaserPointer changes how
     * touches are handled.
     */
    protected ToolType annotationTool;
    /**
     * Its id is reported to pageControl on pointer moves and in resetTool. This class reads it but
     * never assigns it.
     */
    protected Page currentElement;
    protected PageControl pageControl;

    private ScaleGestureDetector scaleDetector;
    private RotationDetector touchHelper;

    /**
     * Created by the first showPointer call and reused afterwards; it is hidden rather than
     * removed.
     */
    private ImageView pointerView;
    private FrameLayout.LayoutParams pointerParams;

    /**
     * Half the pointer size, used to centre the pointer image on the given point.
     */
    private float offsetX;
    private float offsetY;

    public PageView(Context context) {
        super(context);
        initView();
    }

    /**
     * Runs from the constructor, so getLayoutRes is called before any subclass field initializers
     * run. A return of zero skips inflation. Long-clicking is enabled because the gesture listener
     * forwards long presses only when isLongClickable is true.
     */
    private void initView() {
        super.setLongClickable(true);
        if (getLayoutRes() != 0) {
            LayoutInflater.from(getContext()).inflate(getLayoutRes(), this, true);
        }
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        touchHelper = new RotationDetector(this);
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    private void onTapEvent(MotionEvent motionEvent) {
        lastTouchX = (int) motionEvent.getX();
        lastTouchY = (int) motionEvent.getY();

        // Event code 501 carries this view and the tap's MotionEvent to EventBus subscribers.
        MessageBusEvent event = MessageBusEvent.obtainWithObject(this, 501, motionEvent);
        EventBus.getDefault().post(event);
    }

    private void showPointer(float x, float y) {

        // 15 dp converted to pixels. At density 2 the pointer is 30 px square with offsets of 15,
        // so a touch at (100, 200) puts its left margin at 85 and its top margin at 185.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics());
        if (pointerView == null) {
            pointerView = new ImageView(getContext());
            pointerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            pointerView.setImageResource(IconResources.pointer);

            pointerParams = new FrameLayout.LayoutParams(size, size);
            offsetX = size / 2;
            offsetY = offsetX;
            pointerParams.leftMargin = (int) (x - offsetX);
            pointerParams.topMargin = (int) (x - offsetY);
            addView(pointerView, pointerParams);
        }
        // The margins are rewritten on every call and the params applied again, so each new
        // position triggers a layout.
        pointerView.setVisibility(View.VISIBLE);
        ((FrameLayout.LayoutParams) pointerView.getLayoutParams()).leftMargin =
                (int) (x - offsetX);
        ((FrameLayout.LayoutParams) pointerView.getLayoutParams()).topMargin = (int) (y - offsetY);
        pointerView.setLayoutParams(pointerView.getLayoutParams());

        // Moves the pointer to the end of the child list so it is drawn above the page content.
        pointerView.bringToFront();

        pointerView.invalidate();
    }

    private void notifyPointerElement(final String elementId, float x, float y) {

        final float[] fitPoint = new float[2];
        fitPoint[0] = x;
        fitPoint[1] = y;

        // Lets a subclass convert the point in place before it is reported. The base syncMatrix
        // leaves it unchanged, and the result is truncated to int.
        syncMatrix(fitPoint, false);

        if (pageControl != null) {
            pageControl.onPointerElement(elementId, (int) fitPoint[0], (int) fitPoint[1]);
        }
    }

    private void notifyElementRemoved(final String elementId) {
        if (pageControl != null) {
            pageControl.onElementRemoved(elementId);
        }
    }

    public void hidePointer() {
        if (pointerView != null) {
            pointerView.setVisibility(View.GONE);
            pointerView.invalidate();
        }
    }

    public void showPointerAt(float x, float y) {
        final float[] fitPoint = new float[2];
        fitPoint[0] = x;
        fitPoint[1] = y;

        // Same in-place conversion as in notifyPointerElement but with the flag set to true; the
        // converted point is where the pointer is drawn.
        syncMatrix(fitPoint, true);

        showPointer(fitPoint[0], fitPoint[1]);
    }

    /**
     * Checked sets AnnotationState mode 4 and unchecked sets mode 2. The mode lives on the shared
     * AnnotationState instance, not on this view.
     */
    public void setPointerMode(boolean checked) {
        if (checked) {
            AnnotationState.getInstance().setMode(4);
        } else {
            AnnotationState.getInstance().setMode(2);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so that requestLayout runs after the current size change and layout pass have
        // finished, not during them.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Factors accumulate, so 1.2 followed by 1.1 takes zoomScale from 1.0 to 1.32. Returning
        // true tells the detector the factor was consumed, so the next factor is measured from
        // this event.
        zoomScale *= detector.getScaleFactor();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In laser mode only down and move are handled. Up and cancel leave the pointer where it
        // is, and no scaling or gesture detection takes place.
        if (annotationTool == ToolType.LaserPointer) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    showPointer(event.getX(), event.getY());
                    if (currentElement != null) {
                        notifyPointerElement(currentElement.getId(), event.getX(), event.getY());
                    }
                    break;
                default:
                    break;
            }
        } else {
            if (scaleEnabled) {
                scaleDetector.onTouchEvent(event);
            }

            if (panEnabled) {
                touchHelper.onTouchEvent(event);
            }

            dispatchGeneralGesture(event);
        }
        // Every event is consumed, so this view keeps receiving the rest of each gesture.
        return true;
    }

    public void setAnnotationTool(ToolType tool) {
        this.annotationTool = tool;
        if (tool != ToolType.LaserPointer) {
            hidePointer();
        } else {
            // Centre is in this view's own coordinates, matching the pointer margins.
            showPointer(getWidth() / 2, getHeight() / 2);
        }
    }

    /**
     * Hook that transforms the two-element point array in place. The base version does nothing, so
     * coordinates pass through unchanged.
     */
    protected void syncMatrix(float[] fitData, boolean cacl) {

    }

    protected void dispatchGeneralGesture(MotionEvent event) {
        // Gesture detection is skipped while a pinch is in progress, so the fingers of a scale are
        // not read as taps or scrolls.
        if (!scaleDetector.isInProgress()) {
            Log.d("brad", "detectGeneralGesture: " + event);
            gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Sets the tool to None, tells pageControl the current element was removed when one exists,
     * and hides the pointer.
     */
    public void resetTool(boolean singleFinger) {

        annotationTool = ToolType.None;

        if (currentElement != null) {
            notifyElementRemoved(currentElement.getId());
        }

        hidePointer();
    }

    public void reset() {
        // should be implemented by subclass
    }

    public void setPanMode() {
        AnnotationState.getInstance().setMode(0);
    }

    public void finishDrawing() {
        AnnotationState.getInstance().setMode(0);
    }

    public void onActivated() {
        // should be implemented by subclass
    }

    public void setCurrentElement(String elementId) {
        // should be implemented by subclass
    }

    public void onVideoStatusUpdate(Page page, int
            op_code, long time) {
        // should be implemented by subclass
    }

    public void refresh() {
        // should be implemented by subclass
    }

    public void resetAnnotations() {
        // should be implemented by subclass
    }

    public void clearAll() {
        // should be implemented by subclass
    }

    /**
     * Returns false by default; a subclass must override it to report that it can draw.
     */
    public boolean canDraw() {
        return false;
    }

    public void clearTemporaryState() {
        // should be implemented by subclass
    }

    public void deselectAll() {
        // should be implemented by subclass
    }

    public void deselectElement(String elementId) {
        // should be implemented by subclass
    }

    public void cancelAction() {
        // should be implemented by subclass
    }

    public void setColor(int color) {
        // should be implemented by subclass
    }

    public void setBinder(BinderFile binderFile) {
        // should be implemented by subclass
    }

    public void exportAnnotations(ResultListener<Void> resultListener) {
    }

    public void stopPresenter() {

    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    public void setPositionCommentEnable(boolean enabled) {
        // should be implemented by subclass
    }

    public void setPrimary(boolean primary) {
        // should be implemented by subclass
    }

    public void setStrokeWidth(float strokeWidth) {
        // should be implemented by subclass
    }

    public void setTextTagData(TextTagData data) {
        // should be implemented by subclass
    }

    public void saveAnnotations() {
        // should be implemented by subclass
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        // should be implemented by subclass
    }

    public void setValidatingPassword(BinderItem meetFile) {
        // should be implemented by subclass
    }

    public void exitSignMode() {
        // should be implemented by subclass
    }

    public void clearSelection() {
        // should be implemented by subclass
    }

    public void handleElementAction() {
        // should be implemented by subclass
    }

    public boolean isBackgroundReady() {
        return false;
    }

    public void deleteCurrentElement() {
        // should be implemented by subclass
    }

    public void commitCurrentElement() {
        // should be implemented by subclass
    }

    public void activateDrawLayer() {
        // should be implemented by subclass
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // should be implemented by subclass
    }

    public void onPause() {
        // should be implemented by subclass
    }

    public void setSelectMode() {
        // should be implemented by subclass
    }

    public void setDrawMode() {
        // should be implemented by subclass
    }

    public void setEraseMode() {
        // should be implemented by subclass
    }

    public void onPointerEvent(int action, float rawX, float rawY, float deltaX, float deltaY) {
        // should be implemented by subclass
    }

    public void refreshPointer() {
        // should be implemented by subclass
    }

    public void clearSelectionAll() {
        // should be implemented by subclass
    }

    public void resetView() {
        // should be implemented by subclass
    }

    public void undo() {
        // should be implemented by subclass
    }

    public void redo() {
        // should be implemented by subclass
    }

    public void saveElements(ResultCallback<Void> callback) {
        // should be implemented by subclass
    }

    public void loadElements() {
        // should be implemented by subclass
    }

    public void refreshVisibility() {
        // should be implemented by subclass
    }

    public boolean canUndo() {
        return false;
    }

    public boolean canRedo() {
        return false;
    }

    public void notifyFileUpdated(BinderItem file) {
        // should be implemented by subclass
    }

    /**
     * Layout inflated into this view during construction, or 0 for none. It is read before
     * subclass fields are initialized, so it must not depend on them.
     */
    protected abstract int getLayoutRes();

    public void setBubbleTagData(BubbleTagData commentTagData) {
        // should be implemented by subclass
    }

    public void restoreState(Bundle state) {
        // should be implemented by subclass
    }

    public void releaseResources() {
        // should be implemented by subclass
    }

    /**
     * Returning true lets the detector go on to deliver onScale calls for this gesture.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    protected void onDoubleTapEvent() {
        // should be implemented by subclass
    }

    protected void onLongPressEvent(MotionEvent motionEvent) {
        // should be implemented by subclass
    }

    @Override
    public void onRotate(RotationDetector rotationDetector) {
    }

    public ToolType getAnnotationTool() {
        return annotationTool;
    }

    public boolean isEditable() {
        return false;
    }

    public String getCurrentElementId() {
        return null;
    }

    public List<SvgElement> getGroupElements() {
        return null;
    }

    public boolean isSelectionActive() {
        return false;
    }

    public void clearPointer() {
        hidePointer();
    }

    public void updateText(String text) {

    }

    public void setElementBounds(int type, float left, float top, float right, float bottom) {

    }

    /**
     * Sets mode 1, while setPanMode and finishDrawing both set mode 0.
     */
    public void enterPanMode() {
        AnnotationState.getInstance().setMode(1);
    }

    /**
     * Turns detector callbacks into the outer view's tap, double-tap and long-press hooks; scrolls
     * are consumed and nothing else happens.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            PageView.this.onDoubleTapEvent();
            return true;
        }

        /**
         * Fires only after the double-tap timeout passes without a second tap, so a double tap
         * never also produces a tap event.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            PageView.this.onTapEvent(e);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Respects setLongClickable, which initView turns on; a subclass that turns it off
            // stops onLongPressEvent from being called.
            if (isLongClickable()) {
                PageView.this.onLongPressEvent(e);
            }
        }
    }
}
