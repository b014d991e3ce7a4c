package app.meet3;

import android.net.Uri;

import java.util.concurrent.Executor;
import java.util.Map;

import app.chatconfig.ChatDispatcher;
import app.chatconfig.ChatLoader;
import api.json.JsonResponse;
import message.OutgoingMessage;
import app.model.BinderItem;
import app.model.Board;
import app.model.Folder;
import session.DeferredCallback;

/**
 * Business logic interface for meetings.
 */
public interface MeetingService {

    /**
     * Holds a title and a url together as one value.
     */
    class StringPair {
        public String title;
        public String url;
    }

    /**
     * The dispatcher is passed in together with the board being attached.
     */
    void setCustomContentBinder(Board i, ChatDispatcher dispatcher);

    void setBinder(Board i);

    /**
     * Schedules a meet for a folder between startTime and endTime in the given timezone; the new
     * binder is delivered to callback.
     */
    void createClipFile2(Folder id, String name, String description, long startTime, long endTime, String timezone, String agenda, long cacheSize, boolean lock, OutgoingMessage message, ResultListener<BinderItem> callback);

    void updateWorkspace(BinderItem meet3, ResultListener<Void> callback);

    void setDownloadListener(String n2dUrl, DeferredCallback downloadListener);

    /**
     * The annotation configuration is passed as plain string key-value pairs.
     */
    JsonResponse createLocationFile2(String name, Folder id, String description, String agenda, long startTime, long endTime, String timezone, Map<String, String> annotationConfig, boolean lock, OutgoingMessage message, ResultListener<BinderItem> callback);

    void release();

    /**
     * The work executor would run the service's own work off the caller's thread; the callback
     * executor is the one results are handed to the callbacks through (without one they run
     * where the responses arrive).
     */
    void setExecutors(Executor workExecutor, Executor callbackExecutor);

    /**
     * Returns a JsonResponse and also reports the new binder through callback.
     */
    JsonResponse uploadFilePath(String name, Folder id, String description, String topic, boolean lock, OutgoingMessage message, ResultListener<BinderItem> callback);

    JsonResponse createUrlFile3(String name, Folder id, String description, String topic, boolean lock, OutgoingMessage message, ResultListener<BinderItem> callback);

    /**
     * Same arguments as scheduleFolderMeet apart from cacheSize, with a topic and a name added,
     * and a JsonResponse is returned.
     */
    JsonResponse createImageFile4(String name, Folder id, String description, String topic, long startTime, long endTime, String timezone, String agenda, boolean lock, OutgoingMessage message, ResultListener<BinderItem> callback);

    /**
     * Uploads an image under the given name with its size and original file; hands on to
     * createImageFile4 without a thumbnail, as FileUploader.uploadImage does (rotation is not
     * sent).
     */
    default JsonResponse uploadImage(String requestId, Folder destFolder, String path, String name, long width, long height, int rotation,
                                     String originalPath, boolean silent, OutgoingMessage message, ResultListener<BinderItem> callback) {
        return createImageFile4(requestId, destFolder, path, name, width, height, null, originalPath, silent, message, callback);
    }

    JsonResponse uploadResourceFile(String name, Folder id, Uri uri, String description, boolean lock, OutgoingMessage message, ResultListener<BinderItem> callback);

    /**
     * startIndex and count select a range within the folder.
     */
    void createWhiteboardFile2(Folder id, int startIndex, int count, String tag, boolean lock, OutgoingMessage message, ResultListener<BinderItem> callback);

    /**
     * Like startFolderMeet but creates without starting; expire is passed through as given.
     */
    void createWebNote2(Folder id, String name, String description, int startIndex, int count, String tag, boolean lock, OutgoingMessage message, int expire, ResultListener<BinderItem> callback);

    void setCallback(ChatLoader callback);

    /**
     * Registers a workspace list loader with this service.
     */
    void addWorkspaceListener(StringPair listener);
}
