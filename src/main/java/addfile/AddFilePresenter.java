package addfile;

import android.net.Uri;

import com.belrazo.util.Log;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.chat3.ChatController;
import app.chatconfig.ChatDispatcher;
import app.chatconfig.ChatLoader;
import app.core.TermsManager;
import app.media.ImageProcessor;
import app.meet3.FileUploadManager;
import app.meet3.MeetingService;
import app.meet3.ResultListener;
import app.meetings.model.MeetingEvent;
import app.model.BinderItem;
import app.model.Board;
import app.model.Folder;
import app.model.Page;
import app.model.UserBinder;
import app.ui.base.BasePresenter;
import app.util4.UserCapUtil;
import app.util6.ContactRequest;

/**
 * Presenter behind the add-file menu (AddFileFragment): it holds the binder the picked items go
 * into and creates or uploads them there through the binder's upload service. Upload errors are
 * reported to the view's onError.
 */
public class AddFilePresenter<V extends RequestCallback> extends BasePresenter<V, UserBinder> {
    private static final String TAG = "AddFilePresenter";

    protected UserBinder userBinder;
    protected Board binder;
    protected MeetingService uploadService;
    /** The chat session of the binder, when a subclass has one. */
    protected ChatController binderSession;
    /** Uploads started and not yet ended; the view's progress alert stays up until it is 0. */
    protected int pendingFileCount;
    private boolean syncing;

    /**
     * A subclass may set binder before calling this; otherwise a board keyed by the user binder's
     * board id is made here.
     */
    public void initialize(UserBinder userBinder) {
        this.userBinder = userBinder;
        if (binder == null) {
            binder = new Board();
            binder.setBoardId(userBinder.getBoardId());
        }
        uploadService = new FileUploadManager();
        uploadService.setBinder(binder);
    }

    @Override
    public void bindModel(UserBinder model) {
        initialize(model);
    }

    /**
     * Uploads wait for the chat's content loader, which may check a file before it is sent.
     */
    public void importFiles(ChatLoader loader) {
        if (uploadService != null) {
            uploadService.setCallback(loader);
        }
    }

    public void setChatContentListener(ChatDispatcher dispatcher) {
        if (uploadService != null) {
            uploadService.setCustomContentBinder(null, dispatcher);
        }
    }

    /**
     * The "More" entry goes to the chat's add-file handler when the host app set one, as the
     * files screen does; true means the handler took it and the built-in list is not shown.
     */
    public boolean moveFolderToBinder(Folder folder) {
        if (binderSession != null && binderSession.getAddFileHandler() != null) {
            binderSession.getAddFileHandler().onEvent(null, null);
            return true;
        }
        return false;
    }

    /**
     * A local binder is synced to the server first (once per presenter); the binder that comes
     * back is posted as a create-whiteboard event, whose handler calls this again on it. On a
     * synced binder the whiteboard is created in the folder.
     */
    public void syncLocalBoard(final Folder folder, final int width, final int height, final String name) {
        if (!syncing && binder.isLocal()) {
            ContactRequest.syncLocalBoard(binder.getId(), new ResultListener<String>() {
                @Override
                public void onSuccess(String response) {
                    Log.i(TAG, "syncLocalBoard: response={}", response);
                    TermsManager.getInstance().newFileService().fetchItem(response, new ResultListener<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder result) {
                            MeetingEvent event = new MeetingEvent(MeetingEvent.MeetingEventType.CREATE_WHITEBOARD, binder.getId(), result);
                            event.setListener(folder);
                            event.setSubtitle(name);
                            EventBus.getDefault().post(event);
                        }

                        @Override
                        public void onError(int errCode, String reason) {
                            Log.e(TAG, "queryBinder: errorCode={}, message={}", errCode, reason);
                        }
                    });
                }

                @Override
                public void onError(int errCode, String reason) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errCode, reason);
                }
            });
            syncing = true;
        } else if (!binder.isLocal() && uploadService != null) {
            uploadService.createWhiteboardFile2(folder, width, height, name, false, null, uploadCallback("createWhiteboardFile"));
        }
    }

    public void createImageFile2(ImageProcessor.ImageInfo info, Folder folder) {
        if (info == null || uploadService == null) {
            return;
        }
        String path = info.imagePath != null ? info.imagePath : info.path;
        if (UserCapUtil.checkUploadFileLimit(path)) {
            return;
        }
        String name = info.imageName != null ? info.imageName : new File(path).getName();
        uploadService.createImageFile4(null, folder, path, name, info.width, info.height, info.previewPath,
                info.originalSize ? info.path : null, false, null, uploadCallback("createImageFile"));
    }

    public void createImageFiles2(List<ImageProcessor.ImageInfo> infos, Folder folder) {
        if (infos != null) {
            for (ImageProcessor.ImageInfo info : infos) {
                createImageFile2(info, folder);
            }
        }
    }

    /**
     * A video with a local path is created as a clip; one known only by its uri is uploaded as is.
     */
    public void createVideoFile2(ImageProcessor.VideoInfo info, Folder folder) {
        if (info == null || uploadService == null) {
            return;
        }
        if (UserCapUtil.checkUploadSizeLimit(info.getSize())) {
            Log.w(TAG, "createVideoFile: exceed max file size!");
            return;
        }
        if (info.path != null) {
            uploadService.createClipFile2(folder, info.path, info.getName(), info.width, info.height, info.backgroundPath,
                    info.thumbnailPath, info.length, false, null, uploadCallback("createVideoFile"));
        } else if (info.uri != null) {
            uploadService.uploadResourceFile(null, folder, info.uri, info.getName(), false, null, uploadCallback("createVideoFile"));
        }
    }

    /**
     * The location is the map image; its metadata go with it as the file's tags.
     */
    public void createLocationFile(ImageProcessor.ImageInfo location, Folder folder, String name) {
        if (location == null || uploadService == null) {
            return;
        }
        String path = location.imagePath != null ? location.imagePath : location.path;
        uploadService.createLocationFile2(null, folder, path, name, location.width, location.height,
                location.previewPath, location.metadata, false, null, uploadCallback("createLocationFile"));
    }

    /**
     * Creates the whiteboard file for a page drawn on the temporary whiteboard.
     */
    public void createWhiteboardFile(Folder folder, int width, int height, String name, Page page) {
        if (uploadService != null) {
            Log.d(TAG, "createWhiteboardFile: page={}", page);
            uploadService.createWhiteboardFile2(folder, width, height, name, false, null, uploadCallback("createWhiteboardFile"));
        }
    }

    public void uploadFileWithName(Folder folder, String path, String name) {
        if (uploadService != null) {
            uploadService.uploadFilePath(null, folder, path, name, false, null, uploadCallback("uploadFile"));
        }
    }

    public void uploadPdfFile(Folder folder, String path, String name) {
        uploadFileWithName(folder, path, name);
    }

    public void uploadFromUris(List<Uri> uris, Folder folder) {
        if (uploadService != null && uris != null) {
            for (Uri uri : uris) {
                uploadService.uploadResourceFile(null, folder, uri, null, false, null, uploadCallback("uploadUri"));
            }
        }
    }

    private ResultListener<BinderItem> uploadCallback(final String op) {
        // One waiting alert stands for all pending uploads: onReady closes one, once they all end.
        if (pendingFileCount++ == 0 && view != null) {
            view.onDismiss();
        }
        return new ResultListener<BinderItem>() {
            @Override
            public void onSuccess(BinderItem file) {
                Log.d(TAG, "{}: done", op);
                onUploadEnded();
            }

            @Override
            public void onError(int errCode, String reason) {
                Log.e(TAG, "{}: errorCode={}, message={}", op, errCode, reason);
                onUploadEnded();
                if (view != null) {
                    view.onError(errCode, reason);
                }
            }
        };
    }

    private void onUploadEnded() {
        pendingFileCount--;
        if (pendingFileCount <= 0 && view != null) {
            view.onReady();
        }
    }

    @Override
    public void destroy() {
        if (uploadService != null) {
            uploadService.release();
            uploadService = null;
        }
        syncing = false;
        super.destroy();
    }
}
