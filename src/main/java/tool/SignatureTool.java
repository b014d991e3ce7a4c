/*
 * Image tool that places a SignatureElement built from the stored signature image, or asks for a
 * signature when none is stored.
 */
package tool;

import app.annotation.element.SignatureElement;

import android.text.TextUtils;

public class SignatureTool extends ImageBaseTool<SignatureElement> {

    @Override
    protected void onImageReady() {
        String filePath = pageControl.getSignaturePath();
        // An empty or null path triggers a signature request instead of a load.
        if (!TextUtils.isEmpty(filePath)) {
            loadImage(filePath);
            updateResult();
        } else {
            pageControl.onSignatureRequested();
        }
    }

    @Override
    protected SignatureElement createElement() {
        return new SignatureElement();
    }
}
