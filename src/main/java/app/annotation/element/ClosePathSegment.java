package app.annotation.element;

/**
 * Closes the path back to its start.
 */
public class ClosePathSegment extends PathSegment {
    public ClosePathSegment() {
        super(0, 0);
    }

    @Override
    public PathSegmentType getType() {
        return PathSegmentType.closePath;
    }
}
