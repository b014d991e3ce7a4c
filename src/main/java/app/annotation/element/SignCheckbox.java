/*
 * Draws and edits a square checkbox field whose picture is an image file, chosen by its checked
 * state and by bit 0x8000 of its flags. Whether the field draws itself or its `effect` element
 * depends on the shared AnnotationState mode, the checked and disabled flags, a per-id flag and
 * the sign state of its binder, all combined in shouldShowImage. Handles, moving, drawing and
 * resizing each branch on that same test, so the field and its effect are kept in step. setChecked
 * swaps the image path while the field is unlocked, then relocks it and records the value in
 * attributes. drawImage decodes the file or reuses a cached bitmap, draws a border chosen by mode
 * and state, then draws the image inset inside it.
 */
package app.annotation.element;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import app.annotation.AnnotationState;
import app.annotation.ToolType;
import app.model.BinderEntity;
import app.model.Element;
import app.model.SignatureRequest;
import res.Dimens;
import tool.FieldTool;
import app.util.FileNameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SignCheckbox extends ImageElement {

    /**
     * Last value given to setChecked; it picks one of two image paths, and while true
     * shouldShowImage returns false in modes 2, 3 and 4.
     */
    private boolean checked;
    /**
     * When true, isGroup also reports true, and in mode 2 the field is drawn even when it is not
     * the selected shape.
     */
    private boolean disabled;
    /**
     * Created lazily by getStrokePaint and then reused, so later changes to the colour lookup or
     * the shared state do not reach an existing paint.
     */
    private Paint strokePaint;
    private Paint borderPaint2;

    private Paint getStrokePaint() {
        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            // Stroke width is 1.0 times the value returned by AnnotationState.getRotation(), e.g.
            // 2.0 gives a 2-pixel stroke.
            float screenScale1 = AnnotationState.getInstance().getRotation();
            strokePaint.setStrokeWidth(1.0f * screenScale1);
            // A lookup result of -1 means no colour is stored for this id, so the value from
            // getMaxLines() is used as the colour instead.
            int color = lookupIntValue(getUniqueId());
            strokePaint.setColor(color == -1 ? AnnotationState.getInstance().getMaxLines() : color);
        }
        return strokePaint;
    }

    private Paint getBorderPaint() {
        if (borderPaint2 == null) {
            borderPaint2 = new Paint();
            // Dark grey border; setAlpha runs after setColor, so the final opacity is 38 of 255,
            // about 15%.
            borderPaint2.setColor(Color.parseColor("#1F2126"));
            borderPaint2.setAntiAlias(true);
            borderPaint2.setStyle(Paint.Style.STROKE);
            borderPaint2.setAlpha(38);
            float scale = AnnotationState.getInstance().getRotation() * 1.0f;
            borderPaint2.setStrokeWidth(scale);
        }
        return borderPaint2;
    }

    /**
     * True only in mode 2, and only when a binder exists for this id and equals the currently
     * selected shape; a null on either side gives false.
     */
    private boolean isActiveSign() {
        if (AnnotationState.getInstance().getMode() == 2) {
            BinderEntity binder = AnnotationState.getInstance().findShape(getUniqueId());
            SignatureRequest request = AnnotationState.getInstance().getSelectedShape();
            if (binder != null && request != null && binder.equals(request)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when no binder is registered for this id; otherwise true when the element
     * reference reports the field as signed or declined.
     */
    private boolean hasSignState() {
        BinderEntity binder = AnnotationState.getInstance().findShape(getUniqueId());
        if (binder == null) return false;
        Element element = new Element();
        element.setUniqueId(getUniqueId());
        element.setBinderId(binder.getBinderId());
        // The sign state is read through a fresh Element keyed by this field's id and the binder
        // id.
        return element.getElementRef().isSigned() || element.getElementRef().isDeclined();
    }

    /**
     * The file setters run between setLocked(false) and setLocked(true), so they act on an
     * unlocked field and it is always left locked. With bit 0x8000 set, checked picks getTooltip()
     * and unchecked getLanguage(); otherwise checked picks getAlignment() and unchecked
     * getCaption(). The value is also stored as "1" or "0" under "sign-checkbox-value", and the
     * attribute map is created on first use.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        setLocked(false);
        String file;
        if ((getFlags() & 0x8000) == 0x8000) {
            file = checked ? AnnotationState.getInstance().getTooltip() : AnnotationState.getInstance().getLanguage();
        } else {
            file = checked ? AnnotationState.getInstance().getAlignment() : AnnotationState.getInstance().getCaption();
        }
        setFilePath(file);
        setFileName(FileNameUtils.getFileName(file));
        setLocked(true);
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put("sign-checkbox-value", checked ? "1" : "0");
    }

    /**
     * While the effect is shown, its handles are returned. In mode 2 there are none. Otherwise a
     * single handle sits level with the top edge, 30 zoomed units right of the right edge, e.g.
     * x=100, width=40 and zoom 2 give (200, y).
     */
    @Override
    public List<PointF> getHandles() {
        if (shouldShowImage() && effect != null) {
            return effect.getHandles();
        }
        List<PointF> results = new ArrayList<>();
        if (AnnotationState.getInstance().getMode() == 2) {
            return results;
        }
        PointF point1 = new PointF(x + width + (30 * AnnotationState.getInstance().getZoom()), y);
        results.add(point1);
        return results;
    }

    /**
     * Mode 1 always shows the effect. Mode 4 shows it only for a group-flagged field that is not
     * disabled, not checked, has no sign state and has no per-id flag. Modes 2 and 3 apply the
     * same tests without the group requirement, and every other mode returns false.
     */
    protected boolean shouldShowImage() {
        if (AnnotationState.getInstance().getMode() == 1) {
            return true;
        }

        if (AnnotationState.getInstance().getMode() == 4 &&
                isGroupFlagged() && !isDisabled() && !isChecked() && !hasSignState() && !AnnotationState.getInstance().getFlag(getUniqueId())) {
            return true;
        }

        return (AnnotationState.getInstance().getMode() == 3 || AnnotationState.getInstance().getMode() == 2)
                && !isDisabled() && !isChecked() && !AnnotationState.getInstance().getFlag(getUniqueId()) && !hasSignState();
    }

    /**
     * The whole move is dropped when the moved rectangle would leave the shared bounds, while null
     * bounds allow any move. The effect is moved only while it is shown, so the two stay aligned.
     */
    @Override
    public void translate2(float x, float y) {
        RectF rectF = new RectF(this.x + x, this.y + y,
                this.x + this.width + x, this.y + this.height + y);
        RectF bounds = AnnotationState.getInstance().getBounds();
        if (bounds != null && !bounds.contains(rectF)) return;
        if (shouldShowImage() && effect != null) {
            effect.translate2(x, y);
        }
        super.translate2(x, y);
    }

    /**
     * A full drag goes through translate2 and its bounds check; a partial drag moves the shown
     * effect and the field directly, without that check.
     */
    @Override
    public void dragBy(float x, float y, boolean fullDrag) {
        if (fullDrag) {
            translate2(this.x, this.y);
        } else {
            if (shouldShowImage() && effect != null) {
                effect.translate2(x, y);
            }
            super.translate2(x, y);
        }
    }

    @Override
    protected Paint getHandlePaint() {
        if (this.handlePaint == null) {
            this.handlePaint = new Paint();
            this.handlePaint.setAntiAlias(true);
            this.handlePaint.setStyle(Paint.Style.FILL);
            this.handlePaint.setColor(Color.WHITE);
        }

        if (isAllowedInMode(getUniqueId()) && !isGroup()) {
            this.handlePaint.setColor(Color.WHITE);
        } else {
            this.handlePaint.setColor(Color.parseColor("#ffffff"));
        }
        return this.handlePaint;
    }

    /**
     * In mode 2 nothing is drawn unless this field is the selected shape or is disabled. A missing
     * file invalidates this view and its parent, and then drawing stops.
     */
    @Override
    protected void drawImage(Canvas canvas, boolean drawBorder, Paint paint) {
        if (canvas == null) return;
        if (AnnotationState.getInstance().getMode() == 2
                && !isActiveSign() && !isDisabled()) return;
        if (filePath == null || !fileExists(this.filePath)) {
            invalidate();
            if (getParent() != null) {
                getParent().invalidate();
            }
        }
        if (!fileExists(filePath) && !fileExists(filePath)) return;
        canvas.save();
        if (filePath != null) {
            Bitmap bitmap = null;
            // A cached bitmap that has not been recycled is reused; otherwise the file is decoded
            // again.
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                bitmap = cachedBitmap;
            } else {
                bitmap = BitmapFactory.decodeFile(filePath);
            }

            if (bitmap != null) {
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dest = null;
                // dest is placed relative to the centre because the canvas is translated to the
                // centre and rotated next, e.g. x=100 with centre x=120 gives left -20, which
                // lands back at 100. A scaled field uses its original geometry instead of its
                // current one.
                if (this.scaled) {
                    dest = new Rect((int) (originalX - getCenter().x), (int) (originalY - getCenter().y),
                            ((int) originalWidth) + (int) (originalX - getCenter().x),
                            ((int) originalHeight) + (int) (originalY - getCenter().y));
                } else {
                    dest = new Rect((int) (x - getCenter().x), (int) (y - getCenter().y), ((int) getWidth()) + (int) (x - getCenter().x),
                            ((int) getHeight()) + (int) (y - getCenter().y));
                }
                canvas.translate(getCenter().x, getCenter().y);
                canvas.rotate(getRotation());

                // inset shrinks the image inside the border on each side, and cornerSize is the
                // radius of the rounded border.
                int inset = AnnotationState.getInstance().getResources().getDimensionPixelSize(
                        Dimens.two);
                int cornerSize = AnnotationState.getInstance().getResources().getDimensionPixelSize(
                        Dimens.four);

                /**Draw after bitmap decode**/
                if (drawBorder) {
                    canvas.drawRect(dest.left, dest.top,
                            dest.right, dest.bottom, paint);
                        // In mode 4 a border is drawn only with the inherited stroke paint while
                        // drawBorder is set, or else with the coloured stroke when the box is
                        // checked.
                        if (AnnotationState.getInstance().getMode() == 4) {
                            RectF rectF = new RectF(dest.left, dest.top,
                                    dest.right, dest.bottom);
                            if (createStrokePaint()!= null && this.drawBorder) {
                                canvas.drawRoundRect(rectF, cornerSize, cornerSize, createStrokePaint());
                            } else if (isChecked()) {
                                canvas.drawRoundRect(rectF, cornerSize, cornerSize, getStrokePaint());
                            }
                        } else {
                            // Outside mode 4 the inherited stroke wins while drawBorder is set.
                            // Otherwise the coloured stroke marks the selected field that has its
                            // per-id flag set, and any other field gets the faint default border.
                            // With bit 0x8000 set, the border is a circle whose diameter is the
                            // dest width.
                            Paint borderPaint = null;
                            if (createStrokePaint()!= null && this.drawBorder) {
                                borderPaint = createStrokePaint();
                            } else if (AnnotationState.getInstance().getFlag(getUniqueId()) && isActiveSign()) {
                                borderPaint = getStrokePaint();
                            } else {
                                borderPaint = getBorderPaint();
                            }
                            if (isCircle()) {
                                canvas.drawCircle(dest.left + dest.width() / 2,
                                        dest.top + dest.height() / 2,
                                        dest.width() / 2 , borderPaint);
                            } else {
                                RectF rectF = new RectF(dest.left, dest.top,
                                        dest.right, dest.bottom);
                                canvas.drawRoundRect(rectF, cornerSize, cornerSize, borderPaint);
                            }
                        }
                }
                // The image rectangle is dest shrunk by inset on every side, e.g. dest 0..40 with
                // inset 2 gives 2..38.
                Rect srcRect = new Rect(dest.left + inset, dest.top + inset, dest.right - inset, dest.bottom - inset);
                canvas.drawBitmap(bitmap, src, srcRect, this.paint);
                // Only a locked field keeps its bitmap in the cache. Any bitmap not held by the
                // cache is recycled right after drawing, so it is decoded again on the next draw.
                if (isLocked() && cachedBitmap != bitmap) {
                    this.cachedBitmap= bitmap;
                }

                if(cachedBitmap!= bitmap) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }

        }
        // Undoes the translate and rotate so that later drawing on the same canvas is not shifted.
        canvas.restore();
    }

    /**
     * Resizes the box while keeping it square, and the new side comes from the vertical drag, e.g.
     * originalHeight 40 with the handle at y=100 dragged to y=90 gives 50. A side below the zoomed
     * minimum is clamped, and the top moves so that the bottom stays fixed. If the square would
     * leave the bounds, the handle and top are restored and nothing changes. Otherwise the width,
     * height and original sizes all take the new side, and a shown effect is resized to match.
     */
    @Override
    public void dragHandle(float x, float y) {
        float startY = this.y;
        float bottom = this.y + originalHeight;
        float right = originalWidth - selectedHandle.x + x;
        float width = originalHeight + selectedHandle.y - y;
        float minWidth = FieldTool.minFieldHeight * AnnotationState.getInstance().getZoom();
        float minHeight = FieldTool.minFieldHeight * AnnotationState.getInstance().getZoom();

        if (right < minWidth) {
            selectedHandle.x = this.x+ minWidth;
        } else {
            selectedHandle.x = x;
        }
        if (width < minHeight) {
            this.y = bottom - minHeight;
            selectedHandle.y = this.y;
            width = minHeight;
        } else {
            this.y = y;
            selectedHandle.y = y;
        }
        RectF rectF = new RectF(this.x, this.y, this.x + width,
                this.y + width);
        if (!AnnotationState.getInstance().getBounds().contains(rectF)) {
            selectedHandle.x = this.x + originalWidth;
            this.y = startY;
            selectedHandle.y = startY;
            return;
        }
        originalHeight = width;
        originalWidth = width;
        this.width = width;
        this.height = this.width;
        selectedHandle.x = this.x + this.width;
        updatePath();
        if (shouldShowImage() && effect != null) {
            effect.setElementId(getElementId());
            effect.setX(this.x);
            effect.setY(this.y);
            effect.setWidth(this.width);
            effect.setHeight(this.height);
            effect.updatePath();
        }
    }

    /**
     * The checked state goes through setChecked, so the image path, lock and attribute are rebuilt
     * for this field.
     */
    @Override
    public void copyFrom(SvgElement other) {
        super.copyFrom(other);
        if (other instanceof SignCheckbox) {
            SignCheckbox otherCheckbox = (SignCheckbox) other;
            this.setChecked(otherCheckbox.checked);
        }
    }

    /**
     * Uses the same mode 2 gate as drawImage. When the effect is to be shown and none exists yet,
     * onUpdate is called first.
     */
    @Override
    public void drawContent(Canvas canvas) {
        if (AnnotationState.getInstance().getMode() == 2
                && !isActiveSign() && !isDisabled()) return;
        if (shouldShowImage()) {
            if (effect == null) {
                onUpdate();
            }
            effect.drawContent(canvas);
        } else {
            super.drawContent(canvas);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Setting drawBorder here lets drawImage pick the inherited stroke paint for the border.
        drawBorder = true;
        if (shouldShowImage()) {
            effect.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    protected Paint createStrokePaint() {
        return super.createStrokePaint();
    }

    @Override
    public int getDepth() {
        return 100;
    }

    private boolean isCircle() {
        return (getFlags() & 0x8000) == 0x8000;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Group status follows the disabled flag.
     */
    @Override
    public boolean isGroup() {
        return isDisabled();
    }

    @Override
    public ToolType getToolType() {
        return ToolType.Sign;
    }
}
