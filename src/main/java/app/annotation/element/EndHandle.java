package app.annotation.element;

/**
 * A straight line to (x, y).
 */
public class EndHandle extends PathSegment {
    public EndHandle(float x, float y) {
        super(x, y);
    }

    @Override
    public PathSegmentType getType() {
        return PathSegmentType.lineTo;
    }
}
