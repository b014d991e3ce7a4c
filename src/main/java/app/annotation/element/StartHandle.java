package app.annotation.element;

/**
 * The first point of a shape built from segments (such as an arrow).
 */
public class StartHandle extends CornerHandle {
    public StartHandle(float x, float y) {
        super(x, y);
    }
}
