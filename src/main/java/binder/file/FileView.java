/*
 * Callbacks through which FilePresenter hands share links and errors back to the screen;
 * FileDetailFragment implements them by opening share dialogs, downloads or error toasts.
 */
package binder.file;

import app.actionobject.FeedView;
import app.model.BinderItem;
import app.model.Page;

public interface FileView extends FeedView {
    void showFileViewer(BinderItem file, String linkUrl, String password, String allowDownload);

    void showPageViewer(Page page, String linkUrl, String password, String allowDownload);

    void showActionError(int action, String msg);

    void openUrl(String pageSourceUrl, String resourceName, BinderItem file);

    void onOperationError(int action, String msg);

    void showLoadError(int action, String msg);
}
