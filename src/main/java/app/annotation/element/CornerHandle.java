package app.annotation.element;

/**
 * Where a path starts: a move to (x, y).
 */
public class CornerHandle extends PathSegment {
    public CornerHandle(float x, float y) {
        super(x, y);
    }

    @Override
    public PathSegmentType getType() {
        return PathSegmentType.moveTo;
    }
}
