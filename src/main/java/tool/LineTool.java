/*
 * Draws a straight line by dragging. A press inside the bounds creates a styled SvgLine and sets
 * its first end. Moves inside the bounds set the second end and report the dirty region. A lift
 * sets the final end when it is inside the bounds and commits pending changes.
 */
package tool;

import android.view.MotionEvent;

import app.annotation.element.SvgLine;

public class LineTool extends ObjectTool<SvgLine> {

    @Override
    public TouchResult handleTouch(MotionEvent event) {
        // Each event is reported as consumed unless a branch below clears the flag. Intercepted
        // stays false until updateResult sets it.
        result.consumed = true;
        result.intercepted = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (containsEvent(event)) {
                    currentElement = new SvgLine();
                    applyStyle(currentElement);
                    currentElement.setX1(event.getX());
                    currentElement.setY1(event.getY());
                    result.intercepted = false;
                } else {
                    result.consumed = false;
                    result.intercepted = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentElement != null && containsEvent(event)) {
                    currentElement.setX2(event.getX());
                    currentElement.setY2(event.getY());
                    updateResult();
                } else {
                    // A move outside the bounds, or with no line started, is left for others to
                    // handle.
                    result.consumed = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentElement != null) {
                    if (containsEvent(event)) {
                        currentElement.setX2(event.getX());
                        currentElement.setY2(event.getY());
                        updateResult();
                    }
                    // The commit is skipped when no draw callback has been set.
                    if (drawCallback != null) {
                        drawCallback.commitPendingChanges();
                    }
                } else {
                    result.consumed = false;
                }
                break;
        }
        return result;
    }
}
