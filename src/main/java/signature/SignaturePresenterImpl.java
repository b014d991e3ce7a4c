/*
 * Connects the signature dialog to the profile store returned by
 * MyProfileInteractorImpl.getInstance(). bindModel must run before attachView, since it fetches
 * the store and saves the initials flag that attachView uses to choose the path passed to
 * showSignature. The delete methods show progress, call the store and relay its outcome to the
 * dialog's listener. The update methods send a file path to the store and, on success, request a
 * profile refresh whose outcome is only logged.
 */
package signature;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import app.annotation.AnnotationState;
import app.kit.ApplicationDelegate;
import app.meet3.EntryStore;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.model.BinderEntity;
import app.ui.base.BasePresenter;

public class SignaturePresenterImpl extends BasePresenter<SignatureView, Boolean> implements
        SignaturePresenter {

    private static final String TAG = "b";

    /**
     * Set in bindModel through getRepository, which same-package code can override to supply
     * another store.
     */
    EntryStore repository;
    private boolean initialEdit;

    @Override
    public void bindModel(@Nullable Boolean args) {
        repository = getRepository();
        initialEdit = args;
    }

    @Override
    public void attachView(@NonNull SignatureView view) {
        super.attachView(view);
        // Initials are shown from the AnnotationState hyperlink when the store has initials or the
        // state is filled; otherwise null is passed, which the view treats as empty unless it has
        // a temp file.
        if (initialEdit) {
            if (repository.hasInitials() || AnnotationState.getInstance().isFilled()) {
                if (this.view != null) {
                    this.view.showSignature(AnnotationState.getInstance().getHyperlink());
                }
            } else {
                if (this.view != null) {
                    this.view.showSignature(null);
                }
            }
        } else {
            // A non-empty placeholder wins over the store's own path; for example, a placeholder
            // of "/a/sig.png" is shown even when the store also holds a signature.
            if (repository.hasSignature() || AnnotationState.getInstance().isFilled()) {
                if (TextUtils.isEmpty(AnnotationState.getInstance().getPlaceholder())) {
                    if (this.view != null) {
                        this.view.showSignature(repository.getSignaturePath());
                    }
                } else {
                    if (this.view != null) {
                        this.view.showSignature(AnnotationState.getInstance().getPlaceholder());
                    }
                }
            } else {
                if (this.view != null) {
                    this.view.showSignature(null);
                }
            }
        }
    }

    @Override
    public void deleteSignature2(final ResultListener<Void> callback) {
        Log.i(TAG, "deleteSignature() called with: callback = {}", callback);
        showProgress();
        repository.refreshToken(new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "deleteSignature - onCompleted() called with: response = {}", aVoid);
                hideProgress();
                callback.onSuccess(aVoid);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteSignature - onError() called with: errorCode = {}, message = {}",
                        errorCode, errorMessage);
                hideProgress();
                showError2(errorMessage);
                callback.onError2(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void deleteInitials2(final ResultListener<Void> callback) {
        Log.i(TAG, "deleteInitials() called with: callback = {}", callback);
        showProgress();
        repository.clearHistory(new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "deleteInitials - onCompleted() called with: response = {}", aVoid);
                hideProgress();
                callback.onSuccess(aVoid);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteInitials - onError() called with: errorCode = {}, message = {}",
                        errorCode,
                        errorMessage);
                hideProgress();
                showError2(errorMessage);
                callback.onError2(errorCode, errorMessage);
            }
        });
    }

    /**
     * Unlike the delete methods, this shows no progress, because saveSignature closes the dialog
     * right after calling it.
     */
    @Override
    public void updateUserInitials(String filePath) {
        // An empty second argument is passed; on success the initials are refetched, while
        // failures are logged and shown as a toast, which outlives the already closed dialog.
        repository.renameEntry(filePath, "", new ResultListener<Void>() {
            @Override
            public void onSuccess(Void t) {
                Log.i(TAG, "updateUserInitials - onCompleted() called with: response = {}", t);
                SignaturePresenterImpl.this.refreshInitials();
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "updateUserInitials - onError() called with: errorCode = {}, message = {}",
                        errorCode, errorMessage);
                UiUtils.showLongToast(ApplicationDelegate.getContext(), errorMessage);
            }
        });
    }

    /**
     * Hands the store a listener through setFilter; progress callbacks are ignored, and completion
     * and errors are only logged.
     */
    public void refreshInitials() {
        MyProfileInteractorImpl.getInstance().setFilter(new BinderEntity.AssigneeListener() {
            @Override
            public void onLongProperty(String reqId, long total, long progress) {

            }

            @Override
            public void onStringProperty(String reqId, String binderId) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", reqId, binderId);
            }

            @Override
            public void onIntProperty(String reqId, int errorCode, String errorMsg) {
                Log.e(TAG,
                        "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}",
                        reqId,
                        errorCode,
                        errorMsg);

            }
        });
    }

    /**
     * Counterpart of refreshInitials using the store's setOrder; results are only logged.
     */
    public void refreshSignature() {
        MyProfileInteractorImpl.getInstance().setOrder(new BinderEntity.AssigneeListener() {
            @Override
            public void onLongProperty(String reqId, long total, long progress) {

            }

            @Override
            public void onStringProperty(String reqId, String binderId) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", reqId, binderId);
            }

            @Override
            public void onIntProperty(String reqId, int errorCode, String errorMsg) {
                Log.e(TAG,
                        "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}",
                        reqId,
                        errorCode,
                        errorMsg);

            }
        });
    }

    /**
     * Returns the shared profile interactor, which serves as the EntryStore for every call in this
     * presenter.
     */
    EntryStore getRepository() {
        return MyProfileInteractorImpl.getInstance();
    }

    /**
     * formToType arrives from the dialog as 10 for a font-rendered signature or 20 for a drawn
     * one, and is passed to setEntryStatus unchanged.
     */
    @Override
    public void updateUserSignature(String signFilePath, final int formToType) {
        // Failure is logged and shown as a toast on the application context, since the dialog has
        // already closed with RESULT_OK before the outcome is known.
        repository.setEntryStatus(signFilePath, formToType, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void t) {
                Log.i(TAG, "updateUserSignature - onCompleted() called with: response = {}", t);
                SignaturePresenterImpl.this.refreshSignature();
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "updateUserSignature - onError() called with: errorCode = {}, message = {}",
                        errorCode, errorMessage);
                UiUtils.showLongToast(ApplicationDelegate.getContext(), errorMessage);
            }
        });
    }
}
