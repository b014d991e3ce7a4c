/*
 * Places audio or text bubbles and lets the user drag the selected one. A tap that does not land
 * on the current bubble asks the page control to add a new one, passing a style built from
 * textTagData. The caller then supplies the note image, size and voice path through updateBubble,
 * which creates or refreshes the element. A press inside the current bubble starts a drag, and
 * later single-finger moves shift it by the change since the previous event. Lifting outside the
 * bubble commits pending changes.
 */
package tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.belrazo.util.Log;

import app.annotation.BubbleTagData;
import app.annotation.TextTagData;
import app.annotation.element.AudioBubbleElement;
import app.annotation.element.ImageElement;
import app.annotation.element.SvgElement;

public class AudioBubbleTool extends BaseAnnotationTool<AudioBubbleElement> {
    /**
     * Position of the last press. updateBubble passes it to setNote along with the image size.
     */
    private PointF downPoint = new PointF();
    /**
     * Position of the previous drag event. An x of -1 means no press on the bubble has happened
     * yet, and moves are ignored until one does.
     */
    private PointF lastPoint = new PointF(-1, -1);

    private PointF dragOrigin = new PointF();
    /**
     * True while the current element follows the finger. It is set by a press inside its bounds or
     * by setCurrentElement.
     */
    private boolean dragging = false;

    @Override
    public TouchResult handleTouch(MotionEvent event) {
        result.consumed = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //如果一个音视频目前在选择状态，点击down,什么都不用做。保持选择框在原地，等待用户拖动。
                setPointFromEvent(downPoint, event);
                // A press inside the current bubble locks it, takes the dirty rect from it and
                // records where the drag starts.
                if (currentElement != null && currentElement.getBounds().contains(event.getX(), event.getY())) {
                    currentElement.setLocked(true);
                    dragging = true;
                    result.needsRedraw = true;
                    updateResult();
                    setPointFromEvent(lastPoint, event);
                } else {
                    dragging = false;
                    result.needsRedraw = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //只支持单手操作
                if (dragging && event.getPointerCount() == 1 && lastPoint.x != -1) { //如果原本不是在拖动中, 忽略
                    // The bubble moves by the change since the last event, not since the press.
                    // For example, lastPoint (100,100) and an event at (110,95) move it by
                    // (10,-5), and lastPoint then becomes (110,95).
                    currentElement.moveWithinClip(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                    setPointFromEvent(lastPoint, event);
                    result.needsRedraw = false;
                    updateResult();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting outside the current bubble commits it before any selection or new bubble
                // is requested.
                if(currentElement != null && !currentElement.getBounds().contains(event.getX(),event.getY())){
                    drawCallback.commitPendingChanges();
                }
                // A tap inside the page that did not start a drag asks the select callback for an
                // element at that point.
                if(containsEvent(event)&&!dragging){
                    // TODO: move to UI selection
                    dragOrigin.x = event.getX();
                    dragOrigin.y = event.getY();
                    selectCallback.selectAt(event.getX(), event.getY());
                }
                // A new bubble is requested when nothing is current, or when the tap ended outside
                // the current one without a drag.
                if (currentElement == null || (!currentElement.getBounds().contains(event.getX(), event.getY()) && !dragging)) {
                    BubbleTagData data = new BubbleTagData(true);
                    // Without a text style, textTagData is filled with black text, no outline and
                    // font size 50, and later taps reuse it.
                    if (textTagData == null) {
                        textTagData = new TextTagData();
                        textTagData.fontColor = Color.BLACK;
                        textTagData.outlineColor = null;
                        textTagData.fontSize = 50;
                    }
                    if (textTagData != null) {
                        data.fontName = textTagData.fontName;
                        // Alignment is always centred, whatever textTagData holds.
                        data.align = "center";
                        data.bold = textTagData.bold;
                        data.italic = textTagData.italic;
                        data.outlineColor = textTagData.outlineColor;
                        data.strokeWidth = textTagData.strokeWidth;
                        data.fontColor = textTagData.fontColor;
                        data.fontSize = textTagData.fontSize;
                    }
                    pageControl.onBubbleTagAdded(data);
                }
                if (currentElement != null) {
                    result.needsRedraw = true;
                }
                break;
        }
        return result;
    }

    /**
     * Paints the whole element with its own draw method, without the updatePath and drawContent
     * steps used by the base class.
     */
    @Override
    public void draw(Canvas canvas) {
        if (currentElement != null) {
            currentElement.draw(canvas);
        }
    }

    @Override
    public boolean isScalable() {
        return true;
    }


    @Override
    public boolean hasElement() {
        return currentElement != null;
    }

    /**
     * The first call creates the element with a fresh id and the tool style. A later call keeps
     * the element, but a change of resIndex or flip gives it a new id after the old id is removed
     * through the select callback.
     */
    public void updateBubble(BubbleTagData data, String fileName, int width, int height) {
        Log.d("AudioBubbleDrawer", "updateBubble() called with: bubbleTagData = [" + data + "], backgroundFileName = [" + fileName + "], width = [" + width + "], height = [" + height + "]");
        if (currentElement == null) {
            currentElement = new AudioBubbleElement();
            data.generateId();
            currentElement.setElementId(data.tagId);
            applyStyle(currentElement);
            currentElement.setCenter(new PointF(0,0));
        } else {
            BubbleTagData oldData = currentElement.createStyle();
            if (oldData.resIndex != data.resIndex || oldData.flip != data.flip) {
                // resource or layout changed, create a new one
                data.generateId();

                selectCallback.removeElementById(currentElement.getUniqueId());
                currentElement.setElementId(data.tagId);
            }
        }

        //update note background image
        currentElement.setNote(fileName, downPoint, width, height);
        ImageElement image = (ImageElement) currentElement.findElement(ImageElement.class);

        // Centre of the note image. For example, x 10, y 20, width 200 and height 100 give
        // (110,70).
        PointF center = new PointF(image.getX() + image.getWidth() / 2f, image.getY() + image.getHeight() / 2f);
        // A bubble gets a text area 40 narrower than the image, so a width of 300 gives 260.
        if (data.bubble) {
            // show text input as long as type is Bubble.
            currentElement.applyTextStyle(data, center, width-40/*FIXME number*/, height);
        }
        if (!data.bubble && !data.voice) {
            // There may be no text because we show down audio start icon instead.
            currentElement.applyTextStyle(data, center, 0, 0);
        }
        // The voice path is stored as the element's second label, even when it is null.
        currentElement.setLabel2(data.voicePath);
    }

    @Override
    public void setCurrentElement(SvgElement element) {
        super.setCurrentElement(element);
        // Marks the element as being dragged. As a result, the next lift inside the page neither
        // selects another element nor requests a new bubble.
        dragging = true;
    }

    @Override
    public boolean rotateBy(int delta) {
        // Subtracts the delta from the rotation, so a rotation of 30 and a delta of 15 leave 15.
        currentElement.setRotation(currentElement.getRotation() - delta);
        return true;
    }

    @Override
    public boolean scale(float pivotX, float pivotY, float startDistance, float scaleFactor) {
        // Sets the scale to the first argument directly, ignores the other arguments and always
        // reports the gesture as handled.
        currentElement.setScale(pivotX);
        return true;
    }
}
