/*
 * Last step of the local-board path of downloadAttachment. Success posts a UserBinderEvent with
 * the queried binder and calls downloadAttachment again with this callback's id and the parent's
 * folder and file. An error reports the failed attachment against the parent's original id,
 * flagging whether the code is 3000.
 */
package app.binder.fileviewer;

import com.belrazo.util.Log;

import app.event.UserBinderEvent;
import app.meet3.ResultListener;
import app.model.UserBinder;
import org.greenrobot.eventbus.EventBus;

class QueryBinderCallback implements ResultListener<UserBinder> {
    final QueryBinderNameCallback parent;
    /**
     * The string the sync step delivered; the retry uses it as the binder id, while errors report
     * the parent's binderId.
     */
    final String binderId;

    @Override
    public void onSuccess(UserBinder binder2) {
        Log.i("PagerPresenter", "queryBinder: success==" + binder2);
        // The event is posted on the default EventBus before the retry starts.
        EventBus.getDefault().post(new UserBinderEvent(null, binderId, binder2));
        parent.presenter.downloadAttachment(binderId, parent.folder, parent.file);
    }

    @Override
    public void onError2(int errCode, String message) {
        Log.e("PagerPresenter", "queryBinder: errorCode={}, message={}", Integer.valueOf(errCode), message);
        if (parent.presenter.view != null) {
            parent.presenter.view.showAttachment(parent.binderId, parent.folder, parent.file, errCode == 3000);
        }
    }

    QueryBinderCallback(QueryBinderNameCallback parent2, String binderId2) {
        this.parent = parent2;
        this.binderId = binderId2;
    }
}
