/*
 * Defines the contract for touch-driven annotation tools that create or edit SVG elements on one
 * page. The host sends raw touches to handleTouch, routes gestures to scrollBy, rotateBy, scale
 * and onTransform, and paints the element in progress with draw. Setters supply the page bounds,
 * page index and callbacks. getCurrentSvgElement, setCurrentElement and hasElement expose the
 * element being edited, and reset and clear drop it. Stroke, fill and font settings come from
 * AnnotationStyleSetter.
 */
package tool;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.pageview.common.AnnotationStyleSetter;

import app.annotation.TextTagData;
import app.annotation.element.SvgElement;
import callback.DrawCallback;
import callback.MovableCallback;
import callback.SelectCallback;
import app.signature.ui2.PageControl;
import listener.AnnotationListener;

public interface AnnotationTool extends AnnotationStyleSetter {

    /**
     * The implementations in this package return their own result field, updated in place, rather
     * than a new object on each call.
     */
    TouchResult handleTouch(MotionEvent event);

    boolean onPress(float x, float y);

    boolean scrollBy(float dx, float dy);


    boolean rotateBy(int rotation);

    void draw(Canvas c);

    boolean scale(float scaleFactor, float focusX, float focusY, float actualGestureMoveDistance);

    void onTransform(float totalScale, float accScaleApplied, float totalRotation, float accRotationApplied, int angleInDegrees, float actualGestureMoveDistance);
    /**
     * @return the current element
     */
    SvgElement getCurrentSvgElement();

    void setDrawCallback(DrawCallback drawCallback);


    void setMovableCallback(MovableCallback movableCallback);

    void setPageControl(PageControl pageControl);

    void setPageIndex(int pageIndex);

    void setPageSet(AnnotationListener pageSet);

    void setBounds(RectF boundingRect);

    void setSelectCallback(SelectCallback selectCallback);

    public boolean onTouchEnabled(MotionEvent event);

    void setTextTagData(TextTagData data);

    boolean isScalable();

    void setCurrentElement(SvgElement cur);

    boolean hasElement();

    public void reset();

    boolean isRotatable();

    void clear();
}
