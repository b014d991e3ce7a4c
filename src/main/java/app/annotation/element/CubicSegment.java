/*
 * Adds two control points to the end point that the base class already holds. Moving and scaling
 * handle the end point through the base class and then the two controls here, so the whole curve
 * keeps its shape.
 */
package app.annotation.element;

/**
 * A cubic curve to (x, y) with the control points (x1, y1) and (x2, y2).
 */
public class CubicSegment extends PathSegment {
    private float x1;
    private float y1;
    private float x2;
    private float y2;

    /**
     * The end point (x, y) comes first; the controls follow in drawing order.
     */
    public CubicSegment(float x, float y, float x1, float y1, float x2, float y2) {
        super(x, y);
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public PathSegmentType getType() {
        return PathSegmentType.curveToCubic;
    }

    public float getX1() {
        return x1;
    }

    public float getY1() {
        return y1;
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }

    /** The end point. */
    public float getX3() {
        // Returns the same value as getX, named to follow the numbering of the control points.
        return x;
    }

    public float getY3() {
        return y;
    }

    @Override
    void offset2(float dx, float dy) {
        // The inherited offset moves only the end point, so both controls must shift by the same
        // amounts here, or the curve would bend differently after a move.
        super.offset2(dx, dy);
        x1 += dx;
        y1 += dy;
        x2 += dx;
        y2 += dy;
    }

    @Override
    void scale(float factor) {
        // Scaling is about the origin, as for the end point: with factor 2, a control at (10, 4)
        // becomes (20, 8).
        super.scale(factor);
        x1 *= factor;
        y1 *= factor;
        x2 *= factor;
        y2 *= factor;
    }
}
