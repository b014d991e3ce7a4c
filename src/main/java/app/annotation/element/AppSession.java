package app.annotation.element;

import android.graphics.RectF;

import java.util.ArrayList;


/**
 * The root of the annotation elements: moving and scaling, which each shape does to its own
 * geometry; the files a shape refers to (images, audio); and whether it can still be drawn.
 */
public abstract class AppSession implements Cloneable {
    private boolean invalid;

    public abstract RectF getBounds();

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

    /** Copies what the root keeps from original. */
    protected void copyBaseFrom(AppSession original) {
        invalid = original.invalid;
    }

    /** Marks the shape as lost (such as an image whose file is gone); it is no longer drawn. */
    public void invalidate() {
        invalid = true;
    }

    public boolean isDeleted() {
        return invalid;
    }

    /** Adds the names and local paths of the files the shape refers to; true if it added any. */
    public boolean collectReferences(ArrayList<String> fileNames, ArrayList<String> filePaths) {
        return collectFiles(fileNames, filePaths);
    }

    public boolean collectFiles(ArrayList<String> uris, ArrayList<String> files) {
        return false;
    }

    public boolean hasReferences() {
        return false;
    }
}
