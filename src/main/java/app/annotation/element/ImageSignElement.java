/*
 * Implements a signature field that either draws its own image or hands geometry and drawing to a
 * child effect (a TextBox when copied). usesChildElement chooses between the two from the global
 * AnnotationState mode and whether a file name is set. The same check is repeated in getHandles,
 * getBounds, translate, dragBy, dragHandle, drawContent and draw, so both forms move together.
 * Resizing goes through one top-right handle that keeps the aspect ratio recorded by fitToBitmap
 * and rejects any result outside the state's bounds.
 */
package app.annotation.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import app.annotation.AnnotationState;
import app.annotation.ToolType;
import app.model.BinderEntity;
import app.model.SignatureRequest;
import app.util2.StringUtil;
import tool.FieldTool;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ImageSignElement extends SignatureElement {
    private static final String TAG = ImageSignElement.class.getSimpleName();
    private float scaleRatio = 1f;

    public ImageSignElement() {
        // scaled is set here and again in copyFrom.
        scaled = true;
    }

    /**
     * Checks if current request element is owned by current user.
     *
     * @return TRUE if owned by current user.
     */
    private boolean isOwnedByCurrentUser() {
        // Ownership is checked only in mode 2; in every other mode this returns false.
        if (AnnotationState.getInstance().getMode() == 2) {
            BinderEntity entity = AnnotationState.getInstance().findShape(getUniqueId());
            SignatureRequest selfEntity = AnnotationState.getInstance().getSelectedShape();
            if (entity != null && selfEntity != null && entity.equals(selfEntity)) {
                return true;
            }
        }
        return false;
    }

    protected boolean usesChildElement() {
        // Mode 1 always uses the child. Modes 2 and 3 use it only when no file is set (an empty
        // name or the literal "null"), and other modes never do.
        if (AnnotationState.getInstance().getMode() == 1) {
            return true;
        }
        boolean b = false;
        if (AnnotationState.getInstance().getMode() == 3 || AnnotationState.getInstance().getMode() == 2) {
            if (StringUtil.isEmpty(getFileName()) || getFileName().equals("null")) {
                b = true;
            }
        }
        return b;
    }

    @Override
    public List<PointF> getHandles() {
        if (usesChildElement() && this.effect != null) {
            return this.effect.getHandles();
        }
        List<PointF> handles = new ArrayList<PointF>();
        // Mode 2 offers no handle on the image itself; otherwise the single handle is the
        // top-right corner of the original box.
        if (AnnotationState.getInstance().getMode() == 2) {
            return handles;
        }
        handles.add(new PointF(this.originalX + this.originalWidth, this.originalY));
        return handles;
    }

    /**
     * Moves the element by the given offset if the result stays within the bounds.
     */
    @Override
    public void translate(float x, float y) {
        // The target rectangle uses the current width and height. If it falls outside the bounds,
        // the whole move is dropped, including the effect's.
        RectF rect = new RectF(this.x + x, this.y + y, this.x + this.width + x, this.y + this.height + y);
        if (AnnotationState.getInstance().getBounds() == null || AnnotationState.getInstance().getBounds().contains(rect)) {
            if (usesChildElement() && this.effect != null) {
                this.effect.translate(x, y);
            }
            super.translate(x, y);
        }
    }

    /**
     * Moves the element. If is_abs_x = TRUE, the element is translated by its own position and x and y are ignored;
     * otherwise it is moved by x and y.
     */
    @Override
    public void dragBy(float x, float y, boolean is_abs_x) {
        if (is_abs_x) {
            this.translate(this.x, this.y);
        } else {
            // This branch moves the element without the bounds check that translate applies.
            if (usesChildElement() && this.effect != null) {
                this.effect.translate(x, y);
            }
            super.translate(x, y);
        }
    }

    @Override
    protected Paint getHandlePaint() {
        if (handlePaint == null) {
            handlePaint = new Paint();
            handlePaint.setAntiAlias(true);
            handlePaint.setStyle(Paint.Style.FILL);
        }
        // The paint is reused, so an element that is allowed but not a group keeps the color from
        // the previous call.
        if (isAllowedInMode(getUniqueId()) && isGroup()) {
            handlePaint.setColor(Color.parseColor("#ffffff"));
        } else if (!isAllowedInMode(getUniqueId())) {
            handlePaint.setColor(Color.parseColor("#969699"));
        }
        return handlePaint;
    }

    @Override
    public RectF getBounds() {
        if (usesChildElement() && effect != null) {
            return effect.getBounds();
        }
        // Uses the original size at the current position.
        return new RectF(x, y, x + originalWidth, y + originalHeight);
    }

    @Override
    public void dragHandle(float x, float y) {
        float origY = this.y;
        float origWidth = this.originalWidth;
        float origHeight = this.originalHeight;
        // The ratio is fixed before the drag, so the resized box keeps its shape.
        float ratio = origWidth / origHeight;

        float bottomY = this.y + origHeight;
        // Used only for the minimum-width clamp on the handle; below it is replaced by ratio ×
        // height.
        float width = (origWidth - selectedHandle.x) + x;
        // Moving the handle up increases the height. When the height is clamped to the zoom-scaled
        // minimum, the bottom edge stays where it was.
        float height = (selectedHandle.y + origHeight) - y;
        float minWidth = FieldTool.minFieldWidth * AnnotationState.getInstance().getZoom();
        float minHeight = FieldTool.minFieldHeight * AnnotationState.getInstance().getZoom();
        if (width < minWidth) {
            selectedHandle.x = this.x + minWidth;
        } else {
            selectedHandle.x = x;
        }
        if (height < minHeight) {
            height = minHeight;
            this.y = bottomY - height;
            selectedHandle.y = this.y;
        } else {
            this.y = y;
            selectedHandle.y = y;
        }
        // Keep the aspect ratio.
        width = ratio * height;
        RectF rect = new RectF(this.x, this.y, this.x + width, this.y + height);
        // The result is kept only inside the bounds; otherwise the handle and y go back to their
        // values from before the drag.
        if (AnnotationState.getInstance().getBounds().contains(rect)) {
            scaleRatio *= width / this.originalWidth;
            this.originalWidth = width;
            this.originalHeight = height;
            this.width = width;
            this.height = height;
            selectedHandle.x = this.x + width;

            updatePath();
            // The child effect gets the same box, so both forms match.
            if (usesChildElement() && this.effect != null) {
                this.effect.setX(this.x);
                this.effect.setY(this.y);
                this.effect.setWidth(this.width);
                this.effect.setHeight(this.height);
                this.effect.updatePath();
            }
        } else {
            selectedHandle.x = this.x + this.originalWidth;
            this.y = origY;
            selectedHandle.y = origY;
        }
    }

    @Override
    public void copyFrom(SvgElement src) {
        super.copyFrom(src);
        this.scaled = true;
        if (src.effect != null) {
            try {
                this.effect = (TextBox) src.effect.clone();
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "Error when clone element", e);
            }
        }
    }

    @Override
    protected void fitToBitmap(Bitmap bitmap) {
        // Example: height 100 and a 400 × 200 bitmap give a ratio of 0.5, so the original box
        // becomes 200 × 100; the current position becomes the original origin.
        float ratio = this.height / ((float) bitmap.getHeight());
        this.originalWidth = ((float) bitmap.getWidth()) * ratio;
        this.originalHeight = ((float) bitmap.getHeight()) * ratio;
        this.originalX = this.x;
        this.originalY = this.y;
    }

    @Override
    public int getDepth() {
        return 60;
    }

    @Override
    public ToolType getToolType() {
        return ToolType.Sign;
    }

    @Override
    public void drawContent(Canvas canvas) {
        if (!usesChildElement()) {
            // In mode 2 an owned element, and in mode 4 any element, is drawn outlined; nothing
            // here clears the flag, so it stays set for later draws.
            if (AnnotationState.getInstance().getMode() == 2) {
                if (isOwnedByCurrentUser()) {
                    outlined = true;
                }
            } else if (AnnotationState.getInstance().getMode() == 4) {
                outlined = true;
            }
            super.drawContent(canvas);
        } else {
            if (effect == null) {
                // The effect is built on first draw through onUpdate.
                onUpdate();
            }
            // In mode 2, the effect of an element owned by another user is not drawn.
            if (!(AnnotationState.getInstance().getMode() == 2 && !isOwnedByCurrentUser())) {
                effect.drawContent(canvas);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!usesChildElement()) {
            // Draws the border, then the handles on top after the parent's drawing.
            drawBorder = true;
            super.draw(canvas);
            drawHandles(canvas);
        } else {
            effect.setOverrideColor(ImageElement.DEFAULT_STROKE_COLOR);
            effect.draw(canvas);
        }
    }

    @Override
    public boolean isGroup() {
        // A file name of the literal "null" counts as absent, as in usesChildElement.
        return !TextUtils.isEmpty(getFileName()) && !getFileName().equals("null");
    }
}
