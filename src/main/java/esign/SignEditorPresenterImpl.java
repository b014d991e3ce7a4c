/*
 * Loads a signature document and pushes the signer edits made in a view to the server through
 * several service objects. bindModel must run before attachView, because it creates the
 * binder-actions service that attachView hooks up. attachView then fetches the board's binder
 * outside MEP mode or, in MEP mode, loads the current item and fetches that instead. When the
 * connection comes online in MEP mode, the template is copied into that item, its signature status
 * is reset and the preset signees are mapped onto the copy before the view is refreshed. Saving
 * signers strips dropped signees and their page elements, adds new users, then reorders the
 * signees when the document signs by order. Callbacks update the view only while one is attached.
 */
package esign;

import app.core.TermsManager;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.ResultListener;
import app.meet3.BizGroupInteractor;
import app.meet3.SignatureFileService;
import app.meet3.TeamRepository;

import app.model.Board;
import app.model.SignDocument;
import app.model.Element;
import app.model.GroupMembership;
import app.model.PageElement;
import app.model.SignatureElement;
import app.model.SignatureRequest;
import app.model.SigneeElements;
import app.model.UserBinder;
import app.model.UserProfile;

import app.ui.base.BasePresenter;

import app.meetings.model.BusEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 签署表单设置器实现类
 */
public class SignEditorPresenterImpl extends BasePresenter<SignEditorView, Board> implements SignEditorPresenter, ApiClient.EventListener2 {
    /**
     * Board from bindModel; outside MEP mode its binder id is both the fetch target and the signer
     * id.
     */
    private Board args;

    private SignDocument document;

    private SignDocument template;

    /**
     * Created in bindModel and nulled in destroy; setEditable, updateSigning, saveDocument and the
     * reorder step in applySignFields do nothing while it is null.
     */
    private BinderActionsFactory documentService;

    private BizGroupInteractor signerService;

    /**
     * Current item set by loadTemplate; createDocument, deleteDocument and getSignerId in MEP mode
     * dereference it, so it must be loaded before they run.
     */
    private UserBinder member;

    private SignatureFileService documentApi;

    /**
     * Preset signees from setFieldList; createDocument matches them to the copied document by
     * sequence number.
     */
    private List<SignatureRequest> fieldList;

    private int counter = 0;

    /**
     * Read by attachView, so it decides the first load only if setMepMode is called before the
     * view attaches.
     */
    private boolean mepMode = false;

    @Override
    public void bindModel(Board board) {
        args = board;

        documentService = new BinderActionsFactory();
        signerService = new TeamRepository();

        // Lets onSubscribeEvent receive bus events until destroy unregisters this presenter.
        EventBus.getDefault().register(this);
    }

    @Override
    public void attachView(SignEditorView view) {
        super.attachView(view);

        // Registers this presenter for the EventListener2 callbacks; of these, onOnlineChanged and
        // the item callbacks act, by calling reload or createDocument.
        documentService.setEventListener(this);

        if (mepMode) {
            reload();
        } else {
            documentService.fetchDetails(args.getBinderId(), null);
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        EventBus.getDefault().unregister(this);

        if (documentService != null) {
            documentService.disconnect();
            // Clearing the reference makes the later calls that check documentService skip their
            // server request.
            documentService = null;
        }

        if (signerService != null) {
            signerService.cleanup();
            signerService = null;
        }
    }

    private void createDocument() {
        if (documentApi == null) {
            documentApi = new SignatureFileService();
        }

        // Copies the template from its own binder into the member's binder, and the copy becomes
        // the working document. Both template and member must already be set.
        documentApi.copySignatureFile(template.getBinderId(), member.getId(), template.getId(),
                true, new ResultListener<SignDocument>() {

                    @Override
                    public void onSuccess(final SignDocument data) {
                        document = data;

                        // Every branch after the reset ends either in refreshDocument or in
                        // showError on the view.
                        documentApi.resetSignatureStatus(document, new ResultListener<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                if (fieldList != null && fieldList.size() > 0) {
                                    List<SignatureRequest> documentSignees = document.getSignees();
                                    List<SignatureRequest> templateSignees = template.getSignees();
                                    List<SigneeElements> fieldValues = new ArrayList<>();
                                    // Template and copy signees are paired by index, so the copy
                                    // needs at least as many signees as the template. A preset
                                    // entry with an actor whose sequence equals that of template
                                    // signee i yields one assignment: e.g. if template signee 1
                                    // has sequence 2 and a preset entry with sequence 2 names a
                                    // user, copy signee 1's id, order number and element ids go to
                                    // that user's id.
                                    for (int i = 0; i < templateSignees.size(); i++) {
                                        for (SignatureRequest signee : fieldList) {
                                            SignatureRequest templateSignee = templateSignees.get(i);
                                            SignatureRequest documentSignee = documentSignees.get(i);

                                            if (templateSignee.getSequence() == signee.getSequence()) {
                                                SigneeElements fieldValue = new SigneeElements();
                                                fieldValue.setSigneeId(documentSignee.getId());
                                                // Entries without an actor leave that copy signee
                                                // unassigned.
                                                if (signee.getActor() != null) {
                                                    fieldValue.setUserId(signee.getActor().getUserId());
                                                    fieldValue.setOrderNumber(documentSignee.getOrderNumber());

                                                    List<String> elementIds = new ArrayList<>();
                                                    for (Element element : documentSignee.getElements()) {
                                                        elementIds.add(element.getId());
                                                    }

                                                    fieldValue.setElements(elementIds);

                                                    fieldValues.add(fieldValue);
                                                }
                                            }
                                        }
                                    }

                                    // Only the third list, the per-signee assignments, is sent;
                                    // refreshDocument runs on failure too, so the view still shows
                                    // the copy.
                                    documentApi.batchUpdateSignatureSignees(document, null,
                                            fieldValues, null, new ResultListener<Void>() {
                                                @Override
                                                public void onSuccess(Void result) {
                                                    refreshDocument();
                                                }

                                                @Override
                                                public void onError2(int errCode, String errMsg) {
                                                    refreshDocument();
                                                }
                                            });
                                } else {
                                    refreshDocument();
                                }
                            }

                            @Override
                            public void onError2(int errCode, String errMsg) {
                                if (view != null) {
                                    view.hideProgress();
                                    // showError receives true only for code 3000, and the other
                                    // error paths in this class use the same test.
                                    view.showError(errCode == 3000);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError2(int code, String errMsg) {
                        if (view != null) {
                            view.hideProgress();
                            view.showError(code == 3000);
                        }
                    }
                });
    }

    /**
     * Turns new users into entries holding only a user id and dropped signees into entries holding
     * only a signee id, then sends both in one batch through its own SignatureFileService; a null
     * list becomes an empty one.
     */
    private void saveFields(List<UserProfile> signers,
                            List<SignatureRequest> signees, ResultListener<Void> listener) {
        SignatureFileService documentService = new SignatureFileService();

        List<SigneeElements> signerList = new ArrayList<>();
        if (signers != null) {
            for (UserProfile signer : signers) {
                SigneeElements signee = new SigneeElements();
                signee.setUserId(signer.getUserId());
                signerList.add(signee);
            }
        }

        List<SigneeElements> signeeList = new ArrayList<>();
        if (signees != null) {
            for (SignatureRequest signee : signees) {
                SigneeElements signer = new SigneeElements();
                signer.setSigneeId(signee.getId());
                signeeList.add(signer);
            }
        }

        documentService.batchUpdateSignatureSignees(document, signerList,
                null, signeeList, listener);
    }

    private void loadTemplate() {
        TermsManager.getInstance().newFileService().getCurrentItem(new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder data) {
                // Stored before the fetch because getSignerId and createDocument read it later.
                member = data;

                documentService.fetchDetails(member.getId(), null);
            }

            @Override
            public void onError2(int code, String errMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showError(code == 3000);
                }
            }
        });
    }

    @Override
    public void setTemplate(SignDocument template) {
        this.template = template;
    }

    @Override
    public void setDocument(SignDocument document) {
        this.document = document;
    }

    @Override
    public void setFieldList(List<SignatureRequest> fieldList) {
        this.fieldList = fieldList;
    }

    @Override
    public void setEditable(boolean editable) {
        if (documentService != null) {
            // Needs document to be set. On success the view gets setSigningEnabled(true), and on
            // failure setSigningEnabled(false).
            documentService.updateFile(document, document.getName(),
                    document.getOrderNumber(), editable, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if (view != null) {
                                view.setSigningEnabled(true);
                            }
                        }

                        @Override
                        public void onError2(int errCode, String errMsg) {
                            if (view != null) {
                                view.setSigningEnabled(false);
                            }
                        }
                    });
        }
    }

    @Override
    public void setMepMode(boolean enabled) {
        mepMode = enabled;
    }

    /**
     * Collects every element of the given signees and sends page id and element id pairs as the
     * fourth argument of a page-element batch update; with no elements an empty list is sent.
     */
    private void updateFieldValues(List<SignatureRequest> signees,
                                   ResultListener<List<PageElement>> listener) {
        SignatureFileService documentService = new SignatureFileService();

        // 元素先以原始类型收集，再按签署元素读取
        List signatureElements = new ArrayList<>();
        for (SignatureRequest signee : signees) {
            signatureElements.addAll(signee.getElements());
        }

        List<PageElement> elementArgsList = new ArrayList<>();
        // If a signee holds an element that is not a SignatureElement, this cast throws
        // ClassCastException.
        for (SignatureElement element : (List<SignatureElement>) signatureElements) {
            PageElement elementArgs = new PageElement();
            elementArgs.setPageId(element.getCurrentSignaturePage());
            elementArgs.setElementId(element.getId());
            elementArgsList.add(elementArgs);
        }

        documentService.batchUpdatePageElements(document, null, null, elementArgsList, listener);
    }

    private void reload() {
        if (view != null) {
            // The matching hide comes from refreshDocument, an error handler or the branch below.
            view.showProgress();
        }

        // Outside MEP mode this only hides the progress of an attached view.
        if (mepMode) {
            loadTemplate();
        } else if (view != null) {
            view.hideProgress();
        }
    }

    /**
     * 刷新文档
     */
    @Override
    public void refresh() {
        reload();
    }

    /**
     * 刷新表单数据
     */
    private void refreshDocument() {
        if (document != null) {
            List<SignatureRequest> documentSignees = document.getSignees();
            List<UserProfile> signees = new ArrayList<>();
            // Each signee adds one entry, so a signee without an actor adds null. An actor's sort
            // key becomes its signee id, which is how saveSignFields and applySignFields later
            // tell existing signees from new users.
            for (SignatureRequest documentSignee : documentSignees) {
                UserProfile actor = documentSignee.getActor();
                if (actor != null) {
                    actor.setSortKey(documentSignee.getId());
                }
                signees.add(actor);
            }

            if (view != null) {
                view.showFields(signees);

                view.setMepSigning(document.isSignByOrder());

                view.hideProgress();
            }
        }
    }

    /**
     * 更新文档的签署人列表
     */
    private void applySignFields(List<UserProfile> users) {
        // Only documents signed by order send a reorder request; otherwise the view shows the
        // document at once.
        if (document.isSignByOrder()) {
            List<SignatureRequest> signees = new ArrayList<>();

            List<SignatureRequest> documentSignees = document.getSignees();

            Iterator<SignatureRequest> iterator = documentSignees.iterator();

            for (UserProfile user : users) {
                // Users with a sort key become stub requests carrying the signer binder id and the
                // signee id.
                if (!TextUtils.isEmpty(user.getSortKey())) {
                    SignatureRequest signee = new SignatureRequest();
                    signee.setBinderId(getSignerId());
                    signee.setId(user.getSortKey());
                    signees.add(signee);
                } else {
                    // The iterator is shared by all users and never restarted, so each search
                    // resumes after the last match; a match is removed from the document's signee
                    // list and its id stored as the user's sort key. E.g. signees [A, B] with
                    // keyless users [b, a]: b matches B, then a finds nothing because the iterator
                    // is already past A.
                    while (iterator.hasNext()) {
                        SignatureRequest signee = iterator.next();
                        if (signee.getActor() == null
                                || !signee.getActor().getUserId().equals(user.getUserId())) {
                            continue;
                        }

                        if (signees.contains(signee)) {
                            continue;
                        }

                        user.setSortKey(signee.getId());

                        signees.add(signee);

                        iterator.remove();

                        break;
                    }
                }
            }

            if (documentService != null) {
                // Signees are sent in the order of users, so the order shown in the editor becomes
                // the request order.
                documentService.reorderSignees(signees, document, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        if (view != null) {
                            view.hideProgress();
                            view.showDocument(getSignerId(), document);

                            refreshDocument();
                        }
                    }

                    @Override
                    public void onError2(int code, String errMsg) {
                        if (view != null) {
                            view.hideProgress();
                            view.showSaveError();
                        }
                    }
                });
            }
        } else {
            if (view != null) {
                view.hideProgress();
                view.showDocument(getSignerId(), document);

                refreshDocument();
            }
        }
    }

    public String getSignerId() {
        // In MEP mode the working copy lives in member's binder; otherwise the board's binder is
        // used.
        return mepMode ? member.getId() : args.getBinderId();
    }

    @Override
    public void saveSignFields(List<UserProfile> signers) {
        // Works on a copy so that the caller's list stays whole for applySignFields.
        final List<UserProfile> users = new ArrayList<>(signers);
        final List<UserProfile> unsaveUsers = new ArrayList<>();

        Iterator<UserProfile> iterUsers = users.iterator();
        while (iterUsers.hasNext()) {
            UserProfile user = iterUsers.next();
            // Users without a sort key are not yet signees of the document; the others keep the id
            // of the signee they hold.
            if (TextUtils.isEmpty(user.getSortKey())) {
                unsaveUsers.add(user);

                iterUsers.remove();
            }
        }

        // The loop below removes from this list every signee that a kept user still points to,
        // leaving the ones dropped in the editor; e.g. signees s1, s2, s3 with kept users keyed s1
        // and s3 leave [s2].
        final List<SignatureRequest> signees = document.getSignees();

        if (signees.size() > 0) {
            Iterator<SignatureRequest> iterSignees = signees.iterator();

            while (iterSignees.hasNext()) {
                SignatureRequest signer = iterSignees.next();
                for (UserProfile user : users) {
                    if (signer.getId().equals(user.getSortKey())) {
                        iterSignees.remove();
                    }
                }
            }
        }

        // Shared by both saveFields calls: success applies the full original list, and failure
        // shows a save error.
        ResultListener<Void> listener = new ResultListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                applySignFields(signers);
            }

            @Override
            public void onError2(int code, String errMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showSaveError();
                }
            }
        };

        // Dropped signees first lose their page elements and are then removed in the same request
        // that adds new users. With only new users, those users are just added; with neither, the
        // order is applied directly.
        if (signees.size() > 0) {
            updateFieldValues(signees, new ResultListener<List<PageElement>>() {
                @Override
                public void onSuccess(List<PageElement> data) {
                    if (unsaveUsers.size() > 0 || signees.size() > 0) {
                        saveFields(unsaveUsers, signees, listener);
                    } else {
                        applySignFields(signers);
                    }
                }

                @Override
                public void onError2(int code, String errMsg) {
                    if (view != null) {
                        view.hideProgress();
                        view.showSaveError();
                    }
                }
            });
        } else if (unsaveUsers.size() > 0) {
            saveFields(unsaveUsers, null, listener);
        } else {
            applySignFields(signers);
        }
    }

    @Override
    public void updateSigning(boolean enabled, ResultListener<Void> listener) {
        if (documentService != null) {
            // Sends the same request as setEditable, but the caller's listener gets the result and
            // the view is left alone.
            documentService.updateFile(document, document.getName(), document.getOrderNumber(), enabled, listener);
        }
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Bus event type 213 opens the signer list when a view is attached.
        if (event.getType() == 213 && view != null) {
            view.showSignerList();
        }
    }

    @Override
    public void deleteDocument() {
        if (view != null) {
            view.showProgress();
        }

        // Deletes the current item loaded by loadTemplate rather than the document; success
        // reports showSaved.
        TermsManager.getInstance().newFileService().deleteItem(member, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (view != null) {
                    view.hideProgress();
                    view.showSaved();
                }
            }

            @Override
            public void onError2(int code, String errMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showError(code == 3000);
                }
            }
        });
    }

    @Override
    public void saveDocument() {
        if (documentService != null) {
            if (view != null) {
                view.showProgress();
            }

            // Sends deleteItem for the working document; success hides progress and reports
            // showSaved.
            documentService.deleteItem(document, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void data) {
                    if (view != null) {
                        view.hideProgress();
                        view.showSaved();
                    }
                }

                @Override
                public void onError2(int code, String errMsg) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError(code == 3000);
                    }
                }
            });
        }
    }

    @Override
    public void onStatus(int status) {
    }

    @Override
    public void onOnlineChanged(boolean status) {
            // Going offline does nothing; coming online copies the template in MEP mode or reloads
            // otherwise.
            if (!status) {
                return;
            }

            if (mepMode) {
                createDocument();
            } else {
                reload();
            }
    }

    @Override
    public void onItemChanged(ApiClient.ItemRecord record) {
    }

    @Override
    public void onFailure(int code, String errMsg) {
    }

    @Override
    public void onItemsUpdated(List<GroupMembership> signees) {
        // Item updates, removals and loads all reload; outside MEP mode that only toggles
        // progress.
        reload();
    }

    @Override
    public void onItemsRemoved(List<GroupMembership> signees) {
        reload();
    }

    @Override
    public void onItemsLoaded(List<GroupMembership> signees) {
        reload();
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onProgress(GroupMembership signee, long size) {
    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSyncFinished() {
    }

    @Override
    public void onWarning(int errCode, String errMsg) {
    }

    @Override
    public void onErrorCode(int errCode, String errMsg) {
    }
}
