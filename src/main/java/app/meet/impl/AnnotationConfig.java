package app.meet.impl;

/**
 * Annotation settings a meet's host app may give: the mask of annotation tools offered, and
 * whether annotating is enabled at all.
 */
public class AnnotationConfig {
    private final int toolMask;
    private final boolean annotationEnabled;

    public AnnotationConfig(int toolMask, boolean annotationEnabled) {
        this.toolMask = toolMask;
        this.annotationEnabled = annotationEnabled;
    }

    public int getToolMask() {
        return toolMask;
    }

    public boolean isAnnotationEnabled() {
        return annotationEnabled;
    }
}
