/*
 * An image-sign element variant that reports a fixed depth of 70.
 */
package app.annotation.element;

public class VerticalTextArea extends ImageSignElement {

    @Override
    public int getDepth() {
        return 70;
    }
}
