/*
 * Watches the board's signature files and tells the view when the tracked sign document has been
 * deleted. bindModel turns the VO into a Board, starts the sign-info service with this as
 * callback, and has the client fetch the board's details. attachView then subscribes to signature
 * files, and deletions arrive in onSignaturesDeleted. setSignFile supplies the document to match;
 * without it no deletion list matches unless it holds null.
 */
package app.signature.ui;

import com.belrazo.binder.ui.vo.BinderObjectVO;

import java.util.List;

import app.ui.base.BasePresenter;

import app.model.Board;
import app.model.SignDocument;
import app.model.GroupMembership;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderService;
import app.meet3.FileManager;

/**
 * Both services are created in bindModel and released in destroy. Only the sign file change
 * callback is acted on; the other callbacks do nothing.
 */
public class SignPresenterImpl extends BasePresenter<SignView, BinderObjectVO> implements SignPresenter, BinderService.BinderCallback, ApiClient.EventListener2 {
    /**
     * Built from the VO in bindModel and used for both service calls.
     */
    private Board binderObject;
    private BinderService signInfoPresenter;
    private ApiClient signerPresenter;
    private SignDocument signFile;

    @Override
    public void destroy() {
        super.destroy();
        // Nulling each reference after release stops a second destroy call from releasing or
        // disconnecting twice.
        if (signInfoPresenter != null) {
            signInfoPresenter.release();
            signInfoPresenter = null;
        }
        if (signerPresenter != null) {
            signerPresenter.disconnect();
            signerPresenter = null;
        }
    }

    @Override
    public void onSignaturesDeleted(List<SignDocument> list) {
        // Matching uses SignDocument.equals through List.contains; view must already be attached
        // when this fires.
        if(list.contains(signFile)){
            view.showConfirmDialog();
        }
    }

    @Override
    public void bindModel(BinderObjectVO vo) {
        // bindModel must run before attachView, because attachView uses signInfoPresenter,
        // which is created here.
        binderObject = vo.toBinderObject();

        signInfoPresenter = createSignInfoPresenter();
        // This presenter is passed as the callback, which is how the signature added, updated and
        // deleted events reach it.
        signInfoPresenter.initWithListeners(binderObject, null, this);

        signerPresenter = createSignerPresenter();
        signerPresenter.setEventListener(this);
        // Details are requested by board id as soon as binding happens, before any view is
        // attached.
        signerPresenter.fetchDetails(binderObject.getId(), null);
    }

    @Override
    public void attachView(SignView view) {
        super.attachView(view);
        // super.attachView runs first so view is set before the subscription can report deletions.
        signInfoPresenter.subscribeSignatureFiles2(null);
    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onSignaturesAdded(List<SignDocument> list) {

    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onErrorCode(int i, String s) {

    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onStatus(int i) {

    }

    @Override
    public void onItemChanged(ApiClient.ItemRecord item) {

    }

    @Override
    public void onItemsLoaded(List<GroupMembership> list) {

    }

    @Override
    public void onItemsUpdated(List<GroupMembership> list) {

    }

    @Override
    public void onItemsRemoved(List<GroupMembership> list) {

    }

    @Override
    public void onOnlineChanged(boolean b) {

    }

    @Override
    public void onSignaturesUpdated(List<SignDocument> list) {

    }

    @Override
    public void onWarning(int i, String s) {

    }

    @Override
    public void onFailure(int i, String s) {

    }

    @Override
    public void setSignFile(SignDocument signFile) {
        // Stored as given; a null value makes onSignaturesDeleted match only lists that contain
        // null.
        this.signFile = signFile;
    }

    @Override
    public void onProgress(GroupMembership groupMembership, long l) {

    }

    @Override
    public void onReset() {

    }

    /**
     * Package-private factory, so a subclass in this package can supply another BinderService.
     */
    BinderService createSignInfoPresenter() {
        return new FileManager();
    }

    /**
     * Package-private factory for the client, overridable in the same way.
     */
    ApiClient createSignerPresenter() {
        return new BinderActionsFactory();
    }
}
