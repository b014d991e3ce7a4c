package listener;

import java.util.List;

import app.annotation.element.SvgElement;

/**
 * A page layer handed to the annotation tools and kept by the page view by layer number; undo and
 * redo of a recorded change are applied through it.
 */
public interface AnnotationListener {
    void undoElement(int action, SvgElement element);

    void undoElements(int action, List<SvgElement> elements);

    void redoElement(int action, SvgElement element);

    void redoElements(int action, List<SvgElement> elements);
}
