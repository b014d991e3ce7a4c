/*
 * Base for SvgElement tools, reporting them rotatable unless a subclass overrides it.
 */
package tool;

import app.annotation.element.SvgElement;

public abstract class ObjectTool<T extends SvgElement> extends BaseAnnotationTool<T> {

    @Override
    public boolean isRotatable() {
        return true;
    }
}
