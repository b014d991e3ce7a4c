/*
 * Holds a line as two PointF ends that belong to the element for its whole life. Every setter,
 * move, drag and copy changes them in place and then rebuilds the path. The handles it hands out
 * are those same two objects, which is how dragHandle tells which end was picked. Output is a
 * single SVG line tag with a stroke-only style.
 */
package app.annotation.element;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.annotation.ToolType;

/**
 * A straight line from (x1, y1) to (x2, y2); its two ends are its handles.
 */
public class SvgLine extends SvgElement {
    /**
     * Final and only ever changed in place, so handle references held elsewhere keep pointing at
     * the live ends.
     */
    private final PointF start = new PointF();
    private final PointF end = new PointF();

    public float getX1() {
        return start.x;
    }

    public float getY1() {
        return start.y;
    }

    public float getX2() {
        return end.x;
    }

    public float getY2() {
        return end.y;
    }

    public void setX1(float x1) {
        // Each setter rebuilds the whole path, so setting all four coordinates rebuilds it four
        // times; the last rebuild leaves it complete.
        start.x = x1;
        updatePath();
    }

    public void setY1(float y1) {
        start.y = y1;
        updatePath();
    }

    public void setX2(float x2) {
        end.x = x2;
        updatePath();
    }

    public void setY2(float y2) {
        end.y = y2;
        updatePath();
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgLine;
    }

    @Override
    public ToolType getToolType() {
        return ToolType.Line;
    }

    @Override
    public void updatePath() {
        if (path == null) {
            path = new Path();
        }
        path.reset();
        path.moveTo(start.x, start.y);
        path.lineTo(end.x, end.y);
        setPath(path);
    }

    @Override
    public List<PointF> getHandles() {
        List<PointF> result = new ArrayList<>(2);
        // The live points, not copies, so dragging a returned handle moves the line directly.
        result.add(start);
        result.add(end);
        return result;
    }

    @Override
    public void translate(float dx, float dy) {
        start.offset(dx, dy);
        end.offset(dx, dy);
        updatePath();
    }

    @Override
    public void dragHandle(float x, float y) {
        // Compared by identity: only one of the two handles from getHandles qualifies, and any
        // other selection is ignored.
        if (selectedHandle == start || selectedHandle == end) {
            selectedHandle.set(x, y);
            updatePath();
        }
    }

    @Override
    public void copyFrom(SvgElement original) {
        super.copyFrom(original);
        if (original instanceof SvgLine) {
            SvgLine line = (SvgLine) original;
            // Copies the values into this line's own points rather than sharing the original's
            // objects.
            start.set(line.start);
            end.set(line.end);
        }
    }

    @Override
    public String toSvgString() {
        String stroke = "none";
        if (getStrokeColor() != null) {
            stroke = String.format(Locale.US, "rgb(%d,%d,%d)", Color.red(getStrokeColor()), Color.green(getStrokeColor()), Color.blue(getStrokeColor()));
        }
        // %.0f rounds coordinates to whole numbers, so 10.6 becomes 11. This is coarser than the
        // one decimal that path output uses.
        return String.format(Locale.US, "<line x1=\"%.0f\" y1=\"%.0f\" x2=\"%.0f\" y2=\"%.0f\" style=\"stroke:%s;stroke-opacity:%f;stroke-width:%d;\"/>",
                start.x, start.y, end.x, end.y, stroke, getStrokeAlpha() * 1.0 / 255, (int) getStrokeWidth());
    }
}
