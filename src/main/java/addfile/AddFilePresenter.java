package addfile;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.chat3.ChatController;
import app.chatconfig.ChatDispatcher;
import app.chatconfig.ChatLoader;
import app.files.FileInfo;
import app.kit.ApplicationDelegate;
import app.media.ImageProcessor;
import app.meet3.FileUploadManager;
import app.meet3.MeetingService;
import app.meet3.ResultListener;
import app.model.Binder3;
import app.model.Board;
import app.model.Folder;
import app.model.Page;
import app.model.UserBinder;
import app.ui.base.BasePresenter;
import app.util4.UserCapUtil;
import app.util6.ContactRequest;

/**
 * Base presenter of the screens with the add-file menu: it holds the user binder, its board and
 * chat session, and puts the files the menu picks, takes or draws into a folder of that board
 * (null: the board root). Each upload shows the view's progress alert (onDismiss) and counts in
 * pendingFileCount; the alert is closed (onReady) when the count is back at zero, and a failed
 * upload is told through onError.
 */
public class AddFilePresenter<V extends RequestCallback> extends BasePresenter<V, UserBinder> {
    private static final String TAG = "AddFilePresenter";

    protected UserBinder userBinder;
    protected Board binder;
    protected ChatController binderSession;
    protected int pendingFileCount;

    private MeetingService fileService;
    private boolean boardSynced;

    /**
     * A subclass may set the board before this call; otherwise one is made from the binder's
     * board id.
     */
    public void initialize(UserBinder userBinder) {
        this.userBinder = userBinder;
        if (binder == null) {
            binder = new Board();
            binder.setBoardId(userBinder.getBoardId());
        }
        fileService = new FileUploadManager();
        fileService.setBinder(binder);
    }

    /**
     * The chat's loader decides per file whether it may be added.
     */
    protected void importFiles(ChatLoader loader) {
        if (fileService != null) {
            fileService.setCallback(loader);
        }
    }

    /**
     * The host's custom content provider, or null, gives each new file its custom info.
     */
    protected void setChatContentListener(ChatDispatcher dispatcher) {
        if (fileService != null) {
            fileService.setCustomContentBinder(binder, dispatcher);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (fileService != null) {
            fileService.release();
            fileService = null;
        }
    }

    public void createImageFile2(ImageProcessor.ImageInfo info, Folder folder) {
        if (info == null || fileService == null) {
            return;
        }
        String path = !TextUtils.isEmpty(info.imagePath) ? info.imagePath : info.path;
        if (UserCapUtil.checkUploadFileLimit(path)) {
            return;
        }
        String name = !TextUtils.isEmpty(info.imageName) ? info.imageName : getFileName(path);
        fileService.createImageFile4(null, folder, path, name, info.width, info.height, info.previewPath,
                info.originalSize ? info.path : null, false, null, newUploadCallback());
    }

    public void createImageFiles2(List<ImageProcessor.ImageInfo> infos, Folder folder) {
        if (infos == null) {
            return;
        }
        for (ImageProcessor.ImageInfo info : infos) {
            createImageFile2(info, folder);
        }
    }

    public void createVideoFile2(ImageProcessor.VideoInfo info, Folder folder) {
        if (info == null || fileService == null) {
            return;
        }
        if (UserCapUtil.checkUploadSizeLimit(info.getSize())) {
            Log.w(TAG, "createVideoFile: exceed max file size!");
            return;
        }
        if (!TextUtils.isEmpty(info.path)) {
            String name = !TextUtils.isEmpty(info.getName()) ? info.getName() : getFileName(info.path);
            fileService.createClipFile2(folder, info.path, name, info.width, info.height, info.backgroundPath,
                    info.thumbnailPath, info.length, false, null, newUploadCallback());
        } else if (info.uri != null) {
            fileService.uploadResourceFile(null, folder, info.uri, info.getName(), false, null, newUploadCallback());
        }
    }

    /**
     * The location is an image of the map; its metadata go with it as the file's tags.
     */
    public void createLocationFile(ImageProcessor.ImageInfo location, Folder folder, String name) {
        if (location == null || fileService == null) {
            return;
        }
        String path = !TextUtils.isEmpty(location.imagePath) ? location.imagePath : location.path;
        fileService.createLocationFile2(null, folder, path, name, location.width, location.height,
                location.previewPath, location.metadata, false, null, newUploadCallback());
    }

    /**
     * Creates the whiteboard file for a page drawn on the temporary whiteboard.
     */
    public void createWhiteboardFile(Folder folder, int width, int height, String name, Page page) {
        if (fileService == null) {
            return;
        }
        Log.d(TAG, "createWhiteboardFile: page={}", page);
        fileService.createWhiteboardFile2(folder, width, height, name, false, null, newUploadCallback());
    }

    public void uploadPdfFile(Folder folder, String path, String name) {
        uploadFileWithName(folder, path, name);
    }

    public void uploadFileWithName(Folder folder, String path, String name) {
        if (fileService == null || TextUtils.isEmpty(path)) {
            return;
        }
        if (UserCapUtil.checkUploadFileLimit(path)) {
            return;
        }
        fileService.uploadFilePath(null, folder, path, name, false, null, newUploadCallback());
    }

    public void uploadFromUris(List<Uri> uris, Folder folder) {
        if (uris == null || fileService == null) {
            return;
        }
        List<FileInfo> fileInfos = new ArrayList<>(uris.size());
        List<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            if (uri != null) {
                FileInfo fileInfo = FileInfo.fromUri(ApplicationDelegate.getContext(), uri);
                fileInfos.add(fileInfo);
                paths.add(fileInfo.getName());
            }
        }
        // One file type that is not allowed rejects the whole batch, as does the item limit.
        if (!UserCapUtil.areFileTypesAllowed(paths)) {
            if (view != null) {
                view.onError(2050, null);
            }
            return;
        }
        if (UserCapUtil.checkUploadItemsLimit(fileInfos)) {
            return;
        }
        for (FileInfo fileInfo : fileInfos) {
            fileService.uploadResourceFile(null, folder, fileInfo.getUri(), fileInfo.getName(), false, null, newUploadCallback());
        }
    }

    /**
     * A local board is synced to the server once before the whiteboard is created in it.
     */
    public void syncLocalBoard(final Folder folder, final int width, final int height, final String name) {
        if (binder != null && binder.isLocal() && !boardSynced) {
            boardSynced = true;
            ContactRequest.syncLocalBoard(binder.getId(), new ResultListener<String>() {
                @Override
                public void onSuccess(String response) {
                    Log.i(TAG, "syncLocalBoard: response={}", response);
                    createWhiteboardFile(folder, width, height, name, null);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.onError(errorCode, message);
                    }
                }
            });
        } else {
            createWhiteboardFile(folder, width, height, name, null);
        }
    }

    /**
     * Each call counts one pending file and shows the progress alert until the last one ends.
     */
    private ResultListener<Binder3> newUploadCallback() {
        pendingFileCount++;
        if (view != null) {
            view.onDismiss();
        }
        return new ResultListener<Binder3>() {
            @Override
            public void onSuccess(Binder3 file) {
                onUploadEnded();
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "upload failed, errorCode={}, message={}", errorCode, message);
                onUploadEnded();
                if (view != null) {
                    view.onError(errorCode, message);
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

    private static String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        return new File(path).getName();
    }
}
