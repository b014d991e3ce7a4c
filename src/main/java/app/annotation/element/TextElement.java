package app.annotation.element;

/**
 * A text annotation made from a text field: the same text, edited in place.
 */
public class TextElement extends TextAreaElement {

    /** Lays the text out again after its value changed. */
    public void updateText() {
        updatePath();
        onUpdate();
    }
}
