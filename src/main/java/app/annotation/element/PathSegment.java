package app.annotation.element;

import android.graphics.PointF;

/**
 * One step of a path, drawn to its end point (x, y); the point also serves as the step's handle.
 */
public abstract class PathSegment extends PointF {

    public enum PathSegmentType {
        moveTo,
        lineTo,
        curveToQuadratic,
        curveToCubic,
        closePath
    }

    protected PathSegment(float x, float y) {
        super(x, y);
    }

    public abstract PathSegmentType getType();

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** Readies the handle before it is shown; a plain point needs nothing more. */
    public void initialize() {
    }

    void offset2(float dx, float dy) {
        offset(dx, dy);
    }

    void scale(float factor) {
        set(x * factor, y * factor);
    }
}
