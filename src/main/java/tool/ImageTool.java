/*
 * Image tool whose elements are plain ImageElements, with new-image requests sent to the page
 * control's addImage.
 */
package tool;

import app.annotation.element.ImageElement;

public class ImageTool extends ImageBaseTool<ImageElement> {

    @Override
    protected void onImageReady() {
        pageControl.addImage();
    }

    @Override
    protected ImageElement createElement() {
        return new ImageElement();
    }
}
