/*
 * A freehand path element kept as a list of points, which are moved, scaled and deep-copied one
 * point at a time, with updatePath run after each change. updatePath rebuilds the editing handles
 * from the points and then calls the parent's updatePath. createFillPaint returns null.
 */
package app.annotation.element;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import app.util3.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class SvgPath extends PathElement {

    /**
     * Public and changed in place; a caller that edits it directly has to call updatePath so that
     * the handles match again.
     */
    public List<PointF> points = new ArrayList<>();

    @Override
    public void translate2(float x, float y) {
        for (PointF point : points) {
            point.x += x;
            point.y += y;
        }
        updatePath();
    }

    public void addPoint(float x, float y) {
        PointF point = new PointF(x, y);
        points.add(point);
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
        points = new ArrayList<>();
        // The cast assumes that other is an SvgPath. Each point is copied, so the two paths never
        // share PointF objects.
        SvgPath otherPath = (SvgPath) other;
        for (PointF point : otherPath.points) {
            points.add(new PointF(point.x, point.y));
        }
    }


    @Override
    public void updatePath() {
        if (path != null) {
            path.reset();
        } else {
            path = new Path();
        }
        path.reset();

        PointF prev1 = null;

        int size = points.size();
        int position = 1;
        if (points.size() >= 1) {
            prev1 = points.get(0);
        }

        // Handles are rebuilt from scratch. One point gives a corner and an end at the same spot,
        // and two points give a corner at the first and an end at the second. More points give a
        // corner at the first plus one control per segment, e.g. 4 points give 1 corner and 3
        // controls. No points give no handles.
        handles.clear();
        if (points.size() == 1) {
            CornerHandle corner = new CornerHandle(prev1.x, prev1.y);
            EndHandle end = new EndHandle(prev1.x, prev1.y);
            corner.initialize();
            end.initialize();
            handles.add(corner);
            handles.add(end);
        } else if (points.size() == 2) {
            PointF point = points.get(0);
            CornerHandle corner = new CornerHandle(point.x, point.y);

            PointF point2 = points.get(1);
            EndHandle end = new EndHandle(point2.x, point2.y);
            handles.add(corner);
            handles.add(end);
        } else if (points.size() > 2) {

            PointF point = points.get(0);
            CornerHandle corner = new CornerHandle(point.x, point.y);

            handles.add(corner);


            while (position < size) {
                PointF point3 = points.get(position);

                PointF mp = ScreenUtils.midpoint(point3, prev1);
                // Each control sits at its segment's midpoint and also carries the segment's start
                // point.
                ControlHandle controlHandle = new ControlHandle(mp.x, mp.y, prev1.x, prev1.y);
                controlHandle.initialize();
                handles.add(controlHandle);

                position++;
                prev1 = point3;
            }

        }
        super.updatePath();
    }

    @Override
    Paint createFillPaint() {
        return null;
    }
}
