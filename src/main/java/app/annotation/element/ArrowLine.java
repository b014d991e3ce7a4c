/*
 * Builds a filled arrow outline from two end points. updatePath turns startPoint and endPoint into
 * a closed path: a move, two cubic curves and five straight lines, which the parent PathElement
 * then uses. translate, dragHandle and scale3 change the two points in place and then call
 * updatePath, so the segment list is rebuilt from the points each time rather than edited.
 * copyFrom works the other way, recovering the two points either from another ArrowLine or from a
 * generic path laid out in the order updatePath writes.
 */
package app.annotation.element;

import android.graphics.Color;
import android.graphics.PointF;

import app.annotation.ToolType;
import app.util3.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Arrow shape defined only by its two end points; the segments are regenerated from them.
 */
public class ArrowLine extends PathElement {
    /**
     * Tail end of the arrow; if either point is null, translate, scale3 and updatePath return
     * without changing anything.
     */
    public PointF startPoint;
    /**
     * Tip of the arrow; the head is built backward from here toward startPoint.
     */
    public PointF endPoint;

    /**
     * Computes a control point by shifting mp by half of the p1-p2 extent on each axis, away from t.
     */
    private PointF computeOffsetPoint(PointF p1, PointF p2, PointF mp, PointF t) {
        PointF rs = new PointF();
        // The x shift uses half the y extent and the y shift half the x extent, so when p1 and p2
        // lie across the line the result moves mp along the line. Example from updatePath: p1
        // (0,1.5), p2 (0,-1.5), mp (0,0), t (90,0) give offsetX 1.5 and offsetY 0, and since mp.x
        // < t.x the result is (-1.5,0), just behind the start.
        float offsetX = Math.abs((p2.y - p1.y) / 2);
        float offsetY = Math.abs((p2.x - p1.x) / 2);
        rs.x = (mp.x - t.x) > 0 ? mp.x + offsetX : mp.x - offsetX;
        rs.y = (mp.y - t.y) > 0 ? mp.y + offsetY : mp.y - offsetY;
        return rs;
    }

    /**
     * Computes the two points at half of the given length on both sides of originPoint,
     * perpendicular to the line from originPoint to targetPoint.
     *
     * @return TRUE (compute successfully), FALSE (start point and end point are the same)
     */
    private boolean computeArrowHeadPoints(PointF originPoint, PointF targetPoint, float length, PointF arrow1, PointF arrow2) {
        double width = (double) length / 2.0f;
        PointF ab = new PointF();
        PointF nab = new PointF();
        PointF n2ab = new PointF();

        ab.x = targetPoint.x - originPoint.x;
        ab.y = targetPoint.y - originPoint.y;

        // The two normals are ab rotated a quarter turn each way, then scaled by width / dis.
        // Example: origin (0,0), target (10,0), length 4 give width 2 and nab (0,10), so arrow1 is
        // (0,2) and arrow2 is (0,-2).
        nab.x = -ab.y;
        nab.y = ab.x;

        n2ab.x = ab.y;
        n2ab.y = -ab.x;

        float dis = ScreenUtils.distance(originPoint, targetPoint);
        // Coincident points would divide by zero below, so both outputs collapse onto originPoint
        // instead.
        if (dis <= 0.0001) {
            arrow1.x = originPoint.x;
            arrow1.y = originPoint.y;
            arrow2.x = originPoint.x;
            arrow2.y = originPoint.y;
            return false;
        }

        arrow1.x = originPoint.x + nab.x * ((float) width / dis);
        arrow1.y = originPoint.y + nab.y * ((float) width / dis);

        arrow2.x = originPoint.x + n2ab.x * ((float) width / dis);
        arrow2.y = originPoint.y + n2ab.y * ((float) width / dis);
        return true;
    }

    private PointF interpolatePoint(PointF p1, PointF p2, float t) {
        PointF rs = new PointF();
        // Outside [0, 1] (or NaN) the midpoint is used instead.
        if (!(t >= 0 && t <= 1)) {
            rs = ScreenUtils.midpoint(p1, p2);
            return rs;
        }

        // t = 0 yields p1 and t = 1 yields p2; updatePath passes the tip as p1, so there t counts
        // back from the tip toward the start.
        rs.x = (1 - t) * p1.x + t * p2.x;
        rs.y = (1 - t) * p1.y + t * p2.y;
        return rs;
    }

    /**
     * Returns style format of 'path' element in SVG file.
     */
    @Override
    public String toSvgStyle() {
        StringBuffer sb = new StringBuffer();
        String stroke = "none";
        String fill = "none";
        // A null color leaves that attribute as none.
        if (getStrokeColor() != null) {
            int strokeR = Color.red(getStrokeColor());
            int strokeG = Color.green(getStrokeColor());
            int strokeB = Color.blue(getStrokeColor());
            stroke = String.format(Locale.US, "rgb(%d,%d,%d)", strokeR, strokeG, strokeB);
        }

        if (getFillColor() != null) {
            int fillR = Color.red(getFillColor());
            int fillG = Color.green(getFillColor());
            int fillB = Color.blue(getFillColor());
            fill = String.format(Locale.US, "rgb(%d,%d,%d)", fillR, fillG, fillB);
        }
        // Locale.US keeps a dot as the decimal separator; an alpha of 128 formats as 0.501961. The
        // stroke width is truncated to an int and also serves as the miter limit.
        sb.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fill, stroke, getStrokeAlpha() * 1.0 / 255, (int) getStrokeWidth(), "butt", "miter", (int) getStrokeWidth()));
        return sb.toString();
    }

    @Override
    public List<PointF> getHandles() {
        List<PointF> result = new ArrayList<PointF>(2);
        // The field objects themselves are returned, so moving a returned handle moves that end of
        // the arrow.
        result.add(startPoint);
        result.add(endPoint);
        return result;
    }

    @Override
    public void translate(float dx, float dy) {
        if (startPoint == null || endPoint == null) {
            return;
        }
        startPoint.x += dx;
        startPoint.y += dy;
        endPoint.x += dx;
        endPoint.y += dy;
        updatePath();
    }

    @Override
    public void dragHandle(float x, float y) {
        // PointF.equals compares coordinates, so when both ends coincide only the start point is
        // moved.
        if (selectedHandle.equals(startPoint)) {
            startPoint.x = x;
            startPoint.y = y;
            updatePath();
        } else if (selectedHandle.equals(endPoint)) {
            endPoint.x = x;
            endPoint.y = y;
            updatePath();
        }
    }

    /**
     * Scales all points of the element.
     */
    @Override
    public void scale3(float multiplier) {
        super.scale3(multiplier);
        if (startPoint == null || endPoint == null) {
            return;
        }
        startPoint.x *= multiplier;
        startPoint.y *= multiplier;
        endPoint.x *= multiplier;
        endPoint.y *= multiplier;
        updatePath();
    }

    @Override
    public void copyFrom(SvgElement element) {
        super.copyFrom(element);
        if (element instanceof ArrowLine) {
            ArrowLine arrowLine = (ArrowLine) element;
            if (arrowLine.startPoint == null || arrowLine.endPoint == null) {
                return;
            }
            // New PointF objects are made, so the two elements share no points.
            startPoint = new PointF(arrowLine.startPoint.x, arrowLine.startPoint.y);
            endPoint = new PointF(arrowLine.endPoint.x, arrowLine.endPoint.y);
        } else if (element instanceof PathElement) {
            PathElement pathElement = (PathElement) element;

            // Reads a path laid out as updatePath writes it: a moveTo, cubic curves, then line-tos
            // to the neck, head corner and tip. counter restarts at each cubic, so the third
            // lineTo after the last curve is the tip.
            int counter = 0;
            for (int i = 0; i < pathElement.getSegments().size(); i++) {
                PathSegment segment = pathElement.getSegments().get(i);
                PathSegment.PathSegmentType type = segment.getType();
                if (type == PathSegment.PathSegmentType.moveTo) {
                    StartHandle startHandle = (StartHandle) segment;
                    startPoint = new PointF(startHandle.getX(), startHandle.getY());
                } else if (type == PathSegment.PathSegmentType.lineTo) {
                    counter++;
                    EndHandle endHandle = (EndHandle) segment;
                    // endPoint is taken only while still null, so an element that already has an
                    // end keeps it.
                    if (3 == counter && endPoint == null) {
                        endPoint = new PointF(endHandle.getX(), endHandle.getY());
                    }
                } else if (type == PathSegment.PathSegmentType.curveToCubic) {
                    counter = 0;
                    CubicSegment cubicSegment = (CubicSegment) segment;
                    PointF midPoint = new PointF(cubicSegment.getX(), cubicSegment.getY());
                    // Each cubic moves startPoint halfway toward that segment's x and y; this
                    // relies on a moveTo earlier in the path (or an existing startPoint).
                    startPoint.set((startPoint.x + midPoint.x) / 2f, (startPoint.y + midPoint.y) / 2f);
                }
            }
        }
    }

    /**
     * Re-calculate the points of path.
     */
    @Override
    public void updatePath() {
        if (startPoint == null || endPoint == null) {
            return;
        }
        // The list is cleared first so repeated calls don't accumulate segments.
        segments.clear();
        PointF point1 = startPoint;
        PointF point5 = endPoint;
        float length = ScreenUtils.distance(point1, point5);
        // Each factor scales with the length and is clamped; at length 90 they are head width 6,
        // head length 3 and tail width 11.25.
        float headWidthFactor = length / 15f;
        if (headWidthFactor < 2f) {
            headWidthFactor = 2f;
        } else if (headWidthFactor > 10f) {
            headWidthFactor = 10f;
        }

        float headLengthFactor = length / 30f;
        if (headLengthFactor < 2f) {
            headLengthFactor = 2f;
        } else if (headLengthFactor > 6f) {
            headLengthFactor = 6f;
        }

        float tailWidthFactor = length / 8f;
        if (tailWidthFactor < 2f) {
            tailWidthFactor = 2f;
        } else if (tailWidthFactor > 25f) {
            tailWidthFactor = 25f;
        }

        float xFactor1 = 5f;
        float xFactor2 = 6f;
        float xFactor3 = 6f;
        // Shrink the head for short lines.
        if (6.0f * headWidthFactor > length) {
            xFactor1 = (length / headWidthFactor / 6.0f) * 5f;
            xFactor2 = (length / headWidthFactor / 6.0f) * 6f;
            xFactor3 = xFactor2;
        }

        PointF point2 = new PointF();
        PointF point3 = new PointF();
        PointF point5_1 = new PointF();
        PointF point5_2 = new PointF();
        PointF point1_1 = new PointF();
        PointF point1_2 = new PointF();

        //compute leader data
        computeArrowHeadPoints(point1, point5, headLengthFactor, point2, point3);
        // At length 90 the neck point4 lies 30 back from the tip (t = 5 × 6 / 90) and the head
        // base point4_1 lies 36 back.
        PointF point4 = interpolatePoint(point5, point1, xFactor1 * headWidthFactor / length);
        PointF point4_1 = interpolatePoint(point5, point1, xFactor2 * headWidthFactor / length);
        // The neck half-width is tailWidthFactor / 2 (5.625 at length 90), and the head corners
        // sit headWidthFactor × xFactor3 / 2 (18) on each side.
        computeArrowHeadPoints(point4, point5, tailWidthFactor, point5_1, point5_2);
        computeArrowHeadPoints(point4_1, point5, headWidthFactor * xFactor3, point1_1, point1_2);

        // The control point lies behind the start; adding each tail corner's offset from point1 to
        // it gives the rounded tail's corners. For a horizontal arrow of length 90 starting at the
        // origin, these are (-1.5,1.5) and (-1.5,-1.5).
        PointF controlPoint = computeOffsetPoint(point2, point3, point1, point5);
        float point2xFactor = controlPoint.x - point1.x + point2.x;
        float point2yFactor = controlPoint.y - point1.y + point2.y;
        float point4_2xFactor = controlPoint.x - point1.x + point3.x;
        float point4_2yFactor = controlPoint.y - point1.y + point3.y;
        //add start handle
        StartHandle startHandle = new
                StartHandle(point2.x, point2.y);
        segments.add(startHandle);
        //rounded tail from point2 to point3
        CubicSegment point2Segment = new CubicSegment(controlPoint.x, controlPoint.y, point2xFactor, point2yFactor, (controlPoint.x + point2xFactor) / 2
                , (controlPoint.y + point2yFactor) / 2);
        segments.add(point2Segment);
        CubicSegment point3Segment = new CubicSegment(point3.x, point3.y, (controlPoint.x + point4_2xFactor) / 2
                , (controlPoint.y + point4_2yFactor) / 2, point4_2xFactor, point4_2yFactor);
        segments.add(point3Segment);
        //line to the neck
        EndHandle neckHandle = new EndHandle(point5_2.x, point5_2.y);
        segments.add(neckHandle);
        //line to the head corner
        EndHandle headHandle = new EndHandle(point1_2.x, point1_2.y);
        segments.add(headHandle);
        //line to the tip
        EndHandle point5Handle = new EndHandle(point5.x, point5.y);
        segments.add(point5Handle);
        //line to the other head corner
        EndHandle headHandle1 = new EndHandle(point1_1.x, point1_1.y);
        segments.add(headHandle1);
        //line to the other side of the neck
        EndHandle neckHandle1 = new EndHandle(point5_1.x, point5_1.y);
        segments.add(neckHandle1);
        //close path
        ClosePathSegment closeSegment = new ClosePathSegment();
        segments.add(closeSegment);
        setSegments(segments);
        super.updatePath();
    }

    @Override
    public int getDepth() {
        // Fixed depth; the other elements here return 0, 40, 50 or 60.
        return 10;
    }

    @Override
    public ToolType getToolType() {
        return ToolType.ArrowLine;
    }
}
