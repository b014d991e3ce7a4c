/*
 * Draws a freehand highlight stroke. A press inside the bounds starts a styled SvgPath at that
 * point, each move inside the bounds adds a point and reports the dirty region, and a lift commits
 * pending changes.
 */
package tool;

import android.view.MotionEvent;

import app.annotation.element.SvgPath;

public class HighlightTool extends ObjectTool<SvgPath> {


    @Override
    public TouchResult handleTouch(MotionEvent event) {
        // The result flags are not cleared here, so a press or lift returns them as the last move
        // left them.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (containsEvent(event)) {
                    currentElement = new SvgPath();
                    applyStyle(currentElement);
                    currentElement.addPoint(event.getX(), event.getY());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (containsEvent(event) && currentElement != null) {
                    currentElement.addPoint(event.getX(), event.getY());
                    updateResult();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (currentElement != null)
                    drawCallback.commitPendingChanges();
                break;
        }
        return result;
    }

}
