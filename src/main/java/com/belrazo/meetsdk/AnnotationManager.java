package com.belrazo.meetsdk;

/**
 * Controls the annotation tool and its state for one page; listeners learn about tool, enabled and
 * editable changes.
 */
public interface AnnotationManager {

    /**
     * Annotation types.
     */
    enum AnnotationType {
        /**
         * None is one of the values setTool accepts, next to the drawing tools.
         */
        None,
        Handwriting,
        Highlight,
        Arrow,
        Line,
        RoundRect,
        Ellipse,
        Eraser,
        LaserPointer
    }

    /**
     * Annotation listener.
     */
    interface AnnotationListener {

        /**
         * Called when annotation tool changed.
         * @param sender sender.
         * @param tool annotation tool.
         */
        void onToolChanged(AnnotationManager sender, AnnotationType tool);

        /**
         * Called when annotation is enabled/disabled.
         * @param sender sender.
         * @param enabled annotation enabled.
         */
        void onEnabledChanged(AnnotationManager sender, boolean enabled);

        /**
         * Called when annotation is editable.
         * @param sender sender.
         * @param editable is editable.
         */
        void onEditableChanged(AnnotationManager sender, boolean editable);
    }

    /**
     * Annotation for specific page/slide number.
     *
     * @param pageNumber page number.
     */
    public void setPageNumber(int pageNumber);

    /**
     * Selects annotation type.
     *
     * @param tool tool to enable.
     */
    public void setTool(AnnotationType tool);

    /**
     * Sets stroke color.
     *
     * @param strokeColor stroke color.
     */
    public void setStrokeColor(int strokeColor);


    /**
     *
     * @return true if annotation is active.
     */
    public boolean isActive();

    /**
     *
     * @return true if annotation is editable.
     */
    public boolean isEditable();

    /**
     *
     * @param listener annotation listener.
     */
    public void addListener(AnnotationListener listener);
}
