/*
 * Groups child SVG elements under one rotation, scale and centre, and writes them as an SVG <g>
 * element whose transform turns and scales the children about the centre of their combined bounds.
 * toSvgString and getBounds recompute that centre from getChildrenBounds, and applyTransform uses
 * the same point on the canvas, so the saved and drawn forms share one pivot. Moving, drawing and
 * reference collection walk the children in list order and delegate to each child. Drawing wraps
 * all children in one canvas save and restore.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import app.annotation.ToolType;
import xml.XmlEscape;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GroupElement extends SvgElement {

    /**
     * Degrees; rotation and scale are applied about the centre of the children's combined bounds.
     */
    private float rotation = 0.0f;
    /**
     * Overwritten from the children's bounds by toSvgString and getBounds, and shifted by
     * translate2.
     */
    protected PointF center = new PointF();
    private float scale = 1;

    private View view = null;
    public GroupElement() {
        super();
    }

    @Override
    public String toSvgString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("<g ");

        String attStr = getAttributesString();
        if (attStr.length() > 0) {
            buffer.append(attStr);
        }

        // The centre is recomputed before writing, so the transform matches the current children.
        RectF rect = getChildrenBounds();
        setCenter(new PointF(rect.centerX(), rect.centerY()));
        // SVG applies the transform rightmost first: scale(s), then translate(c(1-s)), then rotate
        // about c, so a point p lands at c + s(p - c) before rotating. Example: with centre (100,
        // 50) and scale 2 the translate is (-100, -50), and (100, 50) maps to (200 - 100, 100 -
        // 50), staying put.
        buffer.append(String.format(Locale.US," transform=\"rotate(%.3f, %.3f, %.3f) translate(%.3f, %.3f) scale(%.3f)\"",getRotation(), getCenter().x, getCenter().y,(double) getCenter().x* (1-(double) getScale()),(double) getCenter().y* (1-(double) getScale()), getScale()));
        if ( this.getElementId() != null && this.getElementId().length() > 0 ) {
            buffer.append(" id=\""+this.getElementId()+"\" ");
        }
        buffer.append(">");


        // Children are appended in list order, and empty markup is skipped.
        if(getChildren() != null && getChildren().size() > 0) {
            for(SvgElement element : getChildren()) {
                String str = element.toSvgString();
                if ( str != null && str.length() != 0) {
                    buffer.append(str);
                }
            }
        }
        buffer.append(" </g>");
        return buffer.toString();
    }

    @Override
    public void translate2(float x, float y) {

        center = new PointF(center.x + x, center.y + y);

        for(SvgElement element : getChildren() ) {
            element.translate2(x, y);
        }

    }

    /**
     * The canvas calls compose so that a point p is drawn at c + scale * rotate(p - c), with c the
     * centre of the children's current bounds, which matches the SVG transform.
     */
    protected void applyTransform(Canvas canvas) {
        RectF rect = getChildrenBounds();
        PointF center = new PointF(rect.centerX(), rect.centerY());
        canvas.translate(center.x, center.y);
        canvas.scale(scale, scale);
        canvas.rotate(rotation);
        canvas.translate(-center.x, -center.y);

    }

    /**
     * When init is true, image children are drawn with their border through drawWithBorder;
     * drawContent passes false.
     */
    protected void drawChildren(Canvas canvas, boolean init) {

        if ( !isDrawable() ) {
            return;
        }

        canvas.save();
        applyTransform(canvas);

        for(SvgElement  element : getChildren()) {

            // Each child's visible flag is cleared while it draws and then put back, so its own
            // value survives the call.
            boolean visible = element.isVisible();
            element.setVisible(false);

            if (element.getToolType() == ToolType.Image && init) {
                ((ImageElement) element).drawWithBorder(canvas, element.getFallbackPaint());
            } else {
                element.drawContent(canvas);
            }

            element.setVisible(visible);
        }


        canvas.restore();

    }


    /**
     * Starts from an empty rect; RectF.union replaces an empty rect with the first non-empty child
     * bounds and grows it after that. Audio children and children whose getBounds throws do not
     * count, and with none left the result is (0, 0, 0, 0).
     */
    public RectF getChildrenBounds() {

        RectF rect = new RectF();


        List<SvgElement> children = getChildren();

        for(SvgElement element : children ) {
            try {
                if (element instanceof AudioElement ) {
                    continue;
                }
                rect.union(element.getBounds());
            } catch( Exception e ) {
                // children whose bounds cannot be computed are skipped
            }
        }
        return rect;
    }

    /**
     * Removes transform from the attributes map itself, since toSvgString writes its own; the rest
     * are written as key="value" with escaped values, the first with a leading space.
     */
    public String getAttributesString() {

        if (attributes == null || attributes.size() == 0) {
            return "";
        }

        attributes.remove("transform");
        if (attributes.size() == 0) {
            return "";
        }

        Boolean first = true;
        StringBuffer buffer = new StringBuffer();
        Iterator<Map.Entry<String, String>> iterator = attributes.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            Object key       = entry.getKey();
            String value     = XmlEscape.escape(entry.getValue());

            if (first) {
                first = false;
                buffer.append(String.format(Locale.US," %s=\"%s\" ",key,value));

            } else {
                buffer.append(String.format(Locale.US,"%s=\"%s\" ",key,value));
            }
        }
        return buffer.toString();
    }

    public AudioBubbleElement copy() {
        AudioBubbleElement clone = new AudioBubbleElement();
        clone.copyFrom(this);
        return clone;
    }

    /**
     * Maps the children's bounds through rotate, translate and scale, keeps only the resulting
     * width and height, and centres them on the children's centre, which is also stored in center.
     * Example: 100 by 50 children rotated 90 degrees at scale 1 give a 50 by 100 box around the
     * same centre.
     */
    @Override
    public RectF getBounds() {

        RectF tmpRect = getChildrenBounds();
        RectF retRect = new RectF();
        Matrix matrix = new Matrix();

        matrix.postRotate(this.rotation);
        center.x = tmpRect.centerX();
        center.y = tmpRect.centerY();

        matrix.postTranslate(center.x, center.y);
        matrix.postScale(scale, scale);

        matrix.mapRect(retRect, tmpRect);

        float width = retRect.width();
        float height = retRect.height();

        RectF drawingRectF = new RectF(center.x - width / 2, center.y - height / 2, center.x
            + width / 2, center.y + height / 2);

        return drawingRectF;
    }

    /**
     * Each child fills fresh lists, which are appended only if the child reported a path. The
     * result is true when filePaths ends non-empty, which also counts entries the caller passed
     * in; null lists or no children give false.
     */
    @Override
    public boolean collectReferences(ArrayList<String> fileNames, ArrayList<String> filePaths) {

        if ( fileNames == null || filePaths == null ) {
            return false;
        }

        List<SvgElement> children = getChildren();

        if ( children == null || children.size() == 0 ) {
            return false;
        }

        Iterator<SvgElement> iterator = children.iterator();
        while ( iterator.hasNext() ) {
             SvgElement element = iterator.next();

             ArrayList<String> names = new ArrayList<>();
             ArrayList<String> paths = new ArrayList<>();

             element.collectReferences(names, paths);
             if (paths.size() > 0 ) {
                 fileNames.addAll(names);
                 filePaths.addAll(paths);
             }
        }

        if ( filePaths.size() > 0 ) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasReferences() {
        ArrayList<String> fileNames = new ArrayList<>();
        ArrayList<String> filePaths = new ArrayList<>();
        collectReferences(fileNames, filePaths);

        return fileNames.size() > 0 ;
    }

    /**
     * Input that is not a GroupElement is ignored; the centre gets its own PointF, while the view
     * reference is shared.
     */
    @Override
    public void copyFrom(SvgElement element) {
        if ( element == null || !(element instanceof GroupElement)) {
            return;
        }
        GroupElement groupElement = (GroupElement) element;
        super.copyFrom(groupElement);

        rotation = (groupElement).rotation;
        center = new PointF(groupElement.center.x, groupElement.center.y);
        scale = groupElement.scale;
        view = ((GroupElement) element).view;

    }

    @Override
    public ToolType getToolType() {
        return ToolType.None;
    }

    public PointF getCenter() {
        return center;
    }

    public float getRotation() {
        return rotation;
    }

    public float getScale() {
        return scale;
    }

    public void setCenter(PointF center) {
        this.center = center;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgGroup;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public void drawContent(Canvas canvas) {
        drawChildren(canvas, false);
    }
}
