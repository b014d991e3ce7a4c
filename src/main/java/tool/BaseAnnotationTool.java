/*
 * Holds the state and default behaviour shared by the annotation tools: the style applied to new
 * elements, the element being edited, page bounds, callbacks and a single reusable TouchResult.
 * Subclasses build elements in handleTouch, use containsEvent to limit work to the page bounds,
 * call applyStyle on each new element and call updateResult to report a consumed event and its
 * dirty region. By default the gesture methods decline, draw updates and paints the current
 * element, and setCurrentElement commits the previous element before taking a new one.
 */
package tool;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.annotation.TextTagData;
import app.annotation.element.AudioBubbleElement;
import app.annotation.element.SvgElement;
import app.annotation.element.TextAreaElement;
import callback.DrawCallback;
import callback.MovableCallback;
import callback.SelectCallback;
import app.signature.ui2.PageControl;
import listener.AnnotationListener;

public abstract class BaseAnnotationTool<T extends SvgElement> implements AnnotationTool {
    /**
     * ARGB colour, opaque blue by default. fillColor stays null until it is set.
     */
    protected Integer strokeColor = 0xFF0000FF; //Default color: BLUE
    protected Integer fillColor = null;
    /**
     * Defaults to 0 until setFontSize is called. applyStyle uses it as a font size or as a fixed
     * width, depending on the element type.
     */
    protected float fontSize;

    protected float strokeWidth = 3; //Default width: 3
    /**
     * The element being drawn or edited. It is null when there is none.
     */
    protected T currentElement;

    /**
     * One instance is returned for every event, so any field a handler does not overwrite keeps
     * its value from earlier events.
     */
    protected TouchResult result = new TouchResult();

    /**
     * Null until setBounds is called. containsPoint and containsEvent dereference it, so bounds
     * must be set before touches arrive.
     */
    protected RectF bounds;
    protected int pageIndex = -1;
    protected MovableCallback movableCallback;
    protected AnnotationListener pageSet;
    protected SelectCallback selectCallback;
    protected PageControl pageControl;
    protected DrawCallback drawCallback;
    protected TextTagData textTagData;
    /**
     * Read only by updateResult, which merges its invalid rect into the dirty region when it is
     * not null.
     */
    protected SvgElement parentElement;
    protected boolean enabled = true;

    public BaseAnnotationTool() {
    }

    @Override
    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    @Override
    public void reset() {
        // Unlike clear, reset also sets enabled back to true.
        currentElement = null;
        enabled = true;
    }

    @Override
    public boolean onPress(float x, float y) {
        // do nothing
        return false;
    }

    @Override
    public void clear() {
        currentElement = null;
    }

    @Override
    public boolean scrollBy(float x, float y) {
        return false;
    }

    @Override
    public boolean rotateBy(int rotation) {
        return false;
    }

    /**
     * Call this to draw when needed.
     *
     * @param c the canvas to draw to.
     */
    @Override
    public void draw(Canvas c) {
        if (currentElement != null) {
            // The path is rebuilt before each paint so that edits made since the last frame show.
            currentElement.updatePath();
            currentElement.drawContent(c);
        }
    }

    @Override
    public boolean scale(float scaleFactor, float focusX, float focusY, float actualGestureMoveDistance) {
        return false;
    }

    @Override
    public void onTransform(float totalScale, float accScaleApplied, float totalRotation, float accRotationApplied, int angleInDegrees, float actualGestureMoveDistance) {

    }

    /**
     * @return the current element
     */
    public SvgElement getCurrentSvgElement() {
        return currentElement;
    }

    protected boolean containsPoint(float x, float y) {
        return bounds.contains(x, y);
    }

    protected boolean containsEvent(MotionEvent event) {
        return bounds.contains(event.getX(), event.getY());
    }

    /**
     * Both flags are set on every call. dirtyRect is replaced only when an element exists, so
     * otherwise it keeps the last value.
     */
    protected void updateResult() {
        result.intercepted = true;
        result.consumed = true;
        if (currentElement != null) {
            result.dirtyRect = currentElement.getInvalidRect();
            if (parentElement != null){
                // Widens the dirty region to cover the parent as well, because union modifies the
                // rect that getInvalidRect returned.
                result.dirtyRect.union(parentElement.getInvalidRect());
            }
        }
    }

    protected void applyStyle(SvgElement element) {
        element.setStrokeColor(strokeColor);
        element.setStrokeWidth(strokeWidth);
        element.setFillColor(fillColor);
        // Text areas take fontSize as their font size, while audio bubbles take the same value as
        // their fixed width.
        if (element instanceof TextAreaElement)
            ((TextAreaElement) element).setFontSize(fontSize);
        if (element instanceof AudioBubbleElement)
            ((AudioBubbleElement) element).setFixedWidth(fontSize);
    }

    protected void setPointFromEvent(PointF point, MotionEvent event) {
        point.x = event.getX();
        point.y = event.getY();
    }

    @Override
    public boolean isRotatable() {
        return false;
    }

    @Override
    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawCallback = drawCallback;
    }

    @Override
    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
    }

    @Override
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public void setMovableCallback(MovableCallback movableCallback) {
        this.movableCallback = movableCallback;
    }

    @Override
    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    @Override
    public void setPageSet(AnnotationListener pageSet) {
        this.pageSet = pageSet;
    }

    @Override
    public void setSelectCallback(SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    @Override
    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public boolean onTouchEnabled(MotionEvent event) {
        return true;
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        this.textTagData = textTagData;
    }

    @Override
    public boolean isScalable() {
        return false;
    }

    @Override
    public void setCurrentElement(SvgElement element) {
        // Rebuilds the incoming element's path first. The previous element's pending changes are
        // then committed, if a draw callback exists, before the field is replaced.
        element.updatePath();
        if (currentElement != null) {
            if (drawCallback != null) {
                drawCallback.commitPendingChanges();
            }
        }
        // The cast is unchecked at run time, so callers must pass an element of this tool's type
        // T.
        currentElement = (T) element;
    }

    @Override
    public boolean hasElement() {
        // Reports false by default. Tools that keep an element between gestures override this.
        return false;
    }


}
