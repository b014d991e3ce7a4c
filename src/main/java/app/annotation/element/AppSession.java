package app.annotation.element;

/**
 * The root of the annotation elements: moving and scaling, which each shape does to its own
 * geometry. The root itself keeps no state.
 */
public abstract class AppSession implements Cloneable {

    /** Moves the shape by (dx, dy); a shape without geometry of its own stays. */
    public void translate2(float dx, float dy) {
    }

    /** Scales the shape's drawing (scale and stroke). */
    public abstract void applyScale(float factor);

    /** Scales the shape: its drawing, then the geometry subclasses add. */
    public void scale3(float factor) {
        applyScale(factor);
    }

    public void scale(float factor) {
        scale3(factor);
    }

    /** Copies what the root keeps from original: nothing, as it keeps no state. */
    protected void copyBaseFrom(AppSession original) {
    }
}
