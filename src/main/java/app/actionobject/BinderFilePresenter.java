package app.actionobject;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.media.ImageProcessor;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderFeedsInteractor;
import app.meet3.BinderWorkflowInteractor;
import app.meet3.BoardFlowManager;
import app.meet3.BoardFlowService;
import app.meet3.DocumentService;
import app.meet3.FileManager;
import app.meet3.FileUploadManager;
import app.meet3.ImportInteractor;
import app.meet3.ImportInteractorImpl;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meetings.model.BusEvent;
import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.Board;
import app.model.Feed;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.NestedEntity;
import app.model.Page;
import app.model.StubItem;
import app.model.Task;
import app.model.WorkflowStep;
import app.util4.ChatPermissions;
import app.util4.UserCapUtil;
import com.belrazo.util.Log;
import app.sync.PinCache;
import app.ui.base.BasePresenter;
import session.ServiceLocator;

/**
 * Base of the presenters behind a flow object's detail screen (to-do, transaction, meet, file,
 * comment). It keeps the object shown and the binder holding it, opens that binder when the view
 * is loaded and passes its connection state on through onOnlineChanged, onStatus and onLogout.
 * The message and reminder calls of the screen are no-ops here; the subclasses that support them
 * override them.
 */
public abstract class BinderFilePresenter<V extends FeedView, T extends BinderEntity> extends BasePresenter<V, T> {
    private static final String TAG = "BinderFilePresenter";
    public T baseObject;
    public Board binderObject;
    protected ApiClient binderInteractor;
    protected boolean readOnly;
    /** Whether the screen is in the foreground (between onResume and onPause). */
    protected boolean visible;
    /** Path of the voice recording being made, set when the recording starts. */
    protected String recordPath;
    /** Uploads into the binder, made on first use. */
    protected FileUploadManager uploadService;
    /** Comment edits and deletes in the binder, made on first use. */
    protected DocumentService commentService;
    private BoardFlowService flowService;
    /** The binder's members, listed when the binder is opened; the screens hand them to the ping-user alert. */
    protected List<GroupMembership> items = new ArrayList<>();
    /** The flow entry the object was opened from (initBinderObjects); null when opened on its own. */
    protected Task flowItem;

    /** Takes the object and its binder from the flow entry; null leaves them to setBaseObject and setBinderId. */
    @SuppressWarnings("unchecked")
    public void initBinderObjects(Task task) {
        if (task != null) {
            flowItem = task;
            baseObject = (T) task.getBaseObject();
            binderObject = new Board(task.getBoardId());
            items = binderObject.getMembers();
        }
    }

    public void setBaseObject(T object) {
        baseObject = object;
    }

    @Override
    public void bindModel(T model) {
        baseObject = model;
    }

    /**
     * Pins the object of the given type and id in this presenter's binder when pin is true, and
     * unpins it otherwise. The pin list change comes back through the binder's updates.
     */
    public void updatePin(String baseObjectType, String baseObjectId, boolean pin) {
        PinCache pins = new PinCache(ServiceLocator.getClient(), binderObject.getObjectId());
        if (pin) {
            pins.createPin2(baseObjectType, baseObjectId, null);
        } else {
            pins.deletePin2(baseObjectType, baseObjectId, null);
        }
    }

    public void setBinderId(String binderId) {
        binderObject = new Board(binderId);
        items = binderObject.getMembers();
    }

    public Board getBinderObject() {
        return binderObject;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public void attachView(V view) {
        super.attachView(view);
        onViewAttached(view);
    }

    protected void onViewAttached(V view) {
    }

    /** Attaches the view, then opens the binder; without a binder only the view is attached. */
    public void loadBinder(V view) {
        attachView(view);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (binderObject == null) {
            return;
        }
        binderInteractor = new BinderActionsFactory();
        binderInteractor.setEventListener(new ApiClient.FullListenerAdapter() {
            @Override
            public void onOnlineChanged(boolean online) {
                BinderFilePresenter.this.onOnlineChanged(online);
                // Once the binder is loaded (and the presenter has set up its object), the view
                // shows the flow entry.
                if (online && view != null) {
                    view.showBinderInfo(flowItem);
                }
            }

            @Override
            public void onStatus(int status) {
                BinderFilePresenter.this.onStatus(status);
            }

            @Override
            public void onLogout() {
                BinderFilePresenter.this.onLogout();
            }
        });
        binderInteractor.fetchDetails(binderObject.getObjectId(), null);
        binderInteractor.listItems(false, new ResultListener<List<GroupMembership>>() {
            @Override
            public void onSuccess(List<GroupMembership> members) {
                items = members;
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.w(TAG, "listItems: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Lists the feeds (comments ...) of the flow the object was opened from and keeps adding the
     * new ones as the server posts them.
     */
    protected void subscribeFlowFeeds() {
        if (flowItem == null) {
            return;
        }
        if (flowService != null) {
            flowService.release();
        }
        flowService = new BoardFlowManager();
        flowService.subscribe(flowItem, null, new BoardFlowService.ActivityListener() {
            @Override
            public void onActivitiesAdded(List<Feed> feeds) {
                if (view != null) {
                    view.showFeeds(feeds);
                }
            }

            @Override
            public void onActivitiesUpdated(List<Feed> feeds) {
                if (view != null) {
                    view.appendFeeds(feeds);
                }
            }

            @Override
            public void onActivitiesDeleted(List<Feed> feeds) {
                if (view != null) {
                    view.showSearchResults(feeds);
                }
            }
        });
        flowService.loadActivities(new ResultListener<List<Feed>>() {
            @Override
            public void onSuccess(List<Feed> feeds) {
                if (view != null) {
                    view.showFeeds(feeds);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.w(TAG, "subscribeFlowFeeds: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /** The binder's feeds changed: the view shows them anew. */
    public void onEventsChanged(List<Feed> feeds) {
        if (view != null) {
            view.updateFeeds(feeds);
        }
    }

    /** The binder came online (loaded) or went offline. */
    public void onOnlineChanged(boolean online) {
    }

    public void onStatus(int status) {
    }

    public void onLogout() {
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
    }

    /** A comment on the object, posted to its binder (DocumentService's sendTextMessage, with the object as original). */
    public void sendTextMessage(String text, List<String> mentions) {
        DocumentService service = getCommentService();
        if (service != null) {
            service.createDocumentFromTemplate(text, null, mentions, null, baseObject, null, logCallback("sendTextMessage"));
        }
    }

    public void sendMediaMessage(String path, long duration, String text) {
    }

    public void onFileSizeSet(long value) {
    }

    public void onLastSeenChanged(long time) {
    }

    public void logTodoCompleted(boolean completed) {
    }

    @Override
    public void destroy() {
        super.destroy();
        EventBus.getDefault().unregister(this);
        if (binderInteractor != null) {
            binderInteractor.disconnect();
            binderInteractor = null;
        }
        if (uploadService != null) {
            uploadService.release();
            uploadService = null;
        }
        if (commentService != null) {
            commentService.close();
            commentService = null;
        }
        if (flowService != null) {
            flowService.release();
            flowService = null;
        }
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Keeps the path of the voice recording that has just started. */
    public void selectComment(String path) {
        recordPath = path;
    }

    /** Tells the flow screens to reload the object shown. */
    public void postRefreshFlowEvent() {
        EventBus.getDefault().post(new BusEvent(baseObject, 232));
    }

    /** A read-only presenter keeps the voice button inactive. */
    public boolean canShowToolbar() {
        return readOnly;
    }

    public boolean isOwnerDelegate() {
        return binderObject != null && binderObject.isOwnerDelegateEnabled();
    }

    public boolean isFlowOwner() {
        return binderObject != null && binderObject.isOwner();
    }

    public boolean isLocked() {
        return binderObject != null && binderObject.isLocked();
    }

    /** Write permission in the binder: posting is allowed. */
    public boolean canWrite2() {
        return binderObject != null && new ChatPermissions(binderObject, false).canPost();
    }

    /** Files may be added to the binder. */
    public boolean onFlowStepAdded() {
        return binderObject != null && new ChatPermissions(binderObject, false).canAttach();
    }

    /** The binder has its own access settings, so its permissions decide file actions. */
    public boolean hasCustomPermissions() {
        return binderObject != null && binderObject.isAccessSetting();
    }

    public boolean canDeleteFiles() {
        return binderObject != null && new ChatPermissions(binderObject, false).canDeleteFile();
    }

    /** Copying to another binder starts by picking that binder. */
    public boolean canSelectBinder() {
        return binderObject != null && new ChatPermissions(binderObject, false).canCopy();
    }

    public boolean isOpenEnabled() {
        return binderObject != null && new ChatPermissions(binderObject, false).canOpen();
    }

    // ---- comments ----

    protected DocumentService getCommentService() {
        if (commentService == null && binderObject != null) {
            commentService = new BinderFeedsInteractor();
            commentService.addDocumentListener(binderObject, null);
        }
        return commentService;
    }

    public void updateComment2(Feed feed, String text, String richText, List<String> mentions) {
        DocumentService service = getCommentService();
        if (feed == null || service == null) {
            return;
        }
        service.updateComment(feed, text, richText, mentions, false, null, null, logCallback("updateComment"));
    }

    public void deleteComment2(Feed feed) {
        DocumentService service = getCommentService();
        if (feed == null || service == null) {
            return;
        }
        MessageEntity comment = feed.getBoardComment();
        if (comment != null) {
            service.saveDocument(comment, logCallback("deleteComment"));
        }
    }

    // ---- uploads ----

    protected FileUploadManager getUploadService() {
        if (uploadService == null && binderObject != null) {
            uploadService = new FileUploadManager();
            uploadService.setBinder(binderObject);
        }
        return uploadService;
    }

    public void createWhiteboardFile(int width, int height, String name) {
        FileUploadManager service = getUploadService();
        if (service != null) {
            service.createWhiteboardFile2(null, width, height, name, false, null, uploadCallback("createWhiteboardFile"));
        }
    }

    public void createImages(List<ImageProcessor.ImageInfo> infos) {
        FileUploadManager service = getUploadService();
        if (infos == null || service == null) {
            return;
        }
        for (ImageProcessor.ImageInfo info : infos) {
            String path = info.imagePath != null ? info.imagePath : info.path;
            if (UserCapUtil.checkUploadFileLimit(path)) {
                continue;
            }
            String name = info.imageName != null ? info.imageName : new File(path).getName();
            service.createImageFile4(null, null, path, name, info.width, info.height, info.previewPath,
                    info.originalSize ? info.path : null, false, null, uploadCallback("createImageFile"));
        }
    }

    /** A video with a local path is created as a clip; one known only by its uri is uploaded as is. */
    public void createVideoFile3(ImageProcessor.VideoInfo info) {
        FileUploadManager service = getUploadService();
        if (info == null || service == null) {
            return;
        }
        if (UserCapUtil.checkUploadSizeLimit(info.getSize())) {
            return;
        }
        if (info.path != null) {
            service.createClipFile2(null, info.path, info.getName(), info.width, info.height, info.backgroundPath,
                    info.thumbnailPath, info.length, false, null, uploadCallback("createVideoFile"));
        } else if (info.uri != null) {
            service.uploadResourceFile(null, null, info.uri, info.getName(), false, null, uploadCallback("createVideoFile"));
        }
    }

    public void uploadFilePaths(Folder folder, List<String> paths, boolean remainOpen) {
        FileUploadManager service = getUploadService();
        if (paths == null || service == null) {
            return;
        }
        for (String path : paths) {
            service.uploadFilePath(null, folder, path, new File(path).getName(), false, null, uploadCallback("uploadFile"));
        }
    }

    public void uploadFileUris(Folder folder, List<Uri> uris, boolean remainOpen) {
        FileUploadManager service = getUploadService();
        if (uris == null || service == null) {
            return;
        }
        for (Uri uri : uris) {
            service.uploadResourceFile(null, folder, uri, null, false, null, uploadCallback("uploadUri"));
        }
    }

    /** The location is the map image; its metadata go with it as the file's tags. */
    public void createLocationFile(ImageProcessor.ImageInfo location, String name) {
        FileUploadManager service = getUploadService();
        if (location == null || service == null) {
            return;
        }
        String path = location.imagePath != null ? location.imagePath : location.path;
        service.createLocationFile2(null, null, path, name, location.width, location.height,
                location.previewPath, location.metadata, false, null, uploadCallback("createLocationFile"));
    }

    public void createUrlFile2(String url, String name) {
        FileUploadManager service = getUploadService();
        if (service != null) {
            service.createUrlFile3(UUID.randomUUID().toString(), null, url, name, false, null, uploadCallback("createUrlFile"));
        }
    }

    public void createWebFile(String name, String path, int width, int height, String thumbnailPath) {
        FileUploadManager service = getUploadService();
        if (service != null) {
            service.createWebNote2(null, path, name, width, height, thumbnailPath, false, null, 0, uploadCallback("createWebNote"));
        }
    }

    /** Imports the entry of a connected desktop into this binder. */
    public void importDesktopFiles(StubItem parent, NestedEntity entity) {
        if (binderObject == null) {
            return;
        }
        final ImportInteractor importer = new ImportInteractorImpl();
        importer.initialize(MyProfileInteractorImpl.getInstance().getConfig(), null);
        importer.importEntryTo2(parent, entity, binderObject.getObjectId(), new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                importer.release();
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "importDesktopFiles: errorCode={}, message={}", errorCode, message);
                importer.release();
                if (view != null) {
                    view.showErrorMessage(errorCode, message);
                }
            }
        });
    }

    /** Copies the given files into this binder under the given name. */
    public void deliverSubFiles(String fileName, List<BinderItem> files) {
        if (binderObject == null || files == null || files.isEmpty()) {
            return;
        }
        new FileManager().copyFiles(files, binderObject.getObjectId(), null, Collections.singletonList(fileName), false, false, null,
                new ResultListener<List<BinderItem>>() {
                    @Override
                    public void onSuccess(List<BinderItem> result) {
                        Log.d(TAG, "deliverSubFiles: done");
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "deliverSubFiles: errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            view.showErrorMessage(errorCode, message);
                        }
                    }
                });
    }

    /** Removes the step from the binder's workflow. */
    public void deleteStep(WorkflowStep step) {
        if (binderObject == null || step == null) {
            return;
        }
        BinderWorkflowInteractor interactor = new BinderWorkflowInteractor();
        interactor.configure(binderObject.getLastWorkflow(), null, null);
        interactor.moveStep(step, logCallback("deleteStep"));
    }

    /** Invites the user (the backup of an out-of-office member) into the binder. */
    public void deleteItem(String userId) {
        if (binderInteractor != null && userId != null) {
            binderInteractor.syncTags(Collections.singletonList(userId), false, false, true, logCallback("inviteBackupUser"));
        }
    }

    /** Files (or pages) created in the binder for the object; a subclass attaches them to its object. */
    protected void onFilesCreated(List<BinderItem> files, List<Page> pages) {
    }

    private ResultListener<BinderItem> uploadCallback(final String op) {
        return new ResultListener<BinderItem>() {
            @Override
            public void onSuccess(BinderItem file) {
                Log.d(TAG, "{}: done", op);
                if (file != null) {
                    onFilesCreated(Collections.singletonList(file), null);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "{}: errorCode={}, message={}", op, errorCode, message);
                if (view != null) {
                    view.showErrorMessage(errorCode, message);
                }
            }
        };
    }

    private <R> ResultListener<R> logCallback(final String op) {
        return new ResultListener<R>() {
            @Override
            public void onSuccess(R result) {
                Log.d(TAG, "{}: done", op);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "{}: errorCode={}, message={}", op, errorCode, message);
            }
        };
    }
}
