/*
 * Draws an arrow line by dragging. A press inside the bounds creates a styled ArrowLine with its
 * start point. Moves inside the bounds set its end point and mark the dirty region. Lifting the
 * finger commits the pending changes.
 */
package tool;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.annotation.element.ArrowLine;

public class ArrowLineTool extends ObjectTool<ArrowLine> {

    @Override
    public TouchResult handleTouch(MotionEvent event) {

        result.consumed = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (containsEvent(event)) {
                currentElement = new ArrowLine();
                applyStyle(currentElement);
                currentElement.startPoint = new PointF(event.getX(), event.getY());
                result.consumed = true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (containsEvent(event)) {
                if (currentElement != null) {
                    currentElement.endPoint = new PointF(event.getX(), event.getY());
                    updateResult();
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            if (currentElement != null) {
                result.consumed = true;
                // A tap with no move inside the bounds leaves endPoint null, so the element is
                // dropped before the commit call.
                if (currentElement.endPoint == null) {
                    currentElement = null;
                }
                drawCallback.commitPendingChanges();
            }
            break;
        }
        return result;
    }
}
