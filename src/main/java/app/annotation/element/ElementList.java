/*
 * Keeps an ordered list of SVG elements plus x and y offsets set through setters; setVisibleAll
 * passes its flag to each child's setLocked.
 */
package app.annotation.element;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ElementList implements Serializable {

    /**
     * Iterators walk a snapshot, so calling addChild during a loop does not throw.
     */
    private List<SvgElement> children = new CopyOnWriteArrayList<>();
    private float offsetX;
    private float offsetY;

    public ElementList() {

    }

    public void setVisibleAll(boolean visible) {
        for(SvgElement element : children) {
            element.setLocked(visible);
        }
    }

    public void addChild(SvgElement element) {
        children.add(element);
    }

    public List<SvgElement> getChildren() {
        return children;
    }

    public void setOffsetY(float y) {
        offsetY = y;
    }

    public void setOffsetX(float x) {
        offsetX = x;
    }
}
