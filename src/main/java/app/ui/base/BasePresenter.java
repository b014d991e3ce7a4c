/*
 * Base presenter that forwards progress and error display to an attached view, skipping each call
 * once the view is detached or destroyed. It also builds result listeners that log the outcome and
 * end the progress indicator.
 */
package app.ui.base;

import app.meet3.ResultListener;
import com.belrazo.util.Log;

public abstract class BasePresenter<T extends BaseView, V> implements Presenter<T, V> {

    public T view;

    protected void showProgress() {
        if (view != null) {
            view.showProgress();
        }
    }

    protected void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    protected void showError2(String error) {
        if (view != null) {
            view.showToast(error);
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void attachView(T view) {
        this.view = view;
    }

    @Override
    public void destroy() {
        view = null;
    }

    /** Presenters without a model to bind leave this as it is. */
    @Override
    public void bindModel(V model) {
    }

    protected <M> ResultListener<M> createCallback(Class<M> clazz, String tag) {
        // Default variant that hides progress on both success and error.
        return createCallbackWithOptions(clazz, tag, true);
    }

    /**
     * The tag is used as the log tag; when hideProgressOnFinish is false, the caller must hide
     * progress itself after success or error.
     */
    protected <M> ResultListener<M> createCallbackWithOptions(Class<M> clazz, String tag, boolean hideProgressOnFinish) {
        return new ResultListener<M>() {
            @Override
            public void onSuccess(M result) {
                Log.i(tag, "onCompleted called with: response = {}", result);

                if (hideProgressOnFinish) {
                    hideProgress();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(tag, "onError called with: errorCode = {}, message = {}", errorCode, errorMsg);

                if (hideProgressOnFinish) {
                    hideProgress();
                }

                // The error message reaches the user as a toast through the view, and only while a
                // view is attached.
                showError2(errorMsg);
            }
        };
    }
}
