/*
 * Keeps a shape's geometry as an ordered list of segments and builds an Android Path from them,
 * which drawing fills and then strokes. Translating offsets every segment and rebuilds the path at
 * once. Copying makes fresh segment objects of the same types, so a copy shares nothing with its
 * source. toSvgString writes the segments back out as path data with a stroke-only style.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.annotation.ToolType;

/**
 * A shape drawn as an SVG path: a list of segments (move, line, quadratic and cubic curves,
 * close), which are also its handles.
 */
public class PathElement extends SvgElement {
    /**
     * Both field names refer to one list, so a segment added through handles also appears in
     * segments; copyFrom assigns the new list to both to keep that true.
     */
    protected List<PathSegment> segments = new ArrayList<>();
    /** The same list as segments, under the name the freehand path fills. */
    protected List<PathSegment> handles = segments;

    public List<PathSegment> getSegments() {
        return segments;
    }

    /**
     * Copies into the existing list instead of adopting the one passed, so handles still refers to
     * it. Passing the list itself is skipped, because clearing it first would empty it before the
     * copy.
     */
    public void setSegments(List<PathSegment> newSegments) {
        if (newSegments != segments) {
            segments.clear();
            segments.addAll(newSegments);
        }
    }

    @Override
    public ToolType getToolType() {
        return ToolType.Points;
    }

    @Override
    public List<PointF> getHandles() {
        // The list is new, but its items are the segments themselves (each is a PointF). Moving a
        // returned handle moves that segment's end point, while adding to the list leaves the
        // shape unchanged.
        return new ArrayList<PointF>(segments);
    }

    /** Rebuilds the drawn path from the segments. */
    @Override
    public void updatePath() {
        // The Path object is made once and then reset and refilled on every rebuild.
        if (path == null) {
            path = new Path();
        }
        path.reset();
        for (PathSegment segment : segments) {
            switch (segment.getType()) {
                case moveTo:
                    path.moveTo(segment.x, segment.y);
                    break;
                case lineTo:
                    path.lineTo(segment.x, segment.y);
                    break;
                case curveToQuadratic:
                    // The cast holds because ControlHandle is the segment type in the shown code
                    // that reports curveToQuadratic.
                    ControlHandle quad = (ControlHandle) segment;
                    path.quadTo(quad.getControlX(), quad.getControlY(), quad.x, quad.y);
                    break;
                case curveToCubic:
                    CubicSegment cubic = (CubicSegment) segment;
                    // Android takes both controls first and the end point last, the same order as
                    // SVG's C command.
                    path.cubicTo(cubic.getX1(), cubic.getY1(), cubic.getX2(), cubic.getY2(), cubic.x, cubic.y);
                    break;
                case closePath:
                    path.close();
                    break;
            }
        }
        setPath(path);
    }

    @Override
    public void drawContent(Canvas canvas) {
        // The path is built lazily, so an element that has never been moved is built on its first
        // draw.
        if (!isDrawable()) return;
        if (path == null) {
            updatePath();
        }

        // The fill is drawn first so the stroke lies on top of it. Either pass is skipped when its
        // paint is null.
        Paint fillPaint = createFillPaint();
        if (fillPaint != null) {
            canvas.drawPath(path, fillPaint);
        }
        Paint borderPaint = createStrokePaint();
        if (borderPaint != null) {
            canvas.drawPath(path, borderPaint);
        }
    }

    @Override
    public void translate2(float dx, float dy) {
        for (PathSegment segment : segments) {
            segment.offset2(dx, dy);
        }
        // Rebuilt here so the drawn path follows the moved segments before the next draw.
        updatePath();
    }

    @Override
    public void scale3(float factor) {
        // The inherited drawing scale comes first; then each segment scales its own coordinates
        // about the origin.
        super.scale3(factor);
        for (PathSegment segment : segments) {
            segment.scale(factor);
        }
    }

    @Override
    public void copyFrom(SvgElement original) {
        super.copyFrom(original);
        if (original instanceof PathElement) {
            // A fresh list for both names, so edits to the copy never reach the original's
            // segments.
            segments = handles = new ArrayList<>();
            for (PathSegment segment : ((PathElement) original).segments) {
                segments.add(copyOf(segment));
            }
        }
    }

    private static PathSegment copyOf(PathSegment s) {
        switch (s.getType()) {
            case moveTo:
                return new CornerHandle(s.x, s.y);
            case lineTo:
                return new EndHandle(s.x, s.y);
            case curveToQuadratic:
                ControlHandle q = (ControlHandle) s;
                return new ControlHandle(q.x, q.y, q.getControlX(), q.getControlY());
            case curveToCubic:
                CubicSegment c = (CubicSegment) s;
                return new CubicSegment(c.x, c.y, c.getX1(), c.getY1(), c.getX2(), c.getY2());
            // closePath falls here, and so would any other type, which becomes a close.
            default:
                return new ClosePathSegment();
        }
    }

    /** The path of an arrow line, rebuilt as one. */
    public ArrowLine toShapeElement() {
        ArrowLine arrowLine = new ArrowLine();
        // The arrow line takes whatever its copyFrom reads from this path.
        arrowLine.copyFrom(this);
        return arrowLine;
    }

    /** The style attribute of the path: stroke only. */
    public String toSvgStyle() {
        // Without a stroke color the stroke is written as "none".
        String stroke = "none";
        if (getStrokeColor() != null) {
            stroke = String.format(Locale.US, "rgb(%d,%d,%d)", Color.red(getStrokeColor()), Color.green(getStrokeColor()), Color.blue(getStrokeColor()));
        }
        // Alpha 0 to 255 becomes an opacity of 0 to 1, so 128 gives 0.501961. The width is
        // truncated, so 2.7 gives 2.
        return String.format(Locale.US, "style=\"fill:none;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:round;stroke-linejoin:round;\"",
                stroke, getStrokeAlpha() * 1.0 / 255, (int) getStrokeWidth());
    }

    @Override
    public String toSvgString() {
        StringBuilder d = new StringBuilder();
        // Coordinates are rounded to one decimal and each command ends in a space, so a move to
        // (3.14, 2) gives "M3.1 2.0 ".
        for (PathSegment s : segments) {
            switch (s.getType()) {
                case moveTo:
                    d.append(String.format(Locale.US, "M%.1f %.1f ", s.x, s.y));
                    break;
                case lineTo:
                    d.append(String.format(Locale.US, "L%.1f %.1f ", s.x, s.y));
                    break;
                case curveToQuadratic:
                    ControlHandle q = (ControlHandle) s;
                    d.append(String.format(Locale.US, "Q%.1f %.1f %.1f %.1f ", q.getControlX(), q.getControlY(), q.x, q.y));
                    break;
                case curveToCubic:
                    CubicSegment c = (CubicSegment) s;
                    d.append(String.format(Locale.US, "C%.1f %.1f %.1f %.1f %.1f %.1f ", c.getX1(), c.getY1(), c.getX2(), c.getY2(), c.x, c.y));
                    break;
                case closePath:
                    d.append("Z");
                    break;
            }
        }
        // The trim removes only the final space; Z adds none, so "M0.0 0.0 L10.0 0.0 Z" comes out
        // unchanged.
        return String.format(Locale.US, "<path d=\"%s\" %s/>", d.toString().trim(), toSvgStyle());
    }
}
