/*
 * An open polyline element built from a list of points. translate2 and scale3 change each point
 * and rebuild the path, and updatePath joins the points in order without closing, so the last
 * point is never linked back to the first. drawContent builds the path on first use, then fills
 * and strokes it with whichever paints are non-null. addPoint only appends, and a path that is
 * already built keeps its old shape until updatePath runs.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import app.annotation.ToolType;

import java.util.ArrayList;
import java.util.List;

public class SvgPolyline extends SvgElement {

    private ArrayList<PointF> points = new ArrayList<>();

    @Override
    public void translate2(float x, float y) {
        for (PointF point : points) {
            point.x += x;
            point.y += y;
        }
        updatePath();
    }

    @Override
    public void scale3(float scale) {
        super.scale3(scale);
        for (PointF point : points) {
            point.x *= scale;
            point.y *= scale;
        }
        updatePath();
    }

    @Override
    public void copyFrom(SvgElement other) {
        super.copyFrom(other);
        // The cast assumes that other is an SvgPolyline.
        SvgPolyline otherRect = (SvgPolyline) other;
        // Deep copy, so moving or scaling this polyline never moves the source's points.
        points = new ArrayList<>(otherRect.getPoints().size());
        for (PointF point : otherRect.getPoints()) {
            points.add(new PointF(point.x, point.y));
        }
    }

    @Override
    public void drawContent(Canvas canvas) {
        if (!isDrawable()) return;
        if (path == null) {
            updatePath();
        }

        Paint fillPaint = createFillPaint();
        // The fill is drawn before the stroke so that the line lies on top.
        if (fillPaint != null) {
            canvas.drawPath(path, fillPaint);
        }
        Paint borderPaint = createStrokePaint();
        if (borderPaint != null) {
            canvas.drawPath(path, borderPaint);
        }
    }

    @Override
    public ToolType getToolType() {
        return ToolType.None;
    }

    /**
     * Returns the live list, so a change made through it alters this polyline and needs updatePath
     * before it shows.
     */
    public List<PointF> getPoints() {
        return points;
    }

    @Override
    public void updatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }
        boolean first = true;
        for (PointF point : getPoints()) {
            // The first point starts the path with moveTo, and each later point adds a straight
            // segment, e.g. three points give two segments.
            if (first) {
                path.moveTo(point.x, point.y);
                first = false;
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        setPath(path);
    }

    @Override
    public String toSvgString() {
        return null;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgPolyline;
    }

    public void addPoint(float x, float y) {
        points.add(new PointF(x, y));
    }
}
