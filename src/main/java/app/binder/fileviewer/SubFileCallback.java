/*
 * Copies a file into a folder of another binder once a free name is known. subFileName is filled
 * by downloadAttachment with the target binder id. A null or empty name falls back to the file's
 * own name. Overwriting on a clash follows the same feature toggle as the other copies, and
 * SubFileListCallback handles the result.
 */
package app.binder.fileviewer;

import android.text.TextUtils;

import java.util.Collections;

import app.chat.live.MepClientDelegate;
import feature.FeatureToggles;
import app.meet3.BinderService;
import app.meet3.FileManager;
import app.meet3.ResultListener;
import app.model.BinderItem;
import app.model.Folder;
import app.res.FeatureFlags;

class SubFileCallback implements ResultListener<String> {
    final PagerPresenter presenter;
    final BinderItem file;
    final String subFileName;
    final Folder folder;

    @Override
    public void onSuccess(String name) {
        boolean overwrite = FeatureToggles.getInstance().isEnabled(FeatureFlags.COPY_OVERWRITE);
        BinderService service = new FileManager();
        // The copy source is the presenter's current binder; the content provider listener is
        // attached as in handleFileAction.
        service.initWithListeners(presenter.binder, null, null);
        service.setListener(MepClientDelegate.getCustomContentProvider());
        if (TextUtils.isEmpty(name)) {
            name = file.getName();
        }
        service.copyFiles(Collections.singletonList(file), subFileName, folder, Collections.singletonList(name), overwrite, false, null, new SubFileListCallback(this));
    }

    @Override
    public void onError2(int errCode, String message) {
        if (presenter.view != null) {
            presenter.view.showAttachment(subFileName, folder, file, errCode == 3000);
        }
    }

    SubFileCallback(PagerPresenter presenter2, BinderItem file2, String subFileName2, Folder folder2) {
        this.presenter = presenter2;
        this.file = file2;
        this.subFileName = subFileName2;
        this.folder = folder2;
    }
}
