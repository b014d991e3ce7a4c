/*
 * Final step of downloadAttachment's copy. Success hands the first copied file and the source file
 * to attachSignatureFile, so the list must not be empty. An error reports the failed attachment
 * with whether the code is 3000.
 */
package app.binder.fileviewer;

import java.util.List;

import app.meet3.ResultListener;
import app.model.BinderItem;

class SubFileListCallback implements ResultListener<List<BinderItem>> {
    final SubFileCallback parent;

    @Override
    public void onSuccess(List<BinderItem> files) {
        parent.presenter.attachSignatureFile(parent.file, files.get(0));
    }

    @Override
    public void onError2(int errCode, String message) {
        if (parent.presenter.view != null) {
            parent.presenter.view.showAttachment(parent.subFileName, parent.folder, parent.file, errCode == 3000);
        }
    }

    SubFileListCallback(SubFileCallback parent2) {
        this.parent = parent2;
    }
}
