/*
 * A form text box for signing, whose layout and drawing change with the global mode number in
 * AnnotationState. Each draw, handle or bounds call first asks `usesSignRenderer`. When it returns
 * true, the work goes to effect, which `onUpdate` is expected to create on demand. Otherwise it
 * draws rounded borders and text through the parent text-area code. `updateFitMode` resets
 * autoWrap from the current mode before each text draw and auto-fit, because the mode can change
 * between frames. minWidth and minHeight are shared floors taken on the first fit and cleared by
 * `scale3`.
 */
package app.annotation.element;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.annotation.AnnotationState;
import app.annotation.ToolType;
import app.model.BinderEntity;
import app.model.Element;
import app.model.SignatureRequest;
import app.sync.IconResources;
import app.sync.PresenceResIds;
import app.util3.FormTemplates;

/**
 * Text-box form element whose drawing, bounds, handles and hit area depend on the global
 * annotation mode held by AnnotationState; in some modes it hands everything to effect
 * instead of drawing itself.
 */
public class SignTextBox extends TextAreaElement
{
    /**
     * Static and shared by every instance; used for the stroke paint and as the override colour
     * given to effect.
     */
    public static int highlightColor = Color.parseColor("#5392FF");
    /**
     * Built once on first use, so later changes to the colour lookup or the width source do not
     * reach it.
     */
    private Paint borderPaint;
    
    /**
     * Zero means "not captured yet". The first `autoFit` or `resizeWidth` stores the current size
     * here as the lower limit for later fits.
     */
    private float minWidth;
    private float minHeight;
	
	@Override
	public ToolType getToolType() {return ToolType.Sign;}
    @Override
    public Integer getStrokeColor() {
        return -65536;
    }
    protected boolean showHandles() {return true;}
    @Override
    public boolean isSelectable() {return true;}
    
    @Override
    protected float getMinFontSize() {
        return 9.0f;
    }

    @Override
    protected boolean isAutoFontSize() {
        // Font size is fitted automatically in every mode except 0 and 3.
        return AnnotationState.getInstance().getMode() != 0 &&
               AnnotationState.getInstance().getMode() != 3;
    }

    protected boolean isProportional() {return false;}

    /** A field from a PDF form is drawn on a white box, hiding the form's own drawing of it. */
    protected boolean hasBackground() {return isGroupFlagged();}

	public SignTextBox()
	{
		super();
        // Border corner radius for this box type.
        this.cornerRadius = 5;

        // Sets autoWrap from the mode current at construction; it is reset again before every
        // draw.
        updateFitMode();

        // set font-family
        setFontFamily("sans-serif");
	}
    
    private Paint getBorderPaint() {
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            // Stroke width comes from the state's `getRotation` value. The colour comes from a
            // per-id lookup, where -1 means no entry and falls back to the state's `getMaxLines`
            // value.
            borderPaint.setStrokeWidth(AnnotationState.getInstance().getRotation() * 1.0f);
            int starColor = lookupIntValue(getUniqueId());
            starColor = (starColor == -1)?AnnotationState.getInstance().getMaxLines():starColor;
            borderPaint.setColor(starColor);
        }
        return borderPaint;
    }
    
    
    private boolean isSelectedSign() {
        // Selection only counts in mode 2. It holds when the entity found for this unique id
        // equals the selected shape, and a null on either side gives false.
        if (AnnotationState.getInstance().getMode() == 2) {
            BinderEntity value = AnnotationState.getInstance().findShape(getUniqueId());
            SignatureRequest selectedSignObject = AnnotationState.getInstance().getSelectedShape();
    
            if (value != null && selectedSignObject != null && value.equals(selectedSignObject)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * The Element built here only carries this box's unique id and entity id so its element
     * reference can be asked whether it is a signature field or group.
     */
    private boolean isSignPlaceholder() {
        BinderEntity value = AnnotationState.getInstance().findShape(getUniqueId());
        if (value == null) return false;
        Element element = new Element();
        element.setUniqueId(getUniqueId());
        element.setEntityId(value.getId());

        // True when the referenced element is signed or declined.
        if (element.getElementRef().isSigned() || (element.getElementRef().isDeclined())) {
            return true;
        }
        
        return false;
    }
    
    // strips leading and trailing non-breaking spaces, then whitespace
    private String trimNbsp(final String input) {
        if (!TextUtils.isEmpty(input)) {
            final String trimmed = input.replaceAll("^\\u00A0*|\\u00A0*$", "").trim();
            return trimmed;
        }
        return input;
    }
    
    @Override
    public java.util.List<PointF> getHandles() {
        // Outside delegation there is one handle at the top-right corner (textX + textWidth,
        // textY), and none in mode 2.
        if (usesSignRenderer() && effect != null) {
            return effect.getHandles();
        } else {
            List<PointF> handles = new ArrayList<PointF>();
            if (AnnotationState.getInstance().getMode() != 2) {
                PointF p = new PointF(textX + textWidth, textY);
                handles.add(p);
            }
            return handles;
        }
    }
	
	@Override
	public void translate2(float dx, float dy) {
        // The move is rejected as a whole if the shifted box would leave the page bounds, so
        // effect and the text box never drift apart. With no bounds set, every move is
        // allowed.
        RectF rect = new RectF(textX + dx, textY + dy, (textX + textWidth) + dx, (textY + textHeight) + dy);
        if (AnnotationState.getInstance().getBounds() != null &&
            !AnnotationState.getInstance().getBounds().contains(rect)) return;

        // effect is shifted before the box so both move by the same delta once the bounds check
        // has passed.
        if (usesSignRenderer() && effect != null) effect.translate2(dx, dy);
		super.translate2(dx, dy);
	}
    
    @Override
    public void dragBy(float dx, float dy, boolean snap) {
        // With snap, the box's own position (textX, textY) is used as the offset, and the move
        // goes through the bounds-checked translate2. Without snap, both move directly with no
        // bounds check.
        if (snap) {
            translate2(textX, textY);
        } else {
            if (usesSignRenderer() && effect != null) effect.translate2(dx, dy);
            super.translate2(dx, dy);
        }
    }
	
    @Override
    public void drawText(Canvas c, boolean drawBorder) {
        // autoWrap is refreshed before drawing because the mode may have changed since the last
        // frame.
        updateFitMode();

        if (usesSignRenderer()) {
            // effect is created lazily through `onUpdate` before its first use here.
            if (effect == null) onUpdate();
            // In mode 2, delegated boxes other than the selected one draw nothing.
            if (AnnotationState.getInstance().getMode() == 2 &&
                !isSelectedSign()) return;
            effect.drawContent(c);
            return;
        } else {
            // Corner radius is read from a dimension resource, so it is in device pixels.
            int placeholderCornerRadius = AnnotationState.getInstance().getResources().getDimensionPixelSize(PresenceResIds.RES_ID_SECOND);
    
            // drawBorder is false on the `drawContent` path. Mode 4 draws an optional white
            // background and the border. Mode 2 draws these only for the selected, non-editable
            // box.
            if (!drawBorder) {
                if (AnnotationState.getInstance().getMode() == 4) {
                    RectF rect = new RectF(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom);
                    if (hasBackground()) {
                        Paint shapePaint = new Paint();
                        shapePaint.setColor(android.graphics.Color.WHITE);
                        shapePaint.setAntiAlias(true);
                        c.drawRoundRect(getBounds(), placeholderCornerRadius, placeholderCornerRadius, shapePaint);
                    }
                    c.drawRoundRect(rect, placeholderCornerRadius, placeholderCornerRadius, getBorderPaint());
                }
                else if (AnnotationState.getInstance().getMode() == 2 &&
                         isSelectedSign() &&
                         (!isEditable())) {
                    // Only a non-empty value triggers a refit, so an empty box keeps its current
                    // size.
                    if (!TextUtils.isEmpty(getValue())) autoFit();
                    if (hasBackground()) {
                        Paint shapePaint = new Paint();
                        shapePaint.setColor(android.graphics.Color.WHITE);
                        shapePaint.setAntiAlias(true);
                        c.drawRoundRect(getBounds(), placeholderCornerRadius, placeholderCornerRadius, shapePaint);
                    }
                    c.drawRoundRect(getBounds(), placeholderCornerRadius, placeholderCornerRadius, getBorderPaint());
                }

                // Non-editable, unselected boxes in mode 2 show neither border nor text.
                if (AnnotationState.getInstance().getMode() == 2 &&
                    !isSelectedSign() &&
                    (!isEditable())) {
                    return;
                }
            }
        }

		super.drawText(c, drawBorder);
    }
    
    @Override
    protected Paint createStrokePaint() {
        // Width and colour are reapplied on every call, unlike borderPaint, so changes to the
        // width source and highlightColor take effect on the next draw.
        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(AnnotationState.getInstance().getRotation() * 1.0f);
            strokePaint.setColor(highlightColor);
        }
        strokePaint.setStrokeWidth(AnnotationState.getInstance().getRotation() * 1.0f);
        strokePaint.setColor(highlightColor);
        return strokePaint;
    }
	
	public void resizeWidth(float w) {
        // The width seen on the first call becomes the floor. With a floor of 100, a request of 80
        // gives 100 and a request of 130 gives 130.
        if (minWidth == 0) minWidth = getWidth();
		setWidth((w > minWidth) ? w : minWidth);
		updatePath();
	}
	
	public void autoFit() {
		// Group-flagged boxes keep their size; their text is fitted by shrinking the font in
		// `getTextSize` instead.
		if (isGroupFlagged()) {
            return;
        }
		updatePaint();
		updateFitMode();
        if (minWidth == 0) minWidth = getWidth();
        if (minHeight == 0) minHeight = getHeight2();

		if (autoWrap && (AnnotationState.getInstance().getMode() != 1)) { // Adjust width to fit value
            // The measured width is truncated to a whole number before clamping. For example, 57.8
            // becomes 57, and with minWidth 80 the width is set to 80.
            float widthSize = (int) textPaint.measureText(getValue());
            widthSize = widthSize > minWidth ? widthSize : minWidth;
            setWidth(widthSize);
		} else { //Adjust height to fit value
            // Mode 1 sizes to the placeholder height; other modes size to the value's height,
            // never below minHeight.
            float heightSize = (AnnotationState.getInstance().getMode() == 1) ? getPlaceholderHeight() : getValueHeight();
            heightSize = (heightSize > minHeight)? heightSize : minHeight;
            setHeight(heightSize);
		}
		updatePath();
	}
	
	@Override
	protected float getTextSize() {
        // Group-flagged boxes step the unscaled size down by 1 until the text fits, then store and
        // return it scaled. Multi-line boxes test the width of one line against textWidth;
        // single-line boxes test the value height against textHeight. Starting at 6.5 that never
        // fits, the loop tries 6.5, then 5.5, exits, and the size is clamped to 6.
        if (isGroupFlagged()) {
            if (this.textPaint == null) updatePaint();
            if (this.textPaint != null) {
                // Iterate to find the maximum unscaled text size that fits
                float fontSize = getFontSize()/scale;

                while (fontSize > 6.0f) {
                    this.textPaint.setTextSize(fontSize * scale);

                    if (isMultiLine()) {
                        if (this.textPaint.measureText(getValue()) <= textWidth) {
                            break;
                        }
                    } else {
                        float requiredHeight = getValueHeight();
                        if (requiredHeight <= textHeight) {
                            break;
                        }
                    }
                    fontSize -= 1.0f;
                }

                if (fontSize < 6.0f) {
                    fontSize = 6.0f;
                }
                setFontSize(fontSize * scale);
                return fontSize * scale;
            }
        }
		return super.getTextSize();
	}
	
	@Override
	public float getFontSize() {return super.getFontSize();}
	
	@Override
	public String getValue() {
        // Modes 0 and 1 return the stored value untouched. Other modes return a trimmed value, or,
        // when it is empty or the literal text "null", a value resolved from the form templates by
        // element id and unique id.
        if ((AnnotationState.getInstance().getMode() == 1) ||
            (AnnotationState.getInstance().getMode() == 0)) {
            return super.getValue();
        } else {
            if(!TextUtils.isEmpty(value) && !value.equals("null")) {
                return trimNbsp(super.getValue());
            } else {
                return trimNbsp(app.util3.FormTemplates.resolveFieldValue(getElementId(), value, getUniqueId()));
            }
        }
	}

    public String getDefaultText() {
        return "";
    }

    @Override
    public void drawContent(android.graphics.Canvas canvas)
    {
        // Draws without the editing border; see the drawBorder branches in `drawText`.
        drawText(canvas, false);
    }

    void updateFitMode() {
        // Mode 1 and read-only boxes always wrap; other boxes wrap only when multi-line.
        if (AnnotationState.getInstance().getMode() == 1) {
            autoWrap = true;
        } else {
            if (isReadOnly()) {
                autoWrap = true;
            } else {
                autoWrap = this.isMultiLine();
            }
        }
    }
    
    
    @Override
    public RectF getBounds() {
        // When delegating, hit area and bounds are effect's, so the mode 4 border in `drawText`
        // follows effect too.
        if (usesSignRenderer() && effect != null) {
            return effect.getBounds();
        } else {
            return super.getBounds();
        }
    }
    
    /**
     * Decides per mode whether effect takes over. Mode 1 always uses it; mode 3 uses it
     * unless the shape is a signature field or group; mode 2 uses it only for an empty value that
     * is not editable; mode 4 only for an empty, group-flagged, unflagged non-placeholder. Every
     * other case draws as plain text.
     */
    protected boolean usesSignRenderer()
    {
        if (AnnotationState.getInstance().getMode() == 1) {
            return true;
        } else if (AnnotationState.getInstance().getMode() == 3) {
            return !isSignPlaceholder();
        } else if ((AnnotationState.getInstance().getMode() == 2) &&
                   (TextUtils.isEmpty(this.getValue()))) {
            if (isGroupFlagged())
            {
                if (AnnotationState.getInstance().getFlag(this.getUniqueId()) || isSignPlaceholder())
                    return false;
            }
            return !isEditable();
        } else if ((AnnotationState.getInstance().getMode() == 4) &&
                   (isGroupFlagged()) &&
                   (TextUtils.isEmpty(this.getValue())) &&
                   (!AnnotationState.getInstance().getFlag(this.getUniqueId())) &&
                   (!isSignPlaceholder())) {
            return true;
        }

        return false;
    }
    
    @Override
    public boolean isGroup() {
        // A group-flagged box whose flag is not set always counts as a group; otherwise it does
        // only while it holds a value.
        if (isGroupFlagged() && !isFlagSet()) return true;
        else return (!TextUtils.isEmpty(this.getValue()));
    }
    
    @Override
    public void dragHandle(float x, float y) {
        // The only handle is the top-right corner. Moving it changes the width by the x shift and
        // the height by the opposite of the y shift, keeping the bottom edge fixed. For example,
        // with textX 100, width 200 and the handle at x 300, dragging to x 320 gives width 220,
        // while dragging to x 120 gives 20, which is clamped to 40 at scale 1 with the handle put
        // at 140.
        float oldY = textY;
        float ratio = textWidth/textHeight;
        float bottomY = textY + textHeight;

        float width = textWidth - selectedHandle.x + x;
        float height = textHeight + selectedHandle.y - y;

        float MIN_WIDTH = 40.f * scale;
        float MIN_HEIGHT = 10.f * scale;

        if (width < MIN_WIDTH) {
            width = MIN_WIDTH;
            selectedHandle.x = textX + width;
        } else {
            selectedHandle.x = x;
        }

        if (height < MIN_HEIGHT) {
            height = MIN_HEIGHT;
            selectedHandle.y = textY = bottomY - height;
        } else {
            selectedHandle.y = textY = y;
        }

        if (isProportional()) width = height * ratio;
        // If the new box would leave the page bounds, the handle and textY go back to their old
        // values and nothing else changes.
        if (!AnnotationState.getInstance().getBounds().contains(new RectF(textX, textY, textX + width, textY + height))) {
            selectedHandle.x = textX + textWidth; selectedHandle.y = textY = oldY;
            return;
        }

        float fontSize = getFontSize();
        setFontSize(fontSize);
        textWidth = width;
        // The height never drops below what the content needs, in mode 1 the placeholder and
        // otherwise the value.
        float newHeight = (AnnotationState.getInstance().getMode() == 1) ? getPlaceholderHeight() : getValueHeight();
        if (newHeight > height) {
            textHeight = newHeight;
        } else {
            textHeight = height;
        }
        selectedHandle.x = textX + textWidth;
        
        updatePath();
        
        // effect gets the box's final geometry so the delegated drawing matches the text box.
        if (usesSignRenderer() && effect != null) {
            effect.setX(textX); effect.setY(textY); effect.setWidth(textWidth); effect.setHeight(textHeight);
            effect.updatePath();
        }
    }
	
	@Override
    public void scale3(float scaleX) {
	    // Both floors are cleared so the next fit captures them again at the new scale.
	    minWidth = minHeight = 0.0f;
		super.scale3(scaleX);
	}
	
	@Override
    protected void drawHandles(Canvas canvas)
    {
        // No handles in mode 3. Each handle bitmap is centred on its point.
        if (AnnotationState.getInstance().getMode() == 3) return;
        List<PointF> handles = getHandles();
        if (handles != null) {
            for (PointF handle: handles) {
                Bitmap dot = BitmapFactory.decodeResource(AnnotationState.getInstance().getResources(), IconResources.HANDLE_DOT);
                canvas.drawBitmap(dot, handle.x - (dot.getWidth() / 2), handle.y - (dot.getHeight() / 2), new Paint());
            }
        }
    }
    
	@Override
    public void draw(Canvas canvas) {
        // Delegated drawing uses the highlight colour and returns early, skipping the border and
        // the text pass below.
        if (usesSignRenderer()) {
            if (effect == null) onUpdate();
            effect.setOverrideColor(highlightColor);
            effect.draw(canvas);
            return;
        } else {
            int placeholderCornerRadius = AnnotationState.getInstance().getResources().getDimensionPixelSize(PresenceResIds.RES_ID_SECOND);
    
            if (AnnotationState.getInstance().getMode() == 4) {
                RectF rect = new RectF(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom);
                canvas.drawRoundRect(rect, placeholderCornerRadius, placeholderCornerRadius, createStrokePaint());
                if (showHandles()) {
                    drawHandles(canvas);
                }
            } else {
                if (!isEditable()) {
                    // A non-editable box is refitted to its value before its border is drawn, so
                    // the border matches the fitted size.
                    if (!TextUtils.isEmpty(this.getValue())) autoFit();
                    RectF rect = new RectF(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom);
                    canvas.drawRoundRect(rect, placeholderCornerRadius, placeholderCornerRadius, createStrokePaint());
                }
            }
                
        }
        
        drawText(canvas, true);
    }

    @Override
    public boolean isReadOnly() {
	    // Read-only means the form templates do not match this field, it is not group-flagged, and
	    // its unscaled height is at most 14.05. For example, textHeight 28 at scale 2 gives 14,
	    // which qualifies.
	    return (!FormTemplates.matchesElement(getElementId(), getUniqueId())) &&
               (!isGroupFlagged() && (textHeight/scale <= 14.05));
	}
	
	@Override
    public int getDepth() {
	    // Reports 90, higher than the 30 reported by `SignatureElement`.
	    return 90;
	}
}
