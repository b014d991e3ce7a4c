/*
 * Erases by touch. Each press, move or lift inside the page bounds asks the select callback to
 * erase the element at that point, so a drag erases along its path. The event is always reported
 * as consumed, and as intercepted only when it fell inside the bounds.
 */
package tool;

import android.graphics.Canvas;
import android.view.MotionEvent;

import app.annotation.element.SvgElement;

public class EraserTool extends BaseAnnotationTool<SvgElement> {

    @Override
    public TouchResult handleTouch(MotionEvent event) {
        result.intercepted = false;
        result.consumed = true;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            if (containsEvent(event)) {
                selectCallback.eraseElementByXY(event.getX(), event.getY());
                result.intercepted = true;
            }
        }
        return result;
    }

    @Override
    public void draw(Canvas c) {
        // do nothing
    }
}
