/*
 * Uploads a recorded clip for the preview screen. bindModel creates two file services for a board,
 * and attachView stores the view and configures the upload service. createClip first lists the
 * target folder's items to build a file name, then uploads the recording with its dimensions,
 * background image, thumbnail and length. It reports progress, success or error to the view.
 * destroy and detachView clear the services and the view so that later calls do nothing.
 */
package app.clip;

import com.belrazo.util.Log;

import java.util.List;

import app.chat.item.RecordingFile;
import app.chat.live.MepClientDelegate;
import app.chat3.ChatController;
import app.core.KeyValueCache;
import app.meet3.BinderService;
import app.meet3.FileManager;
import app.meet3.FileUploadManager;
import app.meet3.MeetingService;
import app.meet3.ResultListener;
import app.model.BinderItem;
import app.model.BinderFile;
import app.model.Board;
import app.model.Folder;
import app.util4.ChatFileUtils;
import app.util4.PostActivityUtil;

public class ClipPresenterImpl implements ClipPresenter {

    private static final String TAG = "d";

    private ClipPreviewView view;

    private Board entity;

    /**
     * Both services are created in bindModel and set to null in destroy; createClip refuses to run
     * while either is null.
     */
    private MeetingService fileService;
    private BinderService subFileService;

    /**
     * Always finishes through callback.onSuccess. It passes null when there is no sub-file service
     * or the listing fails, and otherwise the name built from the clip name and the folder's
     * listed items, so a failed lookup still leads to an upload with a null name.
     */
    private void subscribeSubFiles(Folder folder, final String clipFileName, final ResultListener<String> callback) {
        if (subFileService == null) {
            callback.onSuccess(null);
            return;
        }
        subFileService.subscribeSubFiles4(folder, new ResultListener<List<BinderItem>>() {
            @Override
            public void onSuccess(List<BinderItem> files) {
                String uniqueFileName = ChatFileUtils.buildSubFileList(clipFileName, files);
                callback.onSuccess(uniqueFileName);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                callback.onSuccess(null);
            }
        });
    }

    /**
     * Must run before attachView, which reads entity and fileService without null checks.
     */
    @Override
    public void bindModel(Board entity) {
        this.entity = entity;

        fileService = new FileUploadManager();
        fileService.setBinder(this.entity);

        subFileService = new FileManager();
        subFileService.initWithListeners(this.entity, null, null);
    }

    @Override
    public void attachView(ClipPreviewView view) {
        this.view = view;

        // The chat controller is looked up in the shared cache under the board id; when none is
        // stored, setCallback is skipped.
        ChatController chatController = (ChatController) KeyValueCache.getInstance().get(entity.getId(), "ChatController");
        if (chatController != null) {
            fileService.setCallback(chatController.getSettings());
        }

        fileService.setCustomContentBinder(null, MepClientDelegate.getCustomContentProvider());
    }

    @Override
    public void createClip(final RecordingFile clipInfo, final Folder folder) {
        if (fileService == null || subFileService == null) {
            Log.i(TAG, "createClipFile aborted: illegal internal object state");
            return;
        }

        Log.d(TAG, "createClipFile, clip info: {}", clipInfo);

        // Progress is shown before the asynchronous work, and both the success and error paths of
        // the upload listener hide it again.
        if (view != null) {
            view.showProgress();
        }

        final ResultListener<BinderItem> listener = new ResultListener<BinderItem>() {
            @Override
            public void onSuccess(BinderItem result) {
                // Only the id and the object id are copied from the created item into the file
                // handed to the view.
                BinderFile file = new BinderFile();
                file.setId(result.getId());
                file.setObjectId(result.getObjectId());
                Log.d(TAG, "createClipFile, response = {}", file);
                PostActivityUtil.logClipRecorded(file, "video/mp4");
                // If the view was detached while the upload ran, nothing is shown and the result
                // is only logged.
                if (view != null) {
                    view.hideProgress();
                    view.onFileCreated(file);
                    view.dismiss();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "createClipFile failed, errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode, message);
                }
            }
        };

        subscribeSubFiles(folder, clipInfo.getName(), new ResultListener<String>() {
            @Override
            public void onSuccess(String fileName) {
                // The upload starts only after the name lookup has answered, so listing and upload
                // always run in that order.
                fileService.createClipFile2(
                        folder,
                        clipInfo.getPath(),
                        fileName,
                        clipInfo.getWidth(),
                        clipInfo.getHeight(),
                        clipInfo.getBackgroundPath(),
                        clipInfo.getThumbnailPath(),
                        clipInfo.getLength(),
                        false,
                        null,
                        listener);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void destroy() {
        // After destroy, the guard in createClip turns every further request into a logged no-op.
        if (fileService != null) {
            fileService.release();
            fileService = null;
        }
        subFileService = null;
    }

    @Override
    public void detachView() {
        // Pending upload callbacks check the view for null, so they skip all UI work after this.
        this.view = null;
    }
}
