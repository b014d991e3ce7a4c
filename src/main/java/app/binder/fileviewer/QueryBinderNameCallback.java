/*
 * Middle step of downloadAttachment for local boards: it receives the string from
 * ContactRequest.syncLocalBoard and queries a binder with it through TermsManager's file service,
 * passing the result to QueryBinderCallback. A sync error reports the failed attachment with the
 * original id and whether the code is 3000.
 */
package app.binder.fileviewer;

import com.belrazo.util.Log;

import app.core.TermsManager;
import app.meet3.ResultListener;
import app.model.BinderItem;
import app.model.Folder;

class QueryBinderNameCallback implements ResultListener<String> {
    final PagerPresenter presenter;
    final String binderId;
    final Folder folder;
    final BinderItem file;

    @Override
    public void onSuccess(final String binderName) {
        TermsManager.getInstance().newFileService().queryBinder(binderName, new QueryBinderCallback(this, binderName));
    }

    @Override
    public void onError2(int errCode, String message) {
        Log.e("PagerPresenter", "errorCode=" + errCode + ", message==" + message);
        if (presenter.view != null) {
            presenter.view.showAttachment(binderId, folder, file, errCode == 3000);
        }
    }

    QueryBinderNameCallback(PagerPresenter presenter, String binderId, Folder folder, BinderItem file) {
        this.presenter = presenter;
        this.binderId = binderId;
        this.folder = folder;
        this.file = file;
    }
}
