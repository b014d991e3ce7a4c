/*
 * Screen callbacks the clip presenter uses to report results.
 */
package app.clip;

import app.model.BinderFile;
import app.ui.base.BaseView;

public interface ClipPreviewView extends BaseView {

    void onFileCreated(BinderFile file);

    void showError(int errorCode, String errorMsg);

    void dismiss();

}
