/*
 * Keeps the sign status view in step with server changes to one document. bindModel stores the
 * document and creates an ApiClient, and setBinder supplies the board. attachView then either
 * refreshes the view at once when no board id is known, or registers a listener on the ApiClient.
 * That listener's online and warning callbacks start a FileManager session that reports back
 * through the BinderCallback methods. Updates or deletions that include the bound document call
 * refreshSignees or showConfirmDialog, and destroy releases the session and disconnects the
 * client.
 */
package app.signature.ui;

import com.belrazo.binder.ui.vo.BinderFileVO;

import java.util.List;

import app.model.Board;
import app.model.SignDocument;
import app.model.SignatureRequest;

import app.ui.base.BasePresenter;

import app.util2.StringUtil;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderService;
import app.meet3.FileManager;
import app.meet3.ResultListener;
import app.meet3.SignatureFileService;

public class SignStatusPresenterImpl extends BasePresenter<SignStatusView, BinderFileVO> implements SignStatusPresenter, BinderService.BinderCallback {

    /**
     * Replaced on every online change or warning, and holds the current subscription.
     */
    private BinderService signingSession;
    private ApiClient signerList;
    private SignatureFileService signService = new SignatureFileService();

    /**
     * This presenter's own copy from bindModel. Refresh and delete events are matched against it
     * with contains, so SignDocument equality decides which events apply.
     */
    private SignDocument signatureFile;
    private Board binder;

    @Override
    public void onSignaturesUpdated(List<SignDocument> files) {
        // Matches only when the list contains the bound document. A null view means nothing
        // happens.
        if (files.contains(signatureFile)) {
            if (view != null) {
                view.refreshSignees();
            }
        }
    }

    @Override
    public void destroy() {
        // Either may be null: the session when no callback fired, the client when bindModel never
        // ran.
        if (signingSession != null) {
            signingSession.release();
        }
        if (signerList != null) {
            signerList.disconnect();
        }
        super.destroy();
    }

    @Override
    public void onSignaturesDeleted(List<SignDocument> files) {
        if (files.contains(signatureFile)) {
            if (view != null) {
                view.showConfirmDialog();
            }
        }
    }

    @Override
    public void onSignaturesAdded(List<SignDocument> files) {

    }

    @Override
    public void bindModel(BinderFileVO model) {
        signatureFile = model.toSignatureFile();
        signerList = new BinderActionsFactory();
    }

    @Override
    public void attachView(SignStatusView view) {
        super.attachView(view);
        // Without a board id nothing is subscribed, and the view fills itself from its own
        // document.
        if (binder == null || StringUtil.isEmpty(binder.getBinderId())) {
            if (this.view != null) {
                this.view.refreshSignees();
            }
            return;
        }

        // Both online changes and warnings create a new FileManager and subscribe again. Any
        // earlier session is released before it is replaced, and the latest one is released
        // in destroy.
        signerList.setEventListener(new ApiClient.FullListenerAdapter() {
            @Override
            public void onOnlineChanged(boolean online) {
                if (signingSession != null) {
                    signingSession.release();
                }
                signingSession = new FileManager();
                signingSession.initWithListeners(binder, null, SignStatusPresenterImpl.this);
                signingSession.subscribeSignatureFiles2(null);
                if (SignStatusPresenterImpl.this.view != null) {
                    SignStatusPresenterImpl.this.view.refreshSignees();
                }
            }

            @Override
            public void onWarning(int code, String message) {
                if (signingSession != null) {
                    signingSession.release();
                }
                signingSession = new FileManager();
                signingSession.initWithListeners(binder, null, SignStatusPresenterImpl.this);
                signingSession.subscribeSignatureFiles2(null);
                if (SignStatusPresenterImpl.this.view != null) {
                    SignStatusPresenterImpl.this.view.refreshSignees();
                }
            }
        });
        signerList.fetchDetails(binder.getBinderId(), null);
    }

    @Override
    public void submitSignature(String binderId, String itemId, SignatureRequest signature, String assignee, String sessionId, ResultListener<Void> listener) {
        signService.transferSignature(binderId, itemId, signature, assignee, sessionId, listener);
    }

    @Override
    public Board getBinder() {
        return binder;
    }

    @Override
    public void setBinder(Board binder) {
        this.binder = binder;
    }
}
