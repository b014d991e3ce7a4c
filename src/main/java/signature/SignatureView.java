/*
 * Lets the presenter hand the dialog the signature file to display.
 */
package signature;

import app.ui.base.BaseView;

public interface SignatureView extends BaseView {
    void showSignature(String filePath);
}
