/*
 * Creates and handles form fields of several kinds, told apart by their depth value, built as
 * ImageSignElement, VerticalTextArea, TextElement, SignTextBox or SignCheckbox. handleTouch routes
 * events by annotation mode, either to a press/drag/resize handler or to a tap handler. Both
 * handlers write into the shared result and carry pendingDrag, resizing and dragging through one
 * gesture. onTransform builds a new field from a position, size and type code. completeField fills
 * in stored signature or initials paths, opens a date picker, toggles a checkbox or defers to the
 * draw callback, and commits pending changes when asked to complete.
 */
package tool;

import app.annotation.AnnotationState;
import app.annotation.element.ImageElement;
import app.annotation.element.ImageSignElement;
import app.annotation.element.SignCheckbox;
import app.annotation.element.SignTextBox;
import app.annotation.element.TextAreaElement;
import app.annotation.element.TextElement;
import app.annotation.element.VerticalTextArea;
import app.media2.MediaUtils;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.belrazo.util.Log;

import app.signature.ui2.DateSelectCallback;

import java.util.HashMap;
import java.util.Map;

import app.util.FileNameUtils;

public class FieldTool extends BaseAnnotationTool {
    private static final String logTag = "o";

    public static float minFieldWidth = 16.6f;
    public static float minFieldHeight = 7.18f;
    /**
     * Last applied touch point for dragging; an x of -1 means no press has been recorded, and the
     * move test then refuses to drag.
     */
    private PointF downPoint = new PointF(-1, -1);
    private PointF dragStartPoint = new PointF();
    /**
     * Set on a press that may start a move; moves are only considered while it is set, and a
     * release with it unset runs a fresh selection.
     */
    private boolean pendingDrag = false;
    /**
     * Set when the press hits a handle of the current element, so that moves drag that handle
     * instead of moving the element.
     */
    private boolean resizing = false;
    /**
     * Becomes true once a move passes the 10 px threshold and stays true until release, so the
     * drag goes on after the finger leaves the element.
     */
    private boolean dragging = false;
    /**
     * Wall-clock time of the last press, compared on release against a 200 ms tap limit.
     */
    long downTime = 0;

    private boolean isLocked() {
        // True when the 0x8000 bit is set in the current element's flags; false when there is no
        // element.
        return currentElement != null && (currentElement.getFlags() & 0x8000) == 0x8000;
    }

    private TouchResult handleTouch2(MotionEvent event) {
        // Cleared first so each branch decides for itself whether the event is consumed.
        result.consumed = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: { // single finger
                downTime = System.currentTimeMillis();
                dragging = false;
                if (currentElement != null) {
                    PointF p = new PointF(event.getX(), event.getY());
                    // A handle hit is tested before the body, so a press on a handle that overlaps
                    // the element resizes rather than moves.
                    if (currentElement.selectHandleAt(p)) { // has handles
                        resizing = true;
                        pendingDrag = false;
                        result.consumed = true;
                    } else if (currentElement.containsPoint(event.getX(), event.getY())) {
                        // Pressing inside the element locks it and arms a move from this point.
                        currentElement.setLocked(true);
                        pendingDrag = true;
                        resizing = false;
                        result.needsRedraw = true;
                        updateResult();
                        setPointFromEvent(downPoint, event);
                        result.consumed = true;
                    } else { //Click outside of current element
                        result.consumed = true;
                        // The press missed the current element, so a selection is tried at the
                        // point; in form mode a depth 90 element never counts as hit, and a locked
                        // depth 100 element selects by group.
                        boolean isInSelectRect = false;
                        if (isFormMode()) {
                            if (currentElement.getDepth() == 90) {
                                isInSelectRect = false;
                            } else if (currentElement.getDepth() == 100) { //Checkbox
                                if (isLocked()) {
                                    isInSelectRect = selectCallback.selectGroupByPoint(event.getX(), event.getY());
                                } else {
                                    isInSelectRect = selectCallback.selectAt(event.getX(), event.getY());
                                }
                            } else {
                                isInSelectRect = selectCallback.selectAt(event.getX(), event.getY());
                            }
                        } else {
                            isInSelectRect = selectCallback.selectAt(event.getX(), event.getY());
                        }
                        // A successful selection arms a move from the press point, just as a hit
                        // on the element would.
                        if (isInSelectRect) {
                            result.consumed = true;
                            pendingDrag = true;
                            resizing = false;
                            result.needsRedraw = true;
                            setPointFromEvent(downPoint, event);
                            updateResult();
                        } else {
                            // pendingDrag stays set even without a hit, but the move test below
                            // still needs the point inside the element before a drag can start.
                            pendingDrag = true;
                            // For a depth 90 element with the edit layer visible, the move is
                            // disarmed and no redraw is requested.
                            if (currentElement.getDepth() == 90) {
                                boolean isOutSelectRect = drawCallback.isEditLayerVisible();
                                if (isOutSelectRect) {
                                    pendingDrag = false;
                                    result.needsRedraw = false;
                                }
                            }
                            setPointFromEvent(downPoint, event);
                        }

                    }
                } else { // currentElement == null
                    pendingDrag = false;
                    resizing = false;
                    result.needsRedraw = false;
                    // With nothing active, the press tries to select an element under the finger.
                    selectCallback.selectAt(event.getX(), event.getY());
                    // Checked again after selectAt: a non-null value here means the selection
                    // callback produced an element.
                    if (currentElement != null) {//Detected a new element
                        result.consumed = true;
                        pendingDrag = true;
                        resizing = false;
                        result.needsRedraw = true;
                        setPointFromEvent(downPoint, event);
                        // In form mode, a newly hit depth 90 element without the group flag is
                        // completed at once, without committing.
                        if (isFormMode() && currentElement.getDepth() == 90 && !currentElement.isGroupFlagged()) {
                            completeField(false);
                        }
                        updateResult();
                    } else {
                        // Nothing was hit, so the event is left unconsumed for other handlers.
                        result.consumed = false;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (pendingDrag) {
                    // A move applies only with one pointer, a recorded press and more than 10 px
                    // along either axis from downPoint, and it also needs the point inside the
                    // element unless a drag is already running. Example: after a press at
                    // (100,100), a move to (105,108) is ignored and a move to (112,100) shifts the
                    // element by (12,0).
                    if (event.getPointerCount() == 1 && downPoint.x != -1 && currentElement != null &&
                            (Math.abs(event.getX() - downPoint.x) > 10 || Math.abs(event.getY() - downPoint.y) > 10) &&
                            (currentElement.containsPoint(event.getX(), event.getY()) || dragging)) {
                        dragging = true;
                        currentElement.moveWithinClip(event.getX() - downPoint.x, event.getY() - downPoint.y);
                        // downPoint follows each applied point, so later moves again need more
                        // than 10 px from here; smaller steps add up, because downPoint only
                        // changes when a shift is applied.
                        setPointFromEvent(downPoint, event);
                        result.needsRedraw = false;
                        if (isFormMode() && currentElement.getDepth() == 90) {
                            // In form mode, moving a depth 90 element turns off its editing.
                            movableCallback.disableEditing();
                        }
                        updateResult();
                    } else {
                        result.needsRedraw = false;
                    }
                }
                // Resizing runs apart from the move branch and only for points inside the page.
                if (currentElement != null && resizing && containsEvent(event)) {
                    currentElement.dragHandle(event.getX(), event.getY());
                    result.needsRedraw = false;
                    if (isFormMode()) {
                        movableCallback.disableEditing();
                    }
                    updateResult();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // A release after a resize just completes the gesture and asks for a redraw.
                if (resizing) {
                    resizing = false;
                    result.complete = true;
                    result.needsRedraw = true;
                } else {
                    float pageX = event.getX();
                    long upTime = System.currentTimeMillis();
                    // A release with no element, inside the element's bounds, or at the end of a
                    // drag counts as part of the element's gesture; in form mode a depth 90
                    // element gets the event forwarded and its edit state cleared.
                    if (currentElement == null || currentElement.getBounds().contains(pageX, event.getY()) || dragging) {
                        if (isFormMode() && currentElement != null && currentElement.getDepth() == 90) {
                            movableCallback.forwardTouchEvent(event);
                            movableCallback.clearEditState();
                        }
                    } else {
                        // A quick release outside the element, no more than 200 ms after the
                        // press, commits pending changes: a press at t and release at t+150 ms
                        // commits, while a release at t+250 ms does not.
                        if (upTime - downTime <= 200) {
                            drawCallback.commitPendingChanges();
                        }
                    }
                    // On every release that does not end a resize in form mode, signature and
                    // initials fields pick up the stored image path when one exists, and a
                    // group-flagged checkbox is toggled and disabled.
                    if (isFormMode() && currentElement != null) {
                        if (currentElement.getDepth() == 60) { //Signature
                            String filePath = pageControl.getSignaturePath();
                            if (!TextUtils.isEmpty(filePath)) {
                                ((ImageSignElement) currentElement).setFilePath(filePath);
                                ((ImageSignElement) currentElement).setFileName(MediaUtils.withPngExtension(FileNameUtils.getFileName(filePath)));
                            }
                        } else if (currentElement.getDepth() == 70) { //Initials
                            String filePath = pageControl.getInitialsPath();
                            if (!TextUtils.isEmpty(filePath)) {
                                ((VerticalTextArea) currentElement).setFilePath(filePath);
                                ((VerticalTextArea) currentElement).setFileName(MediaUtils.withPngExtension(FileNameUtils.getFileName(filePath)));
                            }
                        } else if (currentElement.getDepth() == 100 && currentElement.isGroupFlagged()) { //Checkbox
                            boolean checked = ((SignCheckbox) currentElement).isChecked();
                            ((SignCheckbox) currentElement).setChecked(!checked);
                            ((SignCheckbox) currentElement).setDisabled(true);
                        }
                    }

                    // A release inside the page with no armed move runs a fresh selection at that
                    // point and stores the point in dragStartPoint.
                    if (containsEvent(event) && !pendingDrag) {
                        dragStartPoint.x = pageX;
                        dragStartPoint.y = event.getY();
                        selectCallback.selectAt(pageX, event.getY());
                    }
                    if (currentElement != null) {
                        result.needsRedraw = true;
                        result.complete = true;
                    }
                    // A quick tap inside a depth 80 element in form mode opens its date picker
                    // without committing.
                    if (currentElement != null && currentElement.getBounds().contains(pageX, event.getY())
                            && isFormMode() && currentElement.getDepth() == 80) {
                        if (upTime - downTime <= 200) {
                            completeField(false);
                        }
                    }
                }
                // dragging is cleared on every release, including one that ends a resize.
                dragging = false;
                break;
        }
        return result;
    }

    private TouchResult handleSingleTap(MotionEvent event) {
        // Every event is reported as consumed in tap mode, including presses and moves, which are
        // otherwise ignored.
        result.consumed = true;

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (currentElement != null && currentElement.containsPoint(event.getX(), event.getY())) {
                // Depths 100, 80 and 90 always complete on a tap inside; any other kind completes
                // only when it is not a group.
                if (currentElement.getDepth() == 100 //Checkbox
                        || currentElement.getDepth() == 80
                        || currentElement.getDepth() == 90) {
                    completeField(true);
                } else if (!currentElement.isGroup()) {
                    completeField(true);
                }
            } else if (selectCallback.selectAt(event.getX(), event.getY())) {
                if (currentElement != null && !currentElement.isEditable()) {
                    completeField(true);
                } else {
                    drawCallback.commitPendingChanges();
                }
            } else {
                drawCallback.commitPendingChanges();
            }
        }
        return result;
    }

    /**
     * With complete set to true, signature and initials fields are also locked, and pending
     * changes are committed; with false the call only fills in data or opens the picker.
     * currentElement must be non-null, and its depth must match the class each cast expects.
     */
    private void completeField(boolean complete) {
        switch (currentElement.getDepth()) {
            case 60://Signature
                String filePath = pageControl.getSignaturePath();
                if (!TextUtils.isEmpty(filePath)) {
                    ((ImageSignElement) currentElement).setFilePath(filePath);
                    ((ImageSignElement) currentElement).setFileName(MediaUtils.withPngExtension(FileNameUtils.getFileName(filePath)));
                    if (complete) {
                        currentElement.setLocked(true);
                        drawCallback.commitPendingChanges();
                        updateResult();
                    }
                } else {
                    // With no stored signature, the page controller is asked to provide one and
                    // nothing is committed.
                    pageControl.onSignatureRequested();
                }
                break;
            case 70://Initials
                String filePath1 = pageControl.getInitialsPath();
                if (!TextUtils.isEmpty(filePath1)) {
                    ((VerticalTextArea) currentElement).setFilePath(filePath1);
                    ((VerticalTextArea) currentElement).setFileName(MediaUtils.withPngExtension(FileNameUtils.getFileName(filePath1)));
                    if (complete) {
                        currentElement.setLocked(true);
                        drawCallback.commitPendingChanges();
                        updateResult();
                    }
                } else {
                    pageControl.onInitialsRequested();
                }
                break;
            case 80:
                // The callback reads currentElement when the date arrives, not when the picker
                // opens, and the picker starts from the field's current value.
                pageControl.showDatePicker(new DateSelectCallback() {
                            @Override
                            public void onDateSelected(String date) {
                                if (currentElement != null && currentElement instanceof TextElement){
                                    ((TextElement) currentElement).setValue(date);
                                    ((TextElement) currentElement).updateText();
                                    //Form mode, when select one date, show it on annotation.
                                    if (isFormMode()){
                                        currentElement.onUpdate();
                                        currentElement.updatePath();
                                        updateResult();
                                        FieldTool.this.drawCallback.invalidateDrawLayer();
                                    }
                                }
                                // complete is captured from the enclosing call, so the commit
                                // happens only after a date is chosen.
                                if (complete) {
                                        drawCallback.commitPendingChanges();
                                        updateResult();
                                }
                            }
                        }, ((TextElement) currentElement).getValue());
                break;
            case 90:
                drawCallback.handleCurrentElementAction();
                break;
            case 100: //Checkbox
                // Form mode toggles the check once, and a complete call toggles it again before
                // committing.
                if (isFormMode()) {
                    ((SignCheckbox) currentElement).setChecked(!((SignCheckbox) currentElement).isChecked());
                }
                if (complete) {
                    ((SignCheckbox) currentElement).setChecked(!((SignCheckbox) currentElement).isChecked());
                    drawCallback.commitPendingChanges();
                    updateResult();
                }
                break;
        }
        // Runs for every depth, before any date picker callback has fired.
        pageControl.updateEditingState(selectCallback.isSelectionEditable());
    }

    @Override
    public void onTransform(float x, float y, float width, float height, int fontSize, float rotation) {
        // Positions outside the page are logged and ignored, leaving currentElement unchanged.
        if (!this.containsPoint(x, y)) {
            Log.i(logTag, "addSignField point is out of page");
            return;
        }
        // pageIndex serves as the field type code here and picks the element class.
        switch (pageIndex) {
            case 60://Signature
                currentElement = new ImageSignElement();
                break;
            case 70://Initials
                currentElement = new VerticalTextArea();
                break;
            case 80:
                currentElement = new TextElement();
                break;
            case 90:
                currentElement = new SignTextBox();
                break;
            case 100://Checkbox
                currentElement = new SignCheckbox();
                break;
            default:
                Log.e(logTag, "addSignField: unknown fieldType: {}", pageIndex);
        }

        if (currentElement instanceof ImageElement) {
            ((ImageElement) currentElement).setX(x);
            ((ImageElement) currentElement).setY(y);
            // A checkbox takes its height as its width and keeps the requested shape as an
            // aspect_ratio attribute: width 40 and height 20 give width 20 and "2.0".
            if (pageIndex == 100) { //Checkbox
                ((ImageElement) currentElement).setWidth(height);
                Map attributes = new HashMap<>();
                attributes.put("aspect_ratio", width / height + "");
                ((ImageElement) currentElement).setAttributes(attributes);
            } else {
                ((ImageElement) currentElement).setWidth(width);
            }
            ((ImageElement) currentElement).setHeight(height);
            ((ImageElement) currentElement).clampToBounds();
        }

        // Text-area fields also take a font size and a rotation, and the rotation is set after
        // clamping.
        if (currentElement instanceof TextAreaElement) {
            ((TextAreaElement) currentElement).setX(x);
            ((TextAreaElement) currentElement).setY(y);
            ((TextAreaElement) currentElement).setWidth(width);
            ((TextAreaElement) currentElement).setHeight(height);
            ((TextAreaElement) currentElement).setFontSize(fontSize);
            ((TextAreaElement) currentElement).clampToBounds();
            ((TextAreaElement) currentElement).setRotation(rotation);
            currentElement.setStrokeWidth(0); //移除线框
        }

        // New checkboxes always start unchecked.
        if (currentElement.getDepth() == 100) { //Checkbox
            ((SignCheckbox) currentElement).setChecked(false);
        }

        // Form mode completes the new field without committing, so stored signature or initials
        // paths are applied when the field is created.
        if (isFormMode()) {
            completeField(false);
        }

        if (currentElement != null) {
            currentElement.onUpdate();
            if (currentElement.getEffect() != null) {
                // The effect's font size is 30 percent of the field height, for example 15 for a
                // height of 50.
                currentElement.getEffect().setFontSize(height * 0.3f);
            }
            currentElement.updatePath();
            updateResult();
            drawCallback.invalidateDrawLayer();
        }

        // In form mode text boxes are not announced through notifyElementChanged; all other fields are.
        if (!isFormMode() || currentElement.getDepth() != 90) {
            pageControl.notifyElementChanged(currentElement.getBounds()
                    , currentElement.getToolType()
                    , false
                    , currentElement.getDepth()
                    , false, currentElement.isGroupFlagged());
        }
        pageControl.updateEditingState(selectCallback.isSelectionEditable());
    }

    @Override
    public TouchResult handleTouch(MotionEvent event) {
        // Mode 1 and form mode share the press, drag and resize handler, and mode 2 uses the tap
        // handler; any other mode returns null, so callers must allow for a null result.
        if (AnnotationState.getInstance().getMode() == 1
                || isFormMode()) {
            return handleTouch2(event);
        } else if (AnnotationState.getInstance().getMode() == 2) {
            return handleSingleTap(event);
        } else {
            return null;
        }
    }

    private boolean isFormMode() {
        return AnnotationState.getInstance().getMode() == 4;
    }

    @Override
    public void draw(Canvas c) {
        if (currentElement != null) {
            currentElement.draw(c);
        }
    }

    @Override
    public boolean hasElement() {
        // This returns true only when a field is active.
        return currentElement != null;
    }

    @Override
    public boolean onTouchEnabled(MotionEvent event) {
        // Touch stays enabled for this tool only while a resize or drag is running on an element.
        return currentElement != null && (resizing || dragging);
    }

    @Override
    public boolean isScalable() {
        return true;
    }

    /**
     * Requires currentElement to be an ImageSignElement; unlike the other places here that set a
     * signature path, the file name is used without withPngExtension, and the field is then
     * locked.
     */
    public void setSignaturePath(String path) {
        ((ImageSignElement) currentElement).setFilePath(path);
        ((ImageSignElement) currentElement).setFileName(FileNameUtils.getFileName(path));
        currentElement.setLocked(true);
    }
}
