/*
 * Draws an ellipse by dragging out its bounding box. A press inside the bounds creates a styled
 * SvgEllipse and records the start corner. Every move or lift inside the bounds sets the opposite
 * corner and recomputes the centre and radii. A lift commits pending changes.
 */
package tool;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.annotation.element.SvgEllipse;

public class EllipseTool extends ObjectTool<SvgEllipse> {
    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();

    @Override
    public TouchResult handleTouch(MotionEvent event) {
        result.consumed = false;
        // Both flags start false on each event. updateResult sets them true once the shape
        // changes.
        result.intercepted = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (containsEvent(event)) {
                    setPointFromEvent(startPoint, event);
                    currentElement = new SvgEllipse();
                    applyStyle(currentElement);
                    result.consumed = true;
                } else {
                    result.consumed = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
            // Moves and lifts share the geometry update, so the lift position becomes the final
            // corner when it falls inside the bounds.
            case MotionEvent.ACTION_UP:
                if (containsEvent(event) && currentElement != null) {
                    setPointFromEvent(endPoint, event);

                    // Centre and radii come from the two corners. For example, start (10,20) and
                    // end (50,80) give centre (30,50), rx 20 and ry 30.
                    currentElement.setCx((startPoint.x + endPoint.x) / 2);
                    currentElement.setCy((startPoint.y + endPoint.y) / 2);
                    currentElement.setRx(Math.abs(startPoint.x - endPoint.x) / 2);
                    currentElement.setRy(Math.abs(startPoint.y - endPoint.y) / 2);

                    updateResult();

                }
                // The commit happens on any lift while an element exists, even outside the bounds,
                // where the last shape from a move is kept.
                if (event.getAction() == MotionEvent.ACTION_UP
                        && currentElement != null)
                    drawCallback.commitPendingChanges();
                break;
        }
        return result;
    }
}
