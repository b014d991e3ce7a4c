/*
 * Drives creating a service request: attachView loads the channel list and filters it for the
 * view, createSRBinder works out role assignments from the channel's board workflow and creates
 * the request, and the attachments are then uploaded into the new board. The steps chain through
 * asynchronous callbacks. A successful creation stores the binder and the file list in fields,
 * registers this object as the event listener on srService and calls fetchProfile. onOnlineChanged
 * later builds the uploader and starts the uploads from those fields. pendingUploads counts
 * outstanding uploads so the view is told to finish once the last one reports back, and every view
 * call is guarded because detachView may clear the view while requests run.
 */
package app.attach;

import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FileSizeUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.chat.live.MepClientDelegate;
import app.chatconfig.ChatEnabledCallback;
import app.chatconfig.ChatLoader;
import app.core.TermsManager;
import app.util4.ChatFileUtils;
import app.util4.UserCapUtil;
import app.sync.SessionManager;
import app.model.UserBoard;
import app.model.BinderItem;
import app.model.Board;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserRelation;
import app.model.Workflow;
import message.OutgoingMessage;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderService;
import app.meet3.ChannelRetrieverImpl;
import app.meet3.FileManager;
import app.meet3.MeetingService;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.ViewTokenInteractor;
import app.files.FileInfo;

// Presenter to manage the create service request related UIs and interactions
public class SRCreatePresenter
        implements BinderMember.BinderItemListener, ApiClient.EventListener2, ChatLoader {
    private static final String TAG = "SRCreatePresenter";

    /**
     * Created in bindModel. After a request is created it gets this presenter as its event
     * listener, and destroy disconnects and clears it.
     */
    private ApiClient srService;
    /**
     * Built in onOnlineChanged for the created request's board; uploadResource skips a file while
     * this is still null.
     */
    private MeetingService uploader;
    /**
     * Created in bindModel, so bindModel has to run before attachView calls it.
     */
    private ChannelRetrieverImpl channelsLoader;
    /**
     * Null while detached; each callback checks it before reporting.
     */
    private BinderMember.ItemActionListener view = null;

    /**
     * Lists existing files so an upload gets a name that does not clash. While it is null,
     * subscribeSubFiles2 reports a null name and no upload starts.
     */
    private BinderService subFileLoader;
    /**
     * Set from a successful creation result and read in onOnlineChanged for its board id.
     */
    private UserBinder serviceRequest;
    /**
     * Files passed to createServiceRequest, kept here until onOnlineChanged uploads them.
     */
    private List<FileInfo> attachments;
    /**
     * Uploads still expected to report back: set to the batch size before any upload starts and
     * decremented by each result.
     */
    private int pendingUploads = 0;

    @Override
    public void attachView(BinderMember.ItemActionListener view) {
        this.view = view;

        // Retrieve SR channels
        channelsLoader.retrieveChannels(
                MyProfileInteractorImpl.getInstance().getTitle(), new ResultListener<List<UserBoard>>() {
            @Override
            public void onSuccess(List<UserBoard> items) {
                Log.d(TAG, "retrieveSRChannels: ");
                // Drop excluded user relations
                List<UserRelation> userRelations =
                        SessionManager.getInstance().getConferenceManager().getUsers();
                // Excluded relations are removed through the iterator from the list getUsers
                // returns, so only non-excluded relations count in the check below.
                Iterator<UserRelation> it_rel = userRelations.iterator();
                while (it_rel.hasNext()) {
                    UserRelation rel = it_rel.next();
                    if (rel.isExcluded()) {
                        it_rel.remove();
                    }
                }
                // Remove Hidden and Existing User Relation binders
                Iterator<UserBoard> it = items.iterator();
                while (it.hasNext()) {
                    UserBoard item = it.next();
                    if (item.isHidden()) {
                        it.remove();
                    } else if (item.isExistingSrChannel()) {
                        // For Existing User Relation, show only if no user relations to the user
                        if (userRelations.size() > 0) {
                            it.remove();
                        }
                    }
                }
                if (view != null){
                    view.onItemsChanged(items);
                }
            }

            @Override
            public void onError2(int error, String msg) {
                Log.e(TAG, "retrieveSRChannels: errorCode={}, message={}", error, msg);
                if (view != null){
                    view.onError(error, msg);
                }
            }
        });
    }

    @Override
    public void bindModel(Void model) {
        // This is where both the channel loader and srService come into being; attachView and
        // createServiceRequest rely on them.
        channelsLoader = new ChannelRetrieverImpl();
        srService = new BinderActionsFactory();
    }

    @Override
    public void detachView() {
        // Only the reference is dropped; pending requests keep running, and their results are
        // ignored by the null checks.
        this.view = null;
    }

    @Override
    public void destroy() {
        // Each resource is released on its own, so destroy works whether or not a request was
        // created or uploads were started.
        if (channelsLoader != null) {
            channelsLoader.unsubscribe();
        }
        if (srService != null) {
            srService.disconnect();
            srService = null;
        }
        if (uploader != null) {
            uploader.release();
            uploader = null;
        }
    }

    /**
     * Checks the batch before any upload. A disallowed file type reports error 2050 and stops,
     * reaching the item limit stops without a report, and an exceeded size only signals onEmpty
     * and carries on. parent is passed through as the target folder, and the call from
     * onOnlineChanged passes null.
     */
    private void uploadAttachments(Folder parent, List<FileInfo> files) {
        List<String> filePaths = new ArrayList<>();
        for(FileInfo fileInfo : files){
            filePaths.add(fileInfo.getPath());
        }

        if(!UserCapUtil.areFileTypesAllowed(filePaths)){
            if (view != null){
                view.onError(2050, null);
            }
            return;
        }
        if(UserCapUtil.checkUploadItemsLimit(files)) {
            return;
        }
        if(FileSizeUtils.isAttachmentSizeExceeded(files)){
            if (view != null){
                view.onEmpty();
            }
        }
        // The counter is set for the whole batch before the first upload, so an early completion
        // cannot bring it to zero too soon.
        pendingUploads = files.size();
        for (FileInfo info : files) {
            uploadResource(parent, info, null);
        }
    }

    @Override
    public void createSRBinder(UserBoard channel, String name, String description, List<FileInfo> files){
        // A null channel is rejected before any progress is shown.
        if (channel == null) {
            Log.w(TAG, "createSRBinder: invalid channel!");
            return;
        }
        if (view != null){
            view.showProgress();
        }
        // A channel with an empty title skips the board read and creates the request with no
        // binder name or role map.
        if (TextUtils.isEmpty(channel.getTitle())) {
            createServiceRequest(channel, name, description, files, null, null, null);
            return;
        }

        // The channel's view token is used to read its board, whose last workflow supplies the
        // role labels.
        ViewTokenInteractor interactor = new ViewTokenInteractor();
        interactor.setViewToken(channel.getViewToken());
        interactor.readBinder(null, new ResultListener<Board>() {
            @Override
            public void onSuccess(Board board) {
                Log.d(TAG, "readBinder: success");
                // A missing board, like a missing workflow below, ends the flow with onFinished
                // and creates no request.
                if(board == null){
                    if (view != null){
                        view.onFinished();
                    }
                    return;
                }
                Workflow workflow = board.getLastWorkflow();
                if (workflow != null) {
                    // Each workflow role maps either to the current user's id, when it equals the
                    // channel's role name, or to a placeholder of the form ${role}. Example: roles
                    // agent and client with channel role client give client the user id and agent
                    // the text "${agent}".
                    Map<String, String> roleMap = new HashMap<>();
                    Map<String, String> roleValues = workflow.getRoleLabels();
                    String sessionRole = channel.getRoleName();
                    for (String role : roleValues.keySet()) {
                        if (TextUtils.equals(role, sessionRole)) {
                            roleMap.put(role, MyProfileInteractorImpl.getInstance().getConfig().getUserId());
                            continue;
                        }

                        roleMap.put(role, String.format("${%s}", role));
                    }

                    createServiceRequest(channel, name, description, files, null,
                            channel.getTitle(), roleMap);
                }else{
                    if (view != null){
                        view.onFinished();
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "readBinder: errorCode={}, message={}", errorCode, message);
                if (view != null){
                    view.onFinished();
                }
            }
        });
    }

    private void createServiceRequest(UserBoard channel, String name, String description, List<FileInfo> files, String binderId,
                                      String binderName, Map<String, String> roleMap) {
        Log.d(TAG, "createServiceRequest: ");
        // Stored before the call so the later onOnlineChanged step can upload these files.
        attachments = files;

        TermsManager.getInstance().newFileService().createServiceRequest(name, description, channel.getId(), false, true, binderId, binderName, roleMap, new ResultListener<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder userBinder) {
                        // With no binder or no files there is nothing to upload, so the flow ends
                        // here without fetching the profile.
                        if (userBinder == null || attachments == null || attachments.size() <= 0) {
                            if (view != null){
                                view.onFinished();
                            }
                            return;
                        }

                        serviceRequest = userBinder;
                        // Registering this presenter lets its onOnlineChanged callback continue
                        // the flow with the upload step.
                        srService.setEventListener(SRCreatePresenter.this);
                        srService.fetchProfile(userBinder, null);
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        if (view != null){
                            // On failure progress is hidden and the error reported, and no uploads
                            // follow.
                            view.hideProgress();
                            view.onError(errorCode, message);
                        }
                    }
        });
    }

    /**
     * Finds the name under which a file will be stored in parent by listing its existing items and
     * passing them with the wanted name to ChatFileUtils.findSubFilePath. Both a missing loader
     * and a listing error report a null name through onSuccess, which makes uploadResource skip
     * that file.
     */
    private void subscribeSubFiles2(Folder parent, final String name, final ResultListener<String> callback) {
        if (subFileLoader == null) {
            callback.onSuccess(null);
            return;
        }

        subFileLoader.subscribeSubFiles4(parent, new ResultListener<List<BinderItem>>() {
            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                callback.onSuccess(null);
            }

            @Override
            public void onSuccess(List<BinderItem> items) {
                String newFileName = ChatFileUtils.findSubFilePath(name, items);
                callback.onSuccess(newFileName);
            }
        });
    }

    /**
     * Of the event-listener callbacks here, only onOnlineChanged does any work; the rest are left
     * empty.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onErrorCode(int error, String msg) {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onItemsLoaded(List<GroupMembership> items) {

    }

    @Override
    public void onItemsUpdated(List<GroupMembership> items) {

    }

    @Override
    public void onItemsRemoved(List<GroupMembership> items) {

    }

    @Override
    public void onItemChanged(ApiClient.ItemRecord item) {

    }

    @Override
    public void onProgress(GroupMembership item, long totalCount) {

    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onStatus(int status) {

    }

    @Override
    public void onFailure(int error, String msg) {

    }

    @Override
    public void onWarning(int error, String msg) {

    }

    @Override
    public void onOnlineChanged(boolean clear) {
        // Reads serviceRequest, so it depends on a successful creation having stored it first. The
        // uploader and the file loader both target a Board carrying only the request's board id.
        uploader = TermsManager.getInstance().newMeetService();
        Board entity = new Board();
        entity.setBoardId(serviceRequest.getBoardId());
        uploader.setBinder(entity);
        uploader.setCallback(this);

        uploader.setCustomContentBinder(null, MepClientDelegate.getCustomContentProvider());
        subFileLoader = new FileManager();
        subFileLoader.initWithListeners(entity, null, null);

        // Start uploading the attachments given by user
        uploadAttachments(null, attachments);
    }

    @Override
    public void load(OutgoingMessage msg, ChatEnabledCallback callback) {
        // Size is checked before type, so a message that fails both gets onComplete, not onRetry.
        // In every branch the callback, if given, learns whether posting is enabled.
        if (!AndroidUtils.isContentSizeAccepted(msg)) {
            if (callback != null) {
                callback.onEnabledChanged(false);
            }
            if (view != null){
                view.onComplete();
            }
        } else if (!AndroidUtils.isContentTypeAccepted(msg)) {
            if (callback != null) {
                callback.onEnabledChanged(false);
            }
            if (view != null){
                view.onRetry();
            }
        } else {
            if (callback != null) {
                callback.onEnabledChanged(true);
            }
        }
    }

    /**
     * Looks up a free name first, then uploads under it. callback may be null, as it is for every
     * call from uploadAttachments.
     */
    private void uploadResource(Folder parent, FileInfo fileInfo, ResultListener<BinderItem> callback) {
        // handle the duplicated name
        final String name = fileInfo.getName();

        subscribeSubFiles2(parent, name, new ResultListener<String>() {
            @Override
            public void onSuccess(String newFileName) {
                // Without a usable name or an uploader the file is not uploaded.
                if (TextUtils.isEmpty(newFileName)) {
                    return;
                }

                if (uploader == null) {
                    return;
                }

                ResultListener<BinderItem> callback2 =
                        new ResultListener<BinderItem>() {
                            @Override
                            public void onSuccess(BinderItem binder3) {
                                Log.d(TAG, "uploadResourceFile onCompleted");
                                pendingUploads--;
                                // Example: three files set the counter to 3, and the third result
                                // brings it to 0, so the view gets onLoading then onFinished
                                // whether the results were successes or errors.
                                if(pendingUploads <= 0) {
                                    if (view != null){
                                        view.onLoading();
                                        view.onFinished();
                                    }
                                }
                                if (callback != null) {
                                    callback.onSuccess(binder3);
                                }
                            }

                            @Override
                            public void onError2(int error, String msg) {
                                Log.e(TAG, "onError(), errorCode={}, message={}", error, msg);
                                pendingUploads--;
                                if(pendingUploads <= 0) {
                                    if (view != null){
                                        view.onLoading();
                                        view.onFinished();
                                    }
                                }
                                // Unlike a success, an error is also reported to the view after
                                // the finish check.
                                if (view != null){
                                    view.onError(error, msg);
                                }
                                if (callback != null) {
                                    callback.onError2(error, msg);
                                }
                            }
                        };

                // A Uri takes precedence over a file path; a file with neither is not uploaded.
                if (fileInfo.getUri() != null) {
                    uploader.uploadResourceFile(null, parent, fileInfo.getUri(), newFileName, false, null, callback2);
                } else if (!TextUtils.isEmpty(fileInfo.getPath())) {
                    uploader.uploadFilePath(null, parent, fileInfo.getPath(), newFileName, false, null, callback2);
                }
            }

            @Override
            public void onError2(int error, String msg) {
                Log.e(TAG, "onError(), errorCode={}, message={}", error, msg);
                // A failed name lookup counts as a finished upload, so the batch can still reach
                // zero.
                pendingUploads--;
                if(pendingUploads <= 0) {
                    if (view != null){
                        view.onLoading();
                        view.onFinished();
                    }
                }
                if (view != null){
                    view.onError(error, msg);
                }
            }
        });
    }
}
