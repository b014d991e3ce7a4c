package callback;

/**
 * What a drawing tool asks of the page view: commit the element being drawn or edited (which also
 * clears the selection), act on the selected element, and redraw.
 */
public interface DrawCallback {
    void commitPendingChanges();

    void handleCurrentElementAction();

    boolean isEditLayerVisible();

    void invalidateDrawLayer();
}
