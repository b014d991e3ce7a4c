/*
 * Shared drag, rotate and scale handling for tools that place image elements. loadImage reads the
 * image size, fits it into a quarter of the page and creates the element, centred on the last tap
 * or on the page centre, ready to drag. A press inside the current image starts a drag,
 * single-finger moves shift it by the change since the previous event, and a lift outside it
 * commits pending changes. A tap away from it asks the subclass, through onImageReady, to supply a
 * new image. Rotation and scaling are undone when they would leave the element outside the visible
 * area.
 */
package tool;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.annotation.element.ImageElement;
import app.annotation.element.SvgElement;
import app.util.FileNameUtils;

public abstract class ImageBaseTool<T extends ImageElement> extends BaseAnnotationTool<T> {
    /**
     * Position of the previous drag event. An x of -1 means no press on the image has started a
     * drag yet.
     */
    private PointF startPoint = new PointF(-1, -1);
    /**
     * Position of the last tap that selected. loadImage treats (0,0) as unset and centres the
     * image on the page instead.
     */
    private PointF lastPoint = new PointF();

    private boolean dragging = false;

    @Override
    public TouchResult handleTouch(MotionEvent event) {
        result.consumed = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //如果一个图片目前在选择状态，点击down,什么都不用做。保持选择框在原地，等待用户拖动。
                if (currentElement != null && currentElement.getBounds().contains(event.getX(), event.getY())) {
                    currentElement.setLocked(true);
                    dragging = true;
                    result.needsRedraw = true;
                    updateResult();
                    setPointFromEvent(startPoint, event);
                } else {
                    dragging = false;
                    result.needsRedraw = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //只支持单手操作
                if (dragging && event.getPointerCount() == 1 && startPoint.x != -1) { //如果原本不是在拖动中, 忽略
                    // The image moves by the change since the last event. For example, from
                    // (200,200) to (205,210) it moves by (5,10).
                    currentElement.moveWithinClip(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    setPointFromEvent(startPoint, event);
                    result.needsRedraw = false;
                    updateResult();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting outside the current image commits it before selection or a new image is
                // considered.
                if (currentElement != null && !currentElement.getBounds().contains(event.getX(), event.getY()))
                    drawCallback.commitPendingChanges();
                if (containsEvent(event) && !dragging) {
                    // TODO: move to UI selection
                    lastPoint.x = event.getX();
                    lastPoint.y = event.getY();
                    selectCallback.selectAt(event.getX(), event.getY());
                }
                // A new image is requested when nothing is current, or when the tap ended outside
                // it without a drag.
                if (currentElement == null || (!currentElement.getBounds().contains(event.getX(), event.getY()) && !dragging)) {
                    onImageReady();
                }
                if (currentElement != null) {
                    result.needsRedraw = true;
                }
                break;
        }
        return result;
    }

    /**
     * Called when a tap asks for a new image. The subclass decides how the image is obtained.
     */
    protected abstract void onImageReady();

    @Override
    public boolean isScalable() {
        return true;
    }

    @Override
    public boolean rotateBy(int delta) {
        // The rotation is applied first and reverted if the element no longer lies inside the
        // visible area.
        currentElement.subtractRotation(delta);
        if (!currentElement.isInsideVisibleArea()) currentElement.subtractRotation(-delta);
        return true;
    }

    @Override
    public void draw(Canvas c) {
        if (currentElement != null) {
            currentElement.draw(c);
        }
    }

    @Override
    public boolean hasElement() {
        return currentElement != null;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        // Reports the gesture as handled whenever an image exists, without moving it.
        return currentElement != null;
    }

    @Override
    public boolean scale(float focusX, float focusY, float startDistance, float scaleFactor) {
        // The element is multiplied by the last argument. If it leaves the visible area, the scale
        // is reverted with the reciprocal, so 1.25 is undone by 0.8.
        currentElement.scale2(scaleFactor);
        if (!currentElement.isInsideVisibleArea()) currentElement.scale2(1 / scaleFactor);
        return true;
    }

    public void loadImage(String filename) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Decodes only the header to read the width and height, without loading the pixels.
        BitmapFactory.decodeFile(filename, options);

        float height = options.outHeight;
        float width = options.outWidth;

        float maxHeight = bounds.height() / 4f;
        float maxWidth = bounds.width() / 4f;
        float scaleX = maxWidth / width;
        float scaleY = maxHeight / height;
        // Fits the image into a quarter of the bounds while keeping its aspect ratio. For example,
        // bounds of 800x1200 allow 200x300, so an image of 1000x500 gets scales 0.2 and 0.6, uses
        // 0.2 and becomes 200x100.
        float scale = Math.min(scaleY, scaleX);
        width *= scale;
        height *= scale;

        currentElement = createElement();
        applyStyle(currentElement);
        if (lastPoint.x == 0 && lastPoint.y == 0) {
            lastPoint.x = (bounds.left + bounds.right) / 2;
            lastPoint.y = (bounds.top + bounds.bottom) / 2;
        }
        // x and y are the top-left corner, so the image is centred on lastPoint.
        currentElement.setX(lastPoint.x - width / 2);
        currentElement.setY(lastPoint.y - height / 2);
        currentElement.setWidth(width);
        currentElement.setHeight(height);
        currentElement.setFilePath(filename);
        currentElement.setFileName(FileNameUtils.getFileName(filename));
        // The new image is locked and marked as dragging, so it can be moved right away.
        currentElement.setLocked(true);
        dragging = true;
        result.needsRedraw = true;
    }

    /**
     * Creates the element of the subclass's type for loadImage.
     */
    protected abstract T createElement();

    @Override
    public void setCurrentElement(SvgElement element) {
        super.setCurrentElement(element);
        dragging = true;
    }


}
