package callback;

import android.graphics.RectF;

import app.annotation.element.SvgElement;

/**
 * Selection queries a tool or layer makes on the page view; the select calls return whether an element was
 * hit.
 */
public interface SelectCallback {
    boolean selectAt(float x, float y);

    boolean selectGroupByPoint(float x, float y);

    void selectElementsInRect(RectF area);

    void eraseElementByXY(float x, float y);

    void removeElementById(String id);

    boolean isSelectionEditable();

    void onElementSelected(SvgElement svgElement);

    SvgElement getSelectedElement();
}
