/*
 * Draws a rectangle with rounded corners by dragging. A press inside the bounds creates a styled
 * SvgRect and records the start corner. Moves and the lift inside the bounds set the opposite
 * corner, rebuild the rectangle with updateRect and report the dirty region. A lift commits
 * pending changes.
 */
package tool;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.annotation.element.SvgRect;

public class RectTool extends BaseAnnotationTool<SvgRect> {
    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();

    /**
     * Normalises the two corners into a top-left corner and a positive size. For example, start
     * (50,80) and end (10,20) give x 10, y 20, width 40 and height 60.
     */
    private void updateRect() {
        currentElement.setX(Math.min(startPoint.x, endPoint.x));
        currentElement.setY(Math.min(startPoint.y, endPoint.y));
        currentElement.setWidth(Math.abs(startPoint.x - endPoint.x));
        currentElement.setHeight(Math.abs(startPoint.y - endPoint.y));
    }

    @Override
    public TouchResult handleTouch(MotionEvent event) {
        result.intercepted = false;
        result.consumed = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (containsEvent(event)) {
                    currentElement = new SvgRect();
                    applyStyle(currentElement);
                    // Every new rectangle gets a corner radius of 4 on both axes.
                    currentElement.setRx(4);
                    currentElement.setRy(4);
                    startPoint.x = event.getX();
                    startPoint.y = event.getY();
                } else {
                    result.consumed = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (currentElement != null && containsEvent(event)) {
                    endPoint.x = event.getX();
                    endPoint.y = event.getY();
                    updateRect();
                    updateResult();
                } else {
                    result.consumed = false;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (containsEvent(event) && currentElement != null) {
                    endPoint.x = event.getX();
                    endPoint.y = event.getY();
                    updateRect();
                    updateResult();
                }
                // The commit happens on any lift while a rectangle exists, even outside the
                // bounds, where the last size from a move is kept.
                if (currentElement != null)
                    drawCallback.commitPendingChanges();
                break;
        }
        return this.result;
    }


}
