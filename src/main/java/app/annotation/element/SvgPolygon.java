/*
 * A closed polygon element built from a list of points. Moving and scaling change each point and
 * rebuild the path, and updatePath draws a line from each point to the next, then closes back to
 * the first. drawContent builds the path on first use, then fills and strokes it with whichever
 * paints are non-null. addPoint only appends, so a path that already exists keeps its old shape
 * until updatePath runs.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import app.annotation.ToolType;

import java.util.ArrayList;
import java.util.List;

public class SvgPolygon extends SvgElement {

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
        // The cast assumes that other is an SvgPolygon. Each point is copied, so the two polygons
        // never share PointF objects.
        SvgPolygon otherRect = (SvgPolygon) other;
        points = new ArrayList<>(otherRect.getPoints().size());
        for(PointF point : otherRect.getPoints()) {
            points.add(new PointF(point.x, point.y));
        }
    }

    @Override
    public void drawContent(Canvas canvas) {
        if (!isDrawable()) return;
        if (path == null) {
            updatePath();
        }
        if (path != null) {
            Paint fillPaint = createFillPaint();
            // The fill is drawn before the stroke so that the outline lies on top of it.
            if (fillPaint != null) {
                canvas.drawPath(path, fillPaint);
            }
            Paint borderPaint = createStrokePaint();
            if (borderPaint != null) {
                canvas.drawPath(path, borderPaint);
            }
        }
    }

    @Override
    public ToolType getToolType() {
        return ToolType.None;
    }

    /**
     * Returns the live list, so a change made through it alters this polygon and needs updatePath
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
            if (first) {
                path.moveTo(point.x, point.y);
                first = false;
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        // close adds the edge from the last point back to the first; with no points the path stays
        // empty.
        path.close();
        setPath(path);
    }

    @Override
    public String toSvgString() {
        return null;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgPolygon;
    }

    public void addPoint(float x, float y) {
        points.add(new PointF(x, y));
    }
}
