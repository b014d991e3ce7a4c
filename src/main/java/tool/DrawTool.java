/*
 * Places and moves a single text area by touch, writing the outcome into the shared result. A tap
 * on empty page space selects an element or creates a new text element and hands it to the edit
 * callback. A later press inside that element's bounds enters creating mode, in which moves shift
 * the element by small step-by-step deltas. creating carries over between events and decides both
 * how moves are handled and whether draw paints the element's content.
 */
package tool;

import app.annotation.element.TextAreaElement;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

public class DrawTool extends BaseAnnotationTool<TextAreaElement> {

    /**
     * Set when a press lands inside the current element's bounds or a tap reaches an existing
     * element; cleared by reset and by presses that miss.
     */
    private boolean creating = false;
    private PointF startPoint = new PointF();


    @Override
    public void reset() {
        super.reset();
        creating = false;
    }

    @Override
    public boolean isScalable() {
        return true;
    }


    @Override
    public TouchResult handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (containsEvent(event)) {
                    // Recorded before the bounds test so the first move measures from this press.
                    setPointFromEvent(startPoint, event);
                    if (currentElement != null) {
                        RectF rf = currentElement.getBounds();
                        if (rf.contains(event.getX(), event.getY())) {
                            creating = true;
                            result.needsRedraw = true;
                            updateResult();
                        } else {
                            // A press outside the current element's bounds commits pending changes
                            // and leaves creating mode.
                            drawCallback.commitPendingChanges();
                            creating = false;
                        }
                    } else {
                        result.needsRedraw = false;
                    }

                } else {
                    creating = false;
                    result.needsRedraw = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (containsEvent(event) && creating) {
                    if (currentElement != null) {
                        // Moves by the delta since the last event: with start (100,50) and a move
                        // at (110,55), the element shifts by (10,5).
                        currentElement.moveWithinClip(event.getX() - startPoint.x, event.getY() - startPoint.y);
                        result.needsRedraw = false;
                        updateResult();
                        // Resetting the start point keeps each delta step-by-step; without it the
                        // element would travel the whole distance from the press again on every
                        // move.
                        setPointFromEvent(startPoint, event);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only taps outside creating mode select or create; a release that ends a move
                // leaves the element in place.
                if (containsEvent(event) && !creating) {
                    selectCallback.selectAt(event.getX(), event.getY());
                    if (currentElement == null) {
                        // No element was found at the tap, so a new text area, styled from the
                        // tool and any text tag data, is placed at the tap point and passed on for
                        // editing.
                        currentElement = new TextAreaElement();
                        applyStyle(currentElement);
                        if (textTagData != null) {
                            currentElement.applyStyle(textTagData);
                        }
                        currentElement.setX(event.getX());
                        currentElement.setY(event.getY());
                        result.needsRedraw = false;
                        movableCallback.editTextElement(currentElement);
                    } else {
                        creating = true;
                        updateResult();
                    }
                }
                // Any release in creating mode requests a redraw, including one outside the page.
                if (creating) {
                    result.needsRedraw = true;
                }
                break;
        }
        return result;
    }

    @Override
    public void draw(Canvas c) {
        if (currentElement != null) {
            // Content is painted only in creating mode, and the background is painted whenever an
            // element exists.
            if (creating) {
                currentElement.drawContent(c);
            }
            currentElement.drawBackground(c);
        }
    }
}
