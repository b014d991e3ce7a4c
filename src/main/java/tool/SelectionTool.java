/*
 * Lets the user pick annotation elements by tapping one or dragging a rubber-band rectangle, then
 * move or resize the pick and record the change for undo. The inherited enabled flag picks the
 * mode. While it is true, events go to handleDragTouch, which draws the rectangle and selects;
 * after a successful pick it turns false and events go to handleSelectTouch, which moves the
 * single currentElement or every item in selectedItems. A press that hits nothing clears the pick,
 * switches back and replays that press into the rectangle handler. Clones taken on the press feed
 * a ChangeCommand on release.
 */
package tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.annotation.element.SvgElement;

import history.ChangeCommand;
import history.HistoryManager;

import java.util.ArrayList;
import java.util.List;

public class SelectionTool extends ObjectTool<SvgElement> {
    /**
     * A lastX of -1 marks that no move is in progress for the single element; lastY only matters
     * while lastX is set.
     */
    private float lastX = -1;
    private float lastY;
    private boolean movingSelection = false;
    /**
     * Filled from outside through setSelectedItems, which replaces the list reference.
     */
    private List<SvgElement> selectedItems = new ArrayList<>();
    /**
     * Clones of selectedItems taken at the press, used as the before states in commitChange.
     */
    private List<SvgElement> initialStates = new ArrayList<>();
    private RectF dragRect = new RectF();
    /**
     * Union of the selected items' bounds, set to null whenever the pick is cleared.
     */
    private RectF selectionBounds;
    private Paint dragPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showDragRect = false;
    private float touchX;
    private float touchY;

    /**
     * One translucent blue paint with alpha 64 fills both the rubber-band rectangle and the
     * selection bounds.
     */
    public SelectionTool() {
        dragPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        dragPaint.setStrokeWidth(5f);
        dragPaint.setColor(Color.BLUE);
        dragPaint.setAlpha(64);
    }

    /**
     * Starts from the first item's bounds and unions in the rest; with an empty list,
     * selectionBounds keeps its previous value.
     */
    private void updateSelectionBounds() {
        if (selectedItems != null && selectedItems.size() > 0) {
            boolean first = true;
            for (SvgElement item : selectedItems) {
                if (first) {
                    selectionBounds = item.getBounds();
                    first = false;
                } else {
                    selectionBounds.union(item.getBounds());
                }
            }
        }
    }

    /**
     * The single element is cloned into parentElement and each selected item into initialStates,
     * giving commitChange its before states.
     */
    private void saveInitialStates() {
        if (currentElement != null) {
            parentElement = currentElement.cloneElement();
        }
        if (selectedItems != null && selectedItems.size() > 0) {
            initialStates.clear();
            for (SvgElement item : selectedItems) {
                initialStates.add(item.cloneElement());
            }
        }
    }

    private void commitChange() {
        // Nothing is recorded while the history manager ignores changes; for a single element the
        // before state comes from parentElement, so saveInitialStates must have run on the press.
        if (!HistoryManager.getInstance().ignoreChanges) {
            if (currentElement != null) {
                HistoryManager.getInstance().record(new ChangeCommand(pageSet, 2,
                        parentElement.cloneElement(), currentElement.cloneElement()));
            } else if (selectedItems != null && selectedItems.size() > 0) {
                // Both lists are cloned again so the recorded command shares no objects with the
                // live elements or initialStates.
                List<SvgElement> oldStates = new ArrayList<>(initialStates.size());
                for (SvgElement item : initialStates) {
                    oldStates.add(item.cloneElement());
                }
                List<SvgElement> newStates = new ArrayList<>(selectedItems.size());
                for (SvgElement item : selectedItems) {
                    newStates.add(item.cloneElement());
                }
                HistoryManager.getInstance().record(new ChangeCommand(pageSet, 2, oldStates, newStates));
            }
        }
    }

    /**
     * Handles selection by tapping
     */
    private void handleSelectTouch(MotionEvent event) {
        result.intercepted = false; // never intercept
        result.consumed = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (currentElement != null) {
                    PointF p = new PointF(event.getX(), event.getY());
                    // A handle hit starts a resize, and a body hit starts a move from the press
                    // point.
                    if (currentElement.selectHandleAt(p)) {
                        movingSelection = true;
                        result.consumed = true;
                        saveInitialStates();
                    } else if (currentElement.containsPoint(event.getX(), event.getY())) {
                        lastX = event.getX();
                        lastY = event.getY();
                        saveInitialStates();
                        result.consumed = true;
                    }
                } else if (selectedItems != null && selectedItems.size() > 0) {
                    // With several items picked, any press within their union bounds moves the
                    // whole group.
                    if (selectionBounds.contains(event.getX(), event.getY())) {
                        result.consumed = true;
                        lastX = event.getX();
                        lastY = event.getY();
                        saveInitialStates();
                    }
                }

                // A press that hit nothing commits pending changes, drops every pick, turns
                // rubber-band mode back on and passes this same press to handleDragTouch, so a new
                // rectangle starts here.
                if (!result.consumed) {
                    lastX = -1;
                    if (currentElement != null) {
                        drawCallback.commitPendingChanges();
                    } else if (selectedItems != null && selectedItems.size() > 0) {
                        drawCallback.commitPendingChanges();
                    }
                    currentElement = null;
                    parentElement = null;
                    selectedItems.clear();
                    initialStates.clear();
                    dragRect = new RectF();
                    selectionBounds = null;
                    enabled = true;
                    handleDragTouch(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    result.needsRedraw = false;
                }
                if (currentElement != null) {
                    // Resizing takes precedence over moving; a move needs lastX set by the press
                    // and applies the delta since the last event.
                    if (movingSelection && containsEvent(event)) {
                        currentElement.dragHandle(event.getX(), event.getY());
                        updateResult();
                    } else if (containsEvent(event) && lastX != -1) {
                        touchX = event.getX();
                        touchY = event.getY();

                        currentElement.moveWithinClip(touchX - lastX, touchY - lastY);

                        lastX = touchX;
                        lastY = touchY;

                        updateResult();
                    }
                    // Each release records the change in history, even when nothing moved.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        result.needsRedraw = true;
                        movingSelection = false;
                        result.consumed = true;
                        commitChange();
                    }
                } else if (selectedItems != null && selectedItems.size() > 0) {
                    if (containsEvent(event)) {
                        touchX = event.getX();
                        touchY = event.getY();

                        for (SvgElement item : selectedItems) {
                            // Every item shifts by the same delta: with last (50,50) and touch
                            // (60,45), each moves by (10,-5).
                            item.moveWithinClip(touchX - lastX, touchY - lastY);
                        }

                        lastX = touchX;
                        lastY = touchY;

                        updateResult();
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        result.needsRedraw = true;
                        result.consumed = true;
                        commitChange();
                    }
                }
                break;
        }
    }

    private void handleDragTouch(MotionEvent event) {
        result.intercepted = false;
        result.needsRedraw = false;
        // parentElement is reset and cloned again on every event in this mode.
        parentElement = null;
        if (currentElement != null) {
            parentElement = currentElement.cloneElement();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The rectangle starts as a point at the press.
                dragRect.left = event.getX();
                dragRect.top = event.getY();
                dragRect.right = event.getX();
                dragRect.bottom = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                dragRect.right = event.getX();
                dragRect.bottom = event.getY();
                // The rectangle is shown only once it exceeds 20 px on a side.
                if (isDragLargeEnough()) {
                    showDragRect = true;
                    updateResult();
                }
                break;
            case MotionEvent.ACTION_UP:
                showDragRect = false;
                // A small drag counts as a tap: whatever selectAt finds becomes the single
                // element, is locked, and switches the tool to select mode.
                if (!isDragLargeEnough()) {
                    selectCallback.selectAt(event.getX(), event.getY());
                    if (currentElement != null) {
                        result.consumed = true;
                    }
                    result.needsRedraw = true;
                    if (currentElement != null) {
                        selectedItems.clear();
                        initialStates.clear();
                        dragRect = new RectF();
                        selectionBounds = null;
                        result.consumed = true;
                        currentElement.setLocked(true);
                        enabled = false;
                        updateResult();
                    }
                } else {
                    // sort swaps edges so that left <= right and top <= bottom; a drag from
                    // (100,100) to (90,130) becomes left 90, top 100, right 100, bottom 130, and
                    // it counts as large because the height of 30 is over 20.
                    dragRect.sort();
                    selectCallback.selectElementsInRect(dragRect);
                    // If the rectangle picked any items, the single element is dropped, each item
                    // is locked and the tool switches to select mode; otherwise it stays in
                    // rectangle mode.
                    if (selectedItems != null && selectedItems.size() > 0) {
                        parentElement = null;
                        currentElement = null;
                        updateSelectionBounds();
                        result.needsRedraw = true;
                        for (SvgElement item : selectedItems) {
                            item.setLocked(true);
                        }
                        enabled = false;
                        updateResult();
                    }
                }
                break;
        }
    }

    public RectF getSelectionBounds() {
        return selectionBounds;
    }

    public List<SvgElement> getSelectedItems() {
        return selectedItems;
    }

    /**
     * The drag counts as large enough when either side is over 20 pixels. Width and height are
     * compared as absolute values, so a drag up or to the left counts the same way.
     */
    private boolean isDragLargeEnough() {
        return Math.abs(dragRect.width()) > 20 || Math.abs(dragRect.height()) > 20;
    }

    @Override
    public void reset() {
        super.reset();
        selectionBounds = null;
        selectedItems.clear();
        initialStates.clear();
        dragRect = new RectF();
    }

    public void setSelectedItems(List<SvgElement> items) {
        selectedItems = items;
    }

    @Override
    public boolean isScalable() {
        return true;
    }

    @Override
    public boolean hasElement() {
        // Always true, so the tool reports an element even when nothing is picked.
        return true;
    }

    @Override
    public boolean scrollBy(float diffX, float diffY) {
        // Returns true without changing any state.
        return true;
    }

    @Override
    public boolean scale(float sx, float sy, float px, float py) {
        // Scaling is accepted only when there is a single element or a non-empty pick; this method
        // changes neither.
        if (currentElement == null) {
            if (selectedItems == null || selectedItems.size() <= 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public TouchResult handleTouch(MotionEvent event) {
        if (enabled) {
            handleDragTouch(event);
        } else {
            handleSelectTouch(event);
        }
        return result;
    }

    @Override
    public void draw(Canvas c) {
        if (showDragRect && isDragLargeEnough()) {
            c.drawRect(dragRect, dragPaint);
        }
        if (currentElement != null) {
            currentElement.draw(c);
        }
        if (selectedItems != null && selectedItems.size() > 0) {
            // Bounds are recomputed on each draw so they follow moved items, and the rectangle is
            // filled with the same translucent paint.
            updateSelectionBounds();
            for (SvgElement item : selectedItems) {
                item.draw(c);
            }
            c.drawRect(selectionBounds, dragPaint);
        }
    }
}
