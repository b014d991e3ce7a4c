/*
 * Keeps the shared state of a drawable annotation shape: stroke and fill settings, an optional
 * CSS-like Style parsed from a string, a Path with cached bounds, and an optional tree of children
 * with a parent link. Subclasses rebuild the path in updatePath and hand it to setPath. getBounds
 * derives bounds from that path, and the bounds drive hit testing, invalidation rectangles and the
 * clip check against the AnnotationState singleton. Lock state, model listener and completion
 * callbacks walk the child tree. clone() delegates to copyFrom, so a copy gets its own Path,
 * bounds, attribute map and child list.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.annotation.AnnotationState;
import app.annotation.ToolType;
import app.meet3.ResultListener;
import listener.ElementModelListener;
import app.model.BinderEntity;
import app.model.SignatureRequest;

public abstract class SvgElement extends AppSession implements Serializable {
    private static final String TAG = "SvgElement";
    private static int handleStrokeWidth = 2;
    /**
     * Radius in unscaled units of the drawn handle ring; multiplied by scale when drawing and when
     * padding the invalidation rectangle.
     */
    protected static int handleRadius = 24;
    private static int handleDotRadius = 10;
    protected Paint fallbackPaint;
    protected Paint handlePaint;
    protected TextBox effect;
    protected ElementModelListener transform;
    protected Paint outlinePaint = new Paint();
    /**
     * Set by selectHandleAt to one of the points returned by getHandles, and read by subclasses'
     * dragHandle to find which corner is being dragged.
     */
    protected PointF selectedHandle;
    private boolean hidden = false;
    protected float strokeWidth = 2f;
    private Paint.Cap strokeCap = Paint.Cap.ROUND;
    private Style style;
    private String elementId;
    private String uniqueId;
    public float scale = 1f;
    private Integer fillColor;
    protected Path path = null;
    /**
     * Kept in step with path by setPath, and copied into a separate RectF by copyFrom.
     */
    private RectF cachedBounds;
    private Integer strokeColor;
    private Integer strokeAlpha = 255;
    protected Map<String, String> attributes = null;
    protected int flags;
    protected String tagName;
    protected int state;
    protected String title;
    protected String description;
    protected String label;
    protected int index = -1;
    private GroupElement parent = null;
    private Boolean locked = false;
    private List<SvgElement> children = null;
    private Paint drawPaint = new Paint();
    /**
     * Counter of children that have reported success, shared by all listeners created in one
     * completeChildren call.
     */
    private int completedChildren = 0;
    private boolean editable = false;
    private boolean visible;

    public enum ElementType {
        svgGroup,
        svgPath,
        svgRect,
        svgCircle,
        svgEllipse,
        svgLine,
        svgPolyline,
        svgPolygon,
        svgText,
        svgImage,
        svgAudio
    }

    /**
     * Created lazily on first use and then reused: a half-transparent (alpha 127) grey fill.
     */
    protected Paint getFallbackPaint() {
        if (fallbackPaint == null) {
            fallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fallbackPaint.setStyle(Paint.Style.FILL);
            fallbackPaint.setColor(Color.GRAY);
            fallbackPaint.setAlpha(127);
        }
        return fallbackPaint;
    }


    public int getDepth() {
        return 0;
    }

    /**
     * Rounds the bounds outward to whole pixels, then pads every side. At scale 1 the padding is
     * round(24 * 1) + 1 = 25, enough to cover a handle ring of radius 24 whose centre lies on the
     * bounds' edge.
     */
    public Rect getInvalidRect() {
        Rect rect = new Rect();
        getBounds().roundOut(rect);
        int handleMaxSize = Math.round(handleRadius * scale) + 1;
        rect.left -= handleMaxSize;
        rect.top -= handleMaxSize;
        rect.right += handleMaxSize;
        rect.bottom += handleMaxSize;

        return rect;
    }

    /**
     * Calls listener.onSuccess once every child has reported success, or at once when there are no
     * children. A child that reports an error is logged and the error is passed on to the
     * listener. The counter is reset on each call, so overlapping
     * calls on the same element share it.
     */
    public void completeChildren(final ResultListener<Void> listener) {

        if (children != null && children.size() > 0) {
            completedChildren = 0;

            for (SvgElement element : children) {
                element.completeChildren(new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        ++completedChildren;

                        // Success fires only when the count reaches the list size, so a child that
                        // never reports keeps the listener waiting.
                        if (completedChildren == children.size()) {
                            listener.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        Log.d(TAG, "onError() called with: errorCode = [" + i + "], message = [" + s + "]");
                        listener.onError(i, s);
                    }

                });
            }
        } else {
            listener.onSuccess(null);
        }

    }

    /**
     * path is assigned before getBounds runs. Because getBounds sees a non-null path, it does not
     * call back into updatePath, which in subclasses calls setPath again.
     */
    public void setPath(Path path) {
        this.path = path;
        if (path != null) {
            if (cachedBounds == null) {
                cachedBounds = new RectF();
            }
            // The cached value includes the stroke padding that getBounds adds.
            cachedBounds.set(getBounds());
        } else if (cachedBounds != null) {
            cachedBounds.setEmpty();
        }
    }

    /**
     * Applies the flag to this element and recursively to every descendant.
     */
    public void setLocked(boolean value) {
        locked = value;
        if (getChildren() != null) {
            for (SvgElement element : children) {
                element.setLocked(value);
            }
        }
    }

    /**
     * An element counts as locked if its own flag or the flag of any ancestor is set, because each
     * level ORs in its parent's result.
     */
    public Boolean isLocked() {
        if (getParent() != null) {
            return locked || getParent().isLocked();
        }
        return locked;
    }

    /**
     * Returns -1 when AnnotationState has no entry for the value, otherwise that entry's pending
     * count.
     */
    protected int lookupIntValue(String value) {
        SignatureRequest request = AnnotationState.getInstance().findShape(value);
        if (request == null) {
            return -1;
        } else {
            return request.getPendingCount();
        }
    }

    /**
     * Hit radius is handleRadius * 2 = 48 units and is not multiplied by scale. Handles are tested
     * in list order, so the first one within range wins.
     */
    public boolean selectHandleAt(PointF point) {
        List<PointF> handles = getHandles();
        if (handles != null) {
            for (PointF handle : handles) {
                if (distance(point, handle) <= handleRadius * 2) {
                    selectedHandle = handle;
                    return true;
                }
            }
        }
        return false;
    }

    // Moves the element and reverts the move if it ends up outside the visible area
    public void moveWithinClip(float dx, float dy) {
        translate(dx, dy);
        if (!isInsideVisibleArea()) {
            translate(-dx, -dy);
        }
    }

    private float distance(PointF first, PointF second) {
        return (float) Math.sqrt(Math.pow(first.x - second.x, 2.0) + Math.pow(first.y - second.y, 2.0));
    }

    /**
     * Returns null when cloning throws, after logging the exception.
     */
    public SvgElement cloneElement() {
        try {
            SvgElement element = (SvgElement) clone();
            return element;
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "cloneElement: ", e);
        }
        return null;
    }

    /**
     * Style and colors are shared with the original; cachedBounds and path are copied. Children are
     * cloned one by one and re-parented to this object, which therefore must be a GroupElement
     * whenever the original has children.
     */
    public void copyFrom(SvgElement original) {
        super.copyBaseFrom(original);
        this.elementId = original.elementId;
        this.uniqueId = original.uniqueId;
        this.style = original.style;
        // A separate RectF, so setPath on either element leaves the other's bounds alone.
        this.cachedBounds = original.cachedBounds != null ? new RectF(original.cachedBounds) : null;
        this.strokeColor = original.strokeColor;
        this.strokeAlpha = original.strokeAlpha;
        this.strokeCap = original.strokeCap;
        this.strokeWidth = original.strokeWidth;
        this.fillColor = original.fillColor;
        // A separate Path, so updatePath() in subclasses rewinding it leaves the original's shape
        // alone.
        this.path = original.path != null ? new Path(original.path) : null;
        this.hidden = original.hidden;
        if (original.children != null) {

            this.children = new ArrayList<SvgElement>();
            for (SvgElement e : original.children) {
                SvgElement ee = e.cloneElement();
                ee.setParent((GroupElement) this);
                this.children.add(ee);
            }
        }
        if (original.attributes != null) {
            this.attributes = new HashMap<String, String>(original.attributes);
        } else {
            this.attributes = null;
        }

        // The element's own flag is copied, not the value inherited through isLocked.
        this.locked = original.locked;

        // When the original has no effect, or cloning it fails, this element's effect keeps
        // whatever value it already had.
        if (original.effect != null) {
            try {
                this.effect = (TextBox) original.effect.clone();
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "Error when clone element", e);
            }
        }
    }

    /**
     * A null bounds rectangle in AnnotationState means there is no clip, so every rectangle
     * passes.
     */
    protected boolean isInsideClip(RectF cr) {
        return AnnotationState.getInstance().getBounds() == null || AnnotationState.getInstance().getBounds().contains(cr);
    }

    /**
     * The same listener instance is passed down to every descendant.
     */
    public void setModelListener(ElementModelListener transform) {
        this.transform = transform;
        if (children != null) {
            for (SvgElement child : children) {
                child.setModelListener(transform);
            }
        }
    }

    /* ### sub classes should override these ### */

    public String toSvgString() {
        return "";
    }

    public String getStyleString() {
        return "";
    }

    /**
     * Replaces any earlier Style. A null string gives a Style with no properties, so both colour
     * lookups then return null.
     */
    public void setStyleString(String styleString) {
        style = new Style(styleString);
    }

    public abstract ToolType getToolType();

    /**
     * Hit test against the stroke-padded bounding box, not the exact shape.
     */
    public boolean containsPoint(float x, float y) {
        RectF bounds = getBounds();
        return bounds.contains(x, y);
    }

    public void updatePath() {

    }

    public List<PointF> getHandles() {
        return null;
    }

    public void onUpdate() {

    }

    public void translate(float dx, float dy) {
        translate2(dx, dy);
    }

    public void dragBy(float dx, float dy, boolean clamp) {
        translate(dx, dy);
    }

    /**
     * scale is set to the factor, but strokeWidth is multiplied. Two calls with factor 2 on a
     * width of 2 leave scale at 2 and width at 8.
     */
    public void applyScale(float factor) {
        scale = factor;
        strokeWidth = strokeWidth * factor;
    }

    public void dragHandle(float x, float y) {
    }

    /**
     * @return fill color set by the user, otherwise the fill color from the style.
     */
    public Integer getFillColor() {
        return fillColor != null ? fillColor : (style != null ? style.parseColor("fill") : null);
    }

    /**
     * Returns null when neither a user fill nor a style fill colour exists, so callers can skip
     * the fill entirely.
     */
    Paint createFillPaint() {
        Integer color = getFillColor();
        if (color != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            return paint;
        } else {
            return null;
        }
    }

    /**
     * @return stroke color set by the user, otherwise the stroke color from the style.
     */
    public Integer getStrokeColor() {
        return strokeColor != null ? strokeColor : (style != null ? style.parseColor("stroke") : null);
    }

    Paint createStrokePaint() {
        Integer color = getStrokeColor();
        if (color != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
            // setAlpha runs after setColor, so strokeAlpha replaces the colour's own alpha
            // channel.
            paint.setAlpha(strokeAlpha);

            paint.setStrokeCap(strokeCap);
            return paint;
        } else {
            return null;
        }
    }

    /**
     * In mode 1, shapes without a matching request are allowed; otherwise the match must equal the
     * current shape. In mode 2, the match must equal the selected shape. Mode 3 rejects
     * everything, and any other mode allows everything.
     */
    protected boolean isAllowedInMode(String shapeType) {
        if (AnnotationState.getInstance().getMode() == 1) {
            BinderEntity shape = AnnotationState.getInstance().getCurrentShape();
            SignatureRequest request = AnnotationState.getInstance().findShape(shapeType);
            if (request == null) {
                return true;
            }
            if (shape != null) {
                return shape.equals(request);
            } else {
                return false;
            }
        } else {
            if (AnnotationState.getInstance().getMode() == 3) {
                return false;
            } else {
                if (AnnotationState.getInstance().getMode() == 2) {
                    BinderEntity sel = AnnotationState.getInstance().getSelectedShape();
                    SignatureRequest approver = AnnotationState.getInstance().findShape(shapeType);
                    if (sel != null && approver != null && sel.equals(approver)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /* ### some generic implementations */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone() gives a field-by-field copy; copyFrom then replaces the shared Path,
        // bounds, map and children with separate ones.
        SvgElement element = (SvgElement) super.clone();
        element.copyFrom(this);
        return element;
    }

    @Override
    public RectF getBounds() {
        // The base updatePath does nothing, so without a subclass override the bounds stay empty
        // at (0,0,0,0).
        if (path == null) {
            updatePath();
        }
        RectF bounds = new RectF();
        if (path != null) {
            path.computeBounds(bounds, true);
        }
        // Pads by the full stroke width on every side when a stroke colour exists. Path bounds
        // (10,10,50,30) with width 2 become (8,8,52,32).
        if (getStrokeColor() != null) {
            bounds.inset(-strokeWidth, -strokeWidth);
        }
        return bounds;
    }

    /**
     * Identity is the unique id alone, which may come from a parent. Elements without an id never
     * equal anything but themselves, while the inherited hashCode stays identity-based.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SvgElement)) {
            return false;
        }
        if (getUniqueId() == null) {
            return object == this;
        }
        return object != null && getUniqueId().equals(((SvgElement) object).getUniqueId());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("uniqueId = ").append(getUniqueId()).append(", ").append(getElementType());
        return sb.toString();
    }

    /**
     * A child without its own id reports the nearest ancestor's id, since each parent applies the
     * same fallback.
     */
    public String getUniqueId() {
        if (uniqueId == null && getParent() != null) {
            return getParent().getUniqueId();
        } else {
            return uniqueId;
        }
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public List<SvgElement> getChildren() {
        return children;
    }

    public GroupElement getParent() {
        return parent;
    }

    public Integer getStrokeAlpha() {
        return strokeAlpha;
    }

    public Paint.Cap getStrokeCap() {
        return strokeCap;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public Style getStyle() {
        return style;
    }

    public TextBox getEffect() {
        return effect;
    }

    /**
     * Subclasses override this; the base reports svgPath.
     */
    public ElementType getElementType() {
        return ElementType.svgPath;
    }

    public int getFlags() {
        return flags;
    }

    public String getTagName() {
        return tagName;
    }

    public boolean isGroupFlagged() {
        return state == 1;
    }

    public boolean isInsideVisibleArea() {
        return isInsideClip(getBounds());
    }

    public boolean isGroup() {
        return false;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Tests bit value 2 of the flags.
     */
    public boolean isFlagSet() {
        return (getFlags() & 2) == 2;
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean isDrawable() {
        return !isDeleted() && !hidden;
    }

    public void refresh() {
        updatePath();
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void setChildren(ArrayList<SvgElement> children) {
        this.children = children;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    protected Paint getHandlePaint() {
        if (handlePaint == null) {
            this.handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.handlePaint.setStyle(Paint.Style.FILL);
            this.handlePaint.setColor(Color.CYAN);
        }

        return handlePaint;
    }

    /**
     * Each handle is drawn as three concentric circles with the reused drawPaint: a blue ring of
     * radius 24*scale, a white disc of radius 22*scale inside it, and a blue dot of radius
     * 10*scale.
     */
    protected void drawHandles(Canvas canvas) {
        List<PointF> handles = getHandles();
        if (handles != null) {
            for (PointF handle : handles) {
                drawPaint.setAntiAlias(true);
                drawPaint.setAlpha(200);

                drawPaint.setStyle(Paint.Style.STROKE);
                drawPaint.setColor(Color.BLUE);
                drawPaint.setStrokeWidth(handleStrokeWidth * scale);
                canvas.drawCircle(handle.x, handle.y, handleRadius * scale, drawPaint);

                drawPaint.setStyle(Paint.Style.FILL);
                drawPaint.setColor(Color.WHITE);
                canvas.drawCircle(handle.x, handle.y, (handleRadius - handleStrokeWidth) * scale, drawPaint);

                drawPaint.setStyle(Paint.Style.FILL);
                drawPaint.setColor(Color.BLUE);
                canvas.drawCircle(handle.x, handle.y, handleDotRadius * scale, drawPaint);
            }
        }
    }

    /**
     * Content is drawn before handles so the handles stay on top.
     */
    public void draw(Canvas canvas) {
        drawContent(canvas);
        drawHandles(canvas);
    }

    public void drawContent(Canvas canvas) {

    }

    public void setParent(GroupElement parent) {
        this.parent = parent;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setStrokeAlpha(Integer strokeAlpha) {
        this.strokeAlpha = strokeAlpha;
    }

    public void setStrokeCap(Paint.Cap strokeCap) {
        this.strokeCap = strokeCap;
    }

    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setFillColor(Integer fill) {
        fillColor = fill;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    /**
     * Holds name/value pairs parsed from an inline style string. Only the colour properties fill
     * and stroke are read by the outer class.
     */
    public static class Style implements Serializable {
        HashMap<String, String> cssProperties = new HashMap<String, String>();

        /**
         * Drops the alpha channel; a null colour gives black.
         */
        public static String toRgbString(Integer color) {
            if (color == null) {
                return "rgb(0,0,0)";
            } else {
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                return String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
            }
        }

        /**
         * Store as is, if color has no 'A' value set to max
         *
         * @param color - parsed color value, human printable will be: #Aaarrggbb, where values As - alpha, RGB - color
         * @return color with 'A' parameter set
         */
        private Integer withOpaqueAlpha(int color) {
            return (color & 0xff_000000) == 0 ? color | 0xff_000000 : color;
        }

        public Integer parseColor(String propertyName) {
            String value = cssProperties.get(propertyName);
            if (value == null) {
                return null;
            }
            if (value.startsWith("#")) {
                Integer parsedIntValue = null;

                try {
                    // Parsed as long so values above 0x7FFFFFFF, such as "#ff000000", keep their
                    // alpha. Short forms like "#f00" are expanded to "#ff0000" first.
                    String hex = value.substring(1);
                    // Example: "#f00" becomes "ff0000", parses to 0x00ff0000, and withOpaqueAlpha
                    // turns it into opaque red 0xffff0000.
                    if (hex.length() == 3) {
                        hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                                + hex.charAt(2) + hex.charAt(2);
                    }
                    parsedIntValue = (int) Long.parseLong(hex, 16);
                } catch (NumberFormatException e) {
                    return null;
                }

                return withOpaqueAlpha(parsedIntValue);
            } else if (value.startsWith("rgb(")) {
                // Spaces, tabs, newlines and the closing parenthesis are stripped before
                // splitting. "rgb(255, 0, 0)" becomes "255,0,0", which gives 0xff0000 and then
                // opaque red.
                value = value.substring(4).replace(")", "").replace(" ", "");
                value = value.replace("\t", "").replace("\n", "");
                int r, g, b;
                Integer result = null;

                try {
                    String[] parts = value.split(",");
                    // Anything other than exactly three comma-separated parts gives null.
                    if (parts.length != 3) {
                        return null;
                    }
                    r = Integer.parseInt(parts[0], 10);
                    g = Integer.parseInt(parts[1], 10);
                    b = Integer.parseInt(parts[2], 10);

                    result = (r << 16) | (g << 8) | b;
                } catch (NumberFormatException e) {
                    return null;
                }

                return withOpaqueAlpha(result);
            } else if (value.startsWith("rgba(")) {
                // Alpha must be a decimal integer. "rgba(255,0,0,128)" gives 0x80ff0000, while a
                // fractional alpha such as "0.5" throws NumberFormatException and yields null.
                value = value.substring(5).replace(")", "").replace(" ", "");
                value = value.replace("\t", "").replace("\n", "");
                int r, g, b, a;
                Integer result = null;

                try {
                    String[] parts = value.split(",");
                    if (parts.length != 4) {
                        return null;
                    }
                    r = Integer.parseInt(parts[0], 10);
                    g = Integer.parseInt(parts[1], 10);
                    b = Integer.parseInt(parts[2], 10);
                    a = Integer.parseInt(parts[3], 10);

                    result = (a << 24) | (r << 16) | (g << 8) | b;
                } catch (NumberFormatException e) {
                    return null;
                }

                // The result is returned without withOpaqueAlpha, so an alpha of 0 stays fully
                // transparent.
                return result;
            }

            return null;
        }

        /**
         * Declarations are split on ";", then each one on ":" or, failing that, on "=". Example:
         * "fill:#f00; stroke=blue" stores fill as #f00 and stroke as blue. Pieces that do not
         * split into exactly two parts are dropped, and a later duplicate name overwrites an
         * earlier one.
         */
        private Style(String styleString) {
            if (styleString == null) return;
            String[] properties = styleString.split(";");
            for (String p : properties) {
                String[] parts = p.split(":");
                if (parts.length == 2) {
                    cssProperties.put(parts[0].trim(), parts[1].trim());
                } else {
                    parts = p.split("=");
                    if (parts.length == 2) {
                        cssProperties.put(parts[0].trim(), parts[1].trim());
                    }
                }
            }
        }

        public String getProperty(String name) {
            return cssProperties.get(name);
        }
    }
}
