/*
 * Connects a SignatureView to the profile-backed EntryStore, an ApiClient for the bound document,
 * a FileManager that calls back here, and a PageManager used for each upload. bindModel must run
 * before the other methods, because it sets the document, store and API client and registers on
 * the EventBus. attachView then fetches document details. Saving runs from saveSignature, through
 * a profile update for typed signatures, to prepareUpload's path resolution, then uploadSignature,
 * then view callbacks. Every async callback checks view for null because detachView clears it
 * while work may still be in flight, and destroy releases the managers and unregisters.
 */
package esign;

import com.belrazo.util.Log;

import app.util2.StringUtil;

import java.util.List;

import app.util4.ActorNameUtils;
import app.util4.SignElementUtil;
import app.util4.TextValidator;

import app.annotation.AnnotationState;

import app.ui.base.BasePresenter;

import app.meetings.model.BusEvent;

import app.model.BinderEntity;
import app.model.Board;
import app.model.SignDocument;
import app.model.SignatureElement;
import app.model.SignatureRequest;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderService;
import app.meet3.BoardInteractor;
import app.meet3.EntryStore;
import app.meet3.FileManager;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PageManager;
import app.meet3.ResultListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Presenter that saves and uploads the current user's signature for a document.
 */

public class SignaturePresenter extends BasePresenter<SignatureView, SignDocument>
        implements SignaturePresenterContract, BinderService.BinderCallback {
    /**
     * Used only for the log line in uploadSignature.
     */
    public static final String TAG = "m1";
    private FileManager fileManager;
    private ApiClient binderInteractor;
    private SignDocument document;
    private String documentTitle;
    private SignatureRequest signatureRequest;
    /**
     * Package-private and filled by createSignatureStore.
     */
    EntryStore entryStore;

    @Override
    public void attachView(SignatureView view) {
        this.view = view;
        // Requires bindModel first; otherwise document and binderInteractor are null and this
        // throws NullPointerException.
        binderInteractor.fetchDetails(document.getObjectId(), null);
    }

    private void prepareUpload(String fontName, int font, boolean isDraw) {
        // The font is stored before either branch runs, so it is already set when the upload
        // starts. Drawn signatures upload from AnnotationState's placeholder path. Typed ones use
        // the store's cached path, or fetch one when it is empty.
        AnnotationState.getInstance().setFont(fontName);
        if (!isDraw) {
            String pagePath = entryStore.getCachePath();
            if (StringUtil.isEmpty(pagePath)) {
                // With no cached path, the upload continues asynchronously. Progress is ignored;
                // the store reports only a successful fetch, so onIntProperty is not reached.
                entryStore.setOrder(new BinderEntity.AssigneeListener() {
                    @Override
                    public void onLongProperty(String contentId, long taskId, long total) {

                    }

                    @Override
                    public void onIntProperty(String contentId, int errorCode, String matchInfo) {
                        if (view != null) {
                            view.showError();
                        }
                    }

                    @Override
                    public void onStringProperty(String contentId, String path) {
                        uploadSignature(path, fontName, font);
                    }
                });
            } else {
                uploadSignature(pagePath, fontName, font);
            }
        } else {
            String pagePath = AnnotationState.getInstance().getPlaceholder();
            uploadSignature(pagePath, fontName, font);
        }
    }

    public void uploadSignature(String pagePath, String fileName, int font) {
        // A new PageManager is created per upload and bound to the document's first page before
        // updateMember.
        BoardInteractor pageManager = new PageManager();
        pageManager.bindListener(document.getFirstPage(), null);
        String signaturePath;
        try {
            // For "/cache/sig/abc", lastIndexOf gives 10 and the name becomes "abc.png". With no
            // slash, lastIndexOf is -1 and the whole path is kept. A null pagePath throws here,
            // and the catch yields "null.png" by string concatenation.
            signaturePath = pagePath.substring(pagePath.lastIndexOf("/") + 1) + ".png";
        } catch (Exception e) {
            signaturePath = pagePath + ".png";
            Log.e(TAG, "getName error");
        }
        pageManager.updateMember(signatureRequest, pagePath, signaturePath, fileName, font,
                new ResultListener<Void>() {
                    @Override
                    public void onError2(int errorCode, String matchInfo) {
                        if (view != null) {
                            view.hideProgress();
                            view.showError();
                        }
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                        // On success, the request's signable elements are processed before the
                        // view is told, so it sees updated elements.
                        List<SignatureElement> signatures = SignElementUtil.getSignableElements(
                                signatureRequest);
                        if (signatures != null) {
                            SignElementUtil.processElements(signatures);
                        }
                        if (view != null) {
                            view.hideProgress();
                            view.showUploadSuccess();
                        }
                    }
                });
    }

    /**
     * Shows "document changed" only when a matching document now has a pending signee whose id
     * differs from the one captured at bind time. If none was captured, any pending signee counts
     * as a change.
     */
    @Override
    public void onSignaturesUpdated(List<SignDocument> _documents) {
        if (_documents != null) {
            for (SignDocument _document : _documents) {
                if (document.equals(_document)) {
                    // The pending signee is read from the bound document; the matching list entry
                    // serves only to trigger the check.
                    BinderEntity newSignatureRequest = document.getPendingSignee();
                    if (newSignatureRequest != null) {
                        if (signatureRequest == null
                                || !newSignatureRequest.getId().equals(signatureRequest.getId())) {
                            if (view != null) {
                                view.showDocumentChanged();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getDisplayName() {
        // Prefers the profile status message and falls back to the configured name when it is
        // blank.
        String displayName = MyProfileInteractorImpl.getInstance().getStatusMessage();
        if (TextValidator.isBlank(displayName)) {
            displayName = ActorNameUtils.getFallbackName(
                    MyProfileInteractorImpl.getInstance().getConfig());
        }
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        // Sends the change only when the name differs from both the status message and the
        // fallback name. Success, failure and no-change all end in showRenameResult, so the view
        // cannot tell them apart.
        if (!TextValidator.equalsNullSafe(
                name, MyProfileInteractorImpl.getInstance().getStatusMessage()) &&
                !TextValidator.equalsNullSafe(
                        name, ActorNameUtils.getFallbackName(
                                MyProfileInteractorImpl.getInstance().getConfig()))) {
            MyProfileInteractorImpl.getInstance().markDeleted(name, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.showRenameResult();
                    }
                }

                @Override
                public void onError2(int errorCode, String matchInfo) {
                    if (view != null) {
                        view.showRenameResult();
                    }
                }
            });
        } else {
            if (view != null) {
                view.showRenameResult();
            }
        }
    }

    @Override
    public void initSignatureFiles(Board board) {
        // Passing this as the callback routes onSignaturesAdded, onSignaturesUpdated and
        // onSignaturesDeleted here.
        fileManager = new FileManager();
        fileManager.initWithListeners(board, null, this);
        fileManager.subscribeSignatureFiles2(null);
    }

    @Override
    public void saveSignature(String fontName, int font, boolean isDraw) {
        if (view != null) {
            // Progress is shown first; every path hides it in an upload or error callback, except
            // when the path fetch in prepareUpload fails.
            view.showProgress();
        }
        if (isDraw) {
            prepareUpload(fontName, font, isDraw);
        } else {
            // For a typed signature the font name is saved to the profile first, and the upload
            // starts only after that succeeds.
            entryStore.updateProfile(fontName, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    prepareUpload(fontName, font, isDraw);
                }

                @Override
                public void onError2(int errorCode, String matchInfo) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError();
                    }
                }
            });
        }
    }

    @Override
    public String getSignatureId() {
        return entryStore.getCurrentKey();
    }

    /**
     * Shows the creator-derived title once for each entry equal to the bound document.
     */
    @Override
    public void onSignaturesAdded(List<SignDocument> docs) {
        if (docs != null) {
            for (SignDocument _document : docs) {
                if (document.equals(_document)) {
                    if (view != null) {
                        view.showTitle(documentTitle);
                    }
                }
            }
        }
    }

    @Override
    public void onSignaturesDeleted(List<SignDocument> documents) {

    }

    @Override
    public void getSignaturePath() {

        // A non-blank cached path is shown at once. Otherwise the store is asked and the view is
        // updated only on success; progress and errors are ignored.
        final String path = entryStore.getCachePath();

        if (!TextValidator.isBlank(path)) {
            if (view != null) {
                view.showSignaturePath(path);
            }
        } else {
            entryStore.setOrder(new BinderEntity.AssigneeListener() {
                @Override
                public void onLongProperty(String contentId, long taskId, long total) {
                }

                @Override
                public void onIntProperty(String contentId, int errorCode, String matchInfo) {
                }

                @Override
                public void onStringProperty(String contentId, String namespace) {
                    if (view != null) {
                        view.showSignaturePath(namespace);
                    }
                }
            });
        }
    }


    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Arrives through the EventBus registration made in bindModel. Only code 233 is handled.
        switch (event.getCode()) {
            case 233:
                if (view != null) {
                    view.showSignatureUpdated();
                }
                break;
            default:
        }
    }

    @Override
    public void detachView() {
        // Only drops the view; managers and the bus registration stay until destroy.
        view = null;
    }

    @Override
    public void destroy() {
        // Nulling the fields makes a second destroy skip the release and disconnect calls.
        if (fileManager != null) {
            fileManager.release();
            fileManager = null;
        }

        if (binderInteractor != null) {
            binderInteractor.disconnect();
            binderInteractor = null;
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void syncSignature() {
        // Does nothing before bindModel or after destroy, when binderInteractor is null.
        if (binderInteractor != null) {

            if (view != null) {
                view.showProgress();
            }

            binderInteractor.deleteItem(document, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                        view.showSignatureUpdated();
                    }
                }

                @Override
                public void onError2(int errorCode, String matchInfo) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError();
                    }
                }
            });
        }
    }

    @Override
    public void bindModel(SignDocument model) {
        document = model;
        documentTitle = ActorNameUtils.getUserDisplayName(model.getCreator());
        // Captures the baseline signee that onSignaturesUpdated compares new signees against.
        signatureRequest = document.getPendingSignee();
        entryStore = createSignatureStore();
        binderInteractor = new BinderActionsFactory();
        binderInteractor.setEventListener(
                new ApiClient.FullListenerAdapter() {
                    // Refreshes the title, request and display name on connectivity change. Like
                    // the other callbacks, this one checks view for null.
                    @Override
                    public void onOnlineChanged(boolean available) {
                        documentTitle = ActorNameUtils.getUserDisplayName(document.getCreator());
                        signatureRequest = document.getPendingSignee();
                        String displayName =
                                MyProfileInteractorImpl.getInstance().getStatusMessage();
                        if (StringUtil.isEmpty(displayName)) {
                            displayName = ActorNameUtils.getFallbackName(
                                    MyProfileInteractorImpl.getInstance().getConfig());
                        }
                        if (view != null) {
                            view.showDisplayName(displayName);
                        }
                    }
                });
        // Must be balanced by destroy, which unregisters.
        EventBus.getDefault().register(this);
    }

    EntryStore createSignatureStore() {
        // Package-private seam that returns the profile singleton as the signature store.
        return MyProfileInteractorImpl.getInstance();
    }
}
