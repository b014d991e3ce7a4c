package app.annotation.element;

/**
 * A quadratic curve to (x, y) bent by the control point (controlX, controlY): freehand strokes run
 * through the midpoints of their raw points with each raw point as the control.
 */
public class ControlHandle extends PathSegment {
    private float controlX;
    private float controlY;

    public ControlHandle(float x, float y, float controlX, float controlY) {
        super(x, y);
        this.controlX = controlX;
        this.controlY = controlY;
    }

    @Override
    public PathSegmentType getType() {
        return PathSegmentType.curveToQuadratic;
    }

    public float getControlX() {
        return controlX;
    }

    public float getControlY() {
        return controlY;
    }

    @Override
    void offset2(float dx, float dy) {
        super.offset2(dx, dy);
        controlX += dx;
        controlY += dy;
    }

    @Override
    void scale(float factor) {
        super.scale(factor);
        controlX *= factor;
        controlY *= factor;
    }
}
