/*
 * Builds and sends the board's file-creation and upload requests (clip, uploaded path or URI,
 * whiteboard, web note, URL, image, location) and turns each response into a BinderItem or an
 * error on a ResultListener. Every create or upload method needs setBinder first. Called with a
 * null message, a method may first pass up to two gates: the ChatLoader's enablement answer and
 * the ChatDispatcher's custom info. The gate code here ends by calling the same method again with
 * a non-null message, which skips the gates and sends the request. Gated methods that return a
 * JsonResponse hand back a mock when the real one is not ready yet, and deliver the real one later
 * to a DeferredCallback registered under the same request id.
 */
package app.meet3;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import api.json.JsonResponse.ResponseStatus;
import app.chatconfig.ChatDispatcher;
import app.chatconfig.ChatEnabledCallback;
import app.chatconfig.ChatLoader;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Board;
import app.model.Folder;
import app.sdk.BinderSdkApi;
import util.StringUtils;
import message.ContentItemImpl;
import message.OutgoingMessage;
import app.util.FileNameUtils;
import session.DeferredCallback;
import session.ServiceLocator;
import app.files.FileInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadManager implements MeetingService {
    /**
     * Log tag, also read by CreateWebNoteCallback in this package.
     */
    static final String TAG = "m2";
    /**
     * Taken from ServiceLocator when the manager is constructed; every request goes out through
     * it.
     */
    private BinderSdkApi apiClient = ServiceLocator.getSdkApi();
    /** The executor the callbacks are run through; null runs them where the responses arrive. */
    private Executor executor;

    /** The manager does its work where it is called, so only the callback executor is kept. */
    @Override
    public void setExecutors(Executor workExecutor, Executor callbackExecutor) {
        this.executor = callbackExecutor;
    }

    /** The response listener, run through the executor set for the callbacks; as given without one. */
    private BinderSdkApi.ErrorListener onExecutor(final BinderSdkApi.ErrorListener listener) {
        // The executor field is read at each call, so a later setExecutors affects only listeners
        // wrapped afterwards; requests already sent keep the executor they were wrapped with.
        return CallbackExecutors.wrap(executor, listener);
    }

    /** The progress listener, run through the executor set for the callbacks; as given without one. */
    private BinderSdkApi.ProgressListener onExecutor(final BinderSdkApi.ProgressListener listener) {
        return CallbackExecutors.wrap(executor, listener);
    }
    /**
     * Enablement gate: when set and no message is given, creation waits for its onEnabledChanged
     * answer; null skips the gate. Cleared by release.
     */
    private ChatLoader contentManager;
    /**
     * Package-private so CreateWebNoteCallback can dispatch through it; when set, a gated call
     * first gets its custom info from dispatch and only then builds the request. Cleared by
     * release.
     */
    ChatDispatcher customContentBinder;
    /**
     * Board handed to the dispatcher in place of binder while binder is temporary; see getBinder.
     */
    private Board destinationBinder;
    /**
     * Board whose object id every request carries; while it is null the create and upload methods
     * throw IllegalStateException.
     */
    private Board binder;
    /**
     * DeferredCallbacks keyed by request id, added by setDownloadListener and removed when a gated
     * call finally has its real response, so each registration fires at most once.
     */
    private Map<String, DeferredCallback> deferredRequests = new HashMap<>();

    @Override
    public void setCallback(ChatLoader contentManager) {
        // Passing null turns the enablement gate off for calls made afterwards.
        this.contentManager = contentManager;
    }

    @Override
    public void setBinder(Board binder) {
        // Must be set before any create or upload call, and before updateWorkspace or
        // addWorkspaceListener, which read its object id without a check.
        this.binder = binder;
    }

    /**
     * 创建视频文件
     *
     * @param destFolder   要创建到的文件夹
     * @param path         本地视频文件路径
     * @param name         视频文件名称
     * @param width        视频文件宽度
     * @param height       视频文件高度
     * @param backfilePath 背景图片本地文件路径
     * @param thumbPath    视频文件封面图片本地路径
     * @param mediaLength  媒体长度
     * @throws IllegalStateException    调用该方法前必须先调用init()方法
     * @throws IllegalArgumentException 参数path 必须有效
     */
    @Override
    public void createClipFile2(final Folder destFolder, final String path, final String name, final long width, final long height, final String backfilePath, final String thumbPath,
                                final long mediaLength, final boolean isSilent, final OutgoingMessage msg, final ResultListener<BinderItem> callback) {
        // Checked before anything else, so a missing binder fails even when the call would only
        // have reached a gate.
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        // Gated path, taken only when msg is null: it describes the file, asks contentManager
        // whether it may be sent, and re-enters with ci or its copy, which is non-null and so
        // lands in the request branch instead of looping.
        if (contentManager != null && msg == null) {
            ContentItemImpl ci = new ContentItemImpl();
            ci.setType(OutgoingMessage.MessageType.File);
            try {
                // A failure reading the size is printed and setSize is skipped; the extension is
                // still set and the gate still runs.
                File f = new File(path);
                final long total = FileUtilsCompat.sizeOf(f);
                ci.setSize(total);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            ci.setExtension(FileNameUtils.getExtension(path));

            // Nothing follows load in this branch; the rest of the flow, including the callback,
            // happens whenever load calls onEnabledChanged.
            contentManager.load(ci, new ChatEnabledCallback() {
                @Override
                public void onEnabledChanged(final boolean enabled) {
                    Log.i(TAG, "createVideoFile(), result={}", enabled);
                    if (enabled) {
                        // Re-entry with ci; it runs only when no dispatcher is set.
                        final Runnable runnable = () -> createClipFile2(destFolder, path, name, width, height, backfilePath, thumbPath, mediaLength, isSilent, ci, callback);

                        if (customContentBinder != null) {
                            try {
                                // The copy receives the custom info and is what re-enters
                                // createClipFile2, while ci itself goes to the dispatcher.
                                final OutgoingMessage m = ci.copy();
                                // The dispatcher gets getBinder(), so a temporary board is
                                // replaced by the destination board when one is set.
                                customContentBinder.dispatch(getBinder(), ci, (String customInfo) -> {
                                    Log.i("Geotagging", "createClipFile(), customInfo={}", customInfo);
                                    ContentItemImpl ci1 = (ContentItemImpl) m;
                                    ci1.setCustomInfo(customInfo);
                                    ci1.setCustomized(true);
                                    createClipFile2(destFolder, path, name, width, height, backfilePath, thumbPath, mediaLength, isSilent, m, callback);
                                });
                            } catch (Exception e) {
                                // An exception here is only printed; the callback is not told.
                                e.printStackTrace();
                            }
                        } else {
                            runnable.run();
                        }
                    } else if (callback != null) {
                        // A refusal from the gate is reported as error code 403.
                        callback.onError2(403, "file not allowed");
                    }
                }
            });
        } else if (customContentBinder != null && msg == null) {// 自定义消息内容
            ContentItemImpl ci = new ContentItemImpl();
            ci.setType(OutgoingMessage.MessageType.File);
            try {
                final ContentItemImpl m = ci.copy();
                customContentBinder.dispatch(getBinder(), ci, new PendingAccountCallback(this, m, destFolder, path, name, width, height, backfilePath, thumbPath, mediaLength, isSilent, callback));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Request branch, reached directly when msg is given or no gate applies, and on every
            // re-entry from a gate.
            ApiRequest req = new ApiRequest("CREATE_FILE");
            // A fresh id is made every time; this method takes no request id from the caller.
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binder.getObjectId());
            // Marked silent whenever isJoined reports the board joined; this is independent of the
            // supress_feed option taken from isSilent.
            if (apiClient.isJoined(binder.getObjectId())) {
                req.setSilent(true);
            }
            req.setReportProgress(true);
            req.putData("type", "note");
            req.putData("path", path);
            // A null name is sent as an empty string rather than left out.
            req.putData("name", name == null ? "" : name);
            // Thumbnail and background paths are sent only when non-empty.
            if (StringUtils.isNotEmpty(thumbPath)) {
                req.putData("thumbnail_path", thumbPath);
            }
            if (StringUtils.isNotEmpty(backfilePath)) {
                req.putData("background_path", backfilePath);
            }
            req.putData("width", width);
            req.putData("height", height);
            req.putData("media_length", mediaLength);
            // Without a folder no item id is set on the request.
            if (destFolder != null) {
                req.setItemId(destFolder.getId());
            }
            // custom_info is sent only for a message marked customized with non-empty info, which
            // is what the dispatcher lambdas prepare.
            if (msg != null && msg.isCustomized() && !TextUtils.isEmpty(msg.getCustomInfo())) {// 自定义消息
                req.putData("custom_info", msg.getCustomInfo());
            }
            // isSilent is always sent, true or false, under the supress_feed key.
            req.putOption("supress_feed", isSilent);

            Log.i(TAG, "createClipFile(), req={}", req);
            // Every response status, not only errors, goes to handleCreateFileResponse3; the
            // JsonResponse from sendRequest is not kept, since this method returns void.
            apiClient.sendRequest(req, onExecutor(new BinderSdkApi.ErrorListener() {
                @Override
                public void onError(JsonResponse result, String errMsg) {
                    handleCreateFileResponse3(result, callback);
                }
            }));
        }
    }

    /**
     * 上传本地文件
     *
     * @param path       本地文件绝对路径
     * @param name       显示的名称
     * @param destFolder 要创建到的文件夹
     * @throws IllegalStateException    调用该方法前必须先调用init()方法
     * @throws IllegalArgumentException 参数path 必须有效
     */
    @Override
    public JsonResponse uploadFilePath(final String requestId, Folder destFolder, String path, String name, final boolean isSilent, final OutgoingMessage msg, final ResultListener<BinderItem> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // Same gating as createClipFile2, but the outcome must also reach the caller as a return
        // value, hence the result holder below.
        if (contentManager != null && msg == null) {
            ContentItemImpl ci = new ContentItemImpl();
            ci.setType(OutgoingMessage.MessageType.File);
            try {
                File f = new File(path);
                final long total = FileUtilsCompat.sizeOf(f);
                ci.setSize(total);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            ci.setExtension(FileNameUtils.getExtension(path));

            // Holds the real response only if the whole gated chain finished while load was still
            // running; otherwise it stays null.
            final AtomicReference<JsonResponse> result = new AtomicReference<>(null);
            contentManager.load(ci, new ChatEnabledCallback() {
                @Override
                public void onEnabledChanged(final boolean enabled) {
                    Log.i(TAG, "uploadResourceFile(), result={}", enabled);
                    if (enabled) {
                        final Runnable runnable = () -> {
                            // Re-enters with ci, so the request branch fetches upload ids and
                            // sends UPLOAD_ORIGINAL_FILE.
                            JsonResponse res = uploadFilePath(requestId, destFolder, path, name, isSilent, ci, callback);
                            result.set(res);
                            // The DeferredCallback registered under requestId, if any, is removed
                            // and given the real response; a caller that already received the mock
                            // learns the outcome here.
                            DeferredCallback dc = deferredRequests.remove(requestId);
                            if (dc != null) {
                                dc.onResult(res);
                            }
                        };

                        if (customContentBinder != null) {
                            try {
                                final OutgoingMessage m = ci.copy();
                                // Same steps as the runnable, but on the copy that carries the
                                // custom info.
                                customContentBinder.dispatch(getBinder(), ci, (String customInfo) -> {
                                    Log.i("Geotagging", "uploadResourceFile(), customInfo={}", customInfo);
                                    ContentItemImpl ci1 = (ContentItemImpl) m;
                                    ci1.setCustomInfo(customInfo);
                                    ci1.setCustomized(true);
                                    JsonResponse res = uploadFilePath(requestId, destFolder, path, name, isSilent, m, callback);
                                    result.set(res);
                                    DeferredCallback dc = deferredRequests.remove(requestId);
                                    if (dc != null) {
                                        dc.onResult(res);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            runnable.run();
                        }
                    } else if (callback != null) {
                        // A refusal is reported as error code 403.
                        callback.onError2(403, "file not allowed");
                    }
                }
            });
            // Example: if load answers later, result is still null here and the caller gets
            // createMock(requestId), while the real response goes to the DeferredCallback
            // registered for requestId. A refusal also returns the mock, while the callback
            // receives 403.
            if (result.get() == null) {
                return JsonResponse.createMock(requestId);
            }
            return result.get();
        } else if (customContentBinder != null && msg == null) {// 自定义消息内容
            ContentItemImpl ci = new ContentItemImpl();
            ci.setType(OutgoingMessage.MessageType.File);
            final AtomicReference<JsonResponse> result = new AtomicReference<>(null);
            try {
                final OutgoingMessage m = ci.copy();
                customContentBinder.dispatch(getBinder(), ci, (String customInfo) -> {
                    applyCustomInfoAndUploadPath(m, requestId, destFolder, path, name, isSilent, callback, result, customInfo);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result.get() == null) {
                return JsonResponse.createMock(requestId);
            }
            return result.get();
        } else {

            // Request branch: an upload id pair is fetched first, with title receiving
            // upload_feed_id and url receiving upload_file_id.
            final StringPair p = new StringPair();
            // p is read right after this call, so its ids are used only if addWorkspaceListener's
            // response handler has already run.
            addWorkspaceListener(p);
            Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", p.title, p.url);
            // Missing ids end the call with null rather than a mock, and the callback is not
            // called.
            if (TextUtils.isEmpty(p.title) || TextUtils.isEmpty(p.url)) {
                Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
                return null;
            }
            // Unlike the CREATE_FILE requests, this one is never marked silent through isJoined.
            ApiRequest req = new ApiRequest("UPLOAD_ORIGINAL_FILE");
            // request id should same as provided if not empty, otherwise create a new one

            if (!TextUtils.isEmpty(requestId)) {
                Log.d(TAG, "uploadResourceFile: request id is existing.");
                req.setRequestId(requestId);
            } else {
                req.setRequestId(UUID.randomUUID().toString());
            }

            req.setObjectId(binder.getObjectId());
            req.setReportProgress(true);
            req.putData("path", path);
            req.putData("name", name == null ? "" : name);
            req.putData("upload_id", p.title);
            req.putData("upload_file_id", p.url);
            if (destFolder != null) {
                req.setItemId(destFolder.getId());
            }
            if (msg != null && msg.isCustomized() && !TextUtils.isEmpty(msg.getCustomInfo())) {// 自定义消息
                req.putData("custom_info", msg.getCustomInfo());
            }

            req.putOption("supress_feed", isSilent);

            Log.i(TAG, "uploadResourceFile(), req={}", req);
            // Returns sendRequest's JsonResponse as it is; the callback still hears the outcome
            // through handleCreateFileResponse3.
            return apiClient.sendRequest(req, onExecutor(new BinderSdkApi.ErrorListener() {
                @Override
                public void onError(JsonResponse result, String errMsg) {
                    handleCreateFileResponse3(result, callback);
                }
            }));

        }
    }

    /**
     * 创建白板文件
     *
     * @param width      白板宽度
     * @param height     白板高度
     * @param name       白板名称
     * @param destFolder 创建到的文件夹
     * @throws IllegalStateException 调用该方法前必须先调用init()方法
     */
    @Override
    public void createWhiteboardFile2(final Folder destFolder, final int width, final int height, final String name, final boolean isSilent, final OutgoingMessage msg, final ResultListener<BinderItem> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        // Only the dispatcher gate applies: there is no path, no enablement check, and ci goes out
        // without size or extension.
        if (customContentBinder != null && msg == null) {// 自定义Binder
            ContentItemImpl ci = new ContentItemImpl();
            ci.setType(OutgoingMessage.MessageType.File);
            try {
                final OutgoingMessage m = ci.copy();
                // The helper stores the custom info on the copy and re-enters with it, which lands
                // in the request branch.
                customContentBinder.dispatch(getBinder(), ci, (String customInfo) -> applyCustomInfoAndCreateWhiteboard(m, destFolder, width, height, name, isSilent, callback, customInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ApiRequest req = new ApiRequest("CREATE_FILE");
            // A fresh id each time and, unlike the clip, image and upload requests, no progress
            // reporting.
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binder.getObjectId());
            if (apiClient.isJoined(binder.getObjectId())) {
                req.setSilent(true);
            }
            req.putData("type", "whiteboard");
            // Zero is replaced on each axis separately: width 0 and height 500 send 768 by 500;
            // any other value, negative ones included, passes unchanged.
            req.putData("width", width == 0 ? 768 : width);// 给默认初值768
            req.putData("height", height == 0 ? 1024 : height);// 给默认初值1024
            req.putData("name", name == null ? "" : name);
            if (destFolder != null) {
                req.setItemId(destFolder.getId());
            }

            req.putOption("supress_feed", isSilent);
            if (msg != null && msg.isCustomized() && !TextUtils.isEmpty(msg.getCustomInfo())) {// 自定义消息
                req.putData("custom_info", msg.getCustomInfo());
            }
            Log.i(TAG, "createWhiteboardFile(), req={}", req);
            // The response status is mapped by handleCreateFileResponse3; the returned
            // JsonResponse is not kept.
            apiClient.sendRequest(req, onExecutor(new BinderSdkApi.ErrorListener() {
                @Override
                public void onError(JsonResponse result, String errMsg) {
                    handleCreateFileResponse3(result, callback);
                }
            }));

        }
    }

    /**
     * 创建笔记文件
     *
     * @param estName    笔记名称
     * @param path       笔记文件路径
     * @param destFolder 笔记创建到的文件夹
     * @throws IllegalStateException    调用该方法前必须先调用init()方法
     * @throws IllegalArgumentException 参数path 必须有效
     */
    @Override
    public void createWebNote2(Folder destFolder, final String path, final String estName, final int estWidth, final int estHeight,
                               final String thumbnilPath, final boolean isSliend, final OutgoingMessage msg, final int editorType, final ResultListener<BinderItem> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        // Gated path: the CreateWebNoteCallback holds ci and every argument and, when enabled and
        // no dispatcher is set, calls this method again with ci.
        if (contentManager != null && msg == null) {
            ContentItemImpl ci = new ContentItemImpl();
            ci.setType(OutgoingMessage.MessageType.File);
            try {
                File f = new File(path);
                final long total = FileUtilsCompat.sizeOf(f);
                ci.setSize(total);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            ci.setExtension(FileNameUtils.getExtension(path));

            contentManager.load(ci, new CreateWebNoteCallback(this, destFolder, path, estName, estWidth, estHeight, thumbnilPath, isSliend, ci, editorType, callback));
        } else if (customContentBinder != null && msg == null) {// 定制消息内容
            ContentItemImpl ci = new ContentItemImpl();
            ci.setType(OutgoingMessage.MessageType.File);
            try {
                final ContentItemImpl m = ci.copy();
                customContentBinder.dispatch(getBinder(), ci, new DeferredTeamCall(this,
                        m, destFolder, path, estName, estWidth, estHeight, thumbnilPath, isSliend, editorType, callback));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Request branch, reached directly when msg is given or neither gate applies.
            ApiRequest req = new ApiRequest("CREATE_FILE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binder.getObjectId());
            if (apiClient.isJoined(binder.getObjectId())) {
                req.setSilent(true);
            }
            req.putData("type", "web");
            req.putData("path", path);
            req.putData("name", estName == null ? "" : estName);
            // editorType -1 leaves editor_type out of the request; any other value, 0 included, is
            // sent.
            if (editorType != -1) {
                req.putData("editor_type", editorType);
            }
            if (msg != null && msg.isCustomized() && !TextUtils.isEmpty(msg.getCustomInfo())) {// 自定义消息
                req.putData("custom_info", msg.getCustomInfo());
            }
            if (destFolder != null) {
                req.setItemId(destFolder.getId());
            }

            req.putOption("supress_feed", isSliend);
            Log.i(TAG, "createWebNote(), req={}", req);
            // Outcome reaches the callback only through handleCreateFileResponse3; this method
            // returns nothing.
            apiClient.sendRequest(req, onExecutor(new BinderSdkApi.ErrorListener() {
                @Override
                public void onError(JsonResponse result, String errMsg) {
                    handleCreateFileResponse3(result, callback);
                }
            }));
        }
    }

    /**
     * 创建Url File
     * 只有URL地址，没有其它任何数据
     *
     * @param isSliend   是否禁用推送提醒
     * @param destFolder 要创建到的文件夹
     * @param estName    URL名称
     * @param url        网址
     * @param msg        当前消息
     */
    @Override
    public JsonResponse createUrlFile3(final String requestId, Folder destFolder, final String url, final String estName, final boolean isSliend, final OutgoingMessage msg, final ResultListener<BinderItem> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        // url is checked instead of a path, and only the dispatcher gate applies in this method.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("<url> must not be empty!");
        }

        // The copy and the result holder go to DownloadTask; result stays null unless it is set
        // before dispatch returns.
        if (customContentBinder != null && msg == null) {
            ContentItemImpl ci = new ContentItemImpl();
            ci.setType(OutgoingMessage.MessageType.File);
            final AtomicReference<JsonResponse> result = new AtomicReference<>(null);
            try {
                final ContentItemImpl m = ci.copy();
                customContentBinder.dispatch(getBinder(), ci, new DownloadTask(this, m, requestId, destFolder, url, estName, isSliend, callback, result));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: when dispatch has not filled result, the caller gets createMock(requestId)
            // and must wait on a DeferredCallback registered for that id.
            if (result.get() == null) {
                return JsonResponse.createMock(requestId);
            }
            return result.get();
        } else {
            // Request branch: a caller-supplied request id is kept so that a mock returned earlier
            // and this request share it.
            ApiRequest req = new ApiRequest("CREATE_FILE");
            // request id should same as provided if not empty, otherwise create a new one
            if (!TextUtils.isEmpty(requestId)) {
                Log.d(TAG, "createUrlFile: request id is existing.");
                req.setRequestId(requestId);
            } else {
                req.setRequestId(UUID.randomUUID().toString());
            }
            req.setObjectId(binder.getObjectId());
            if (apiClient.isJoined(binder.getObjectId())) {
                req.setSilent(true);
            }
            req.putData("type", "url");
            req.putData("url", url);
            // Unlike the other types, a null or empty name is left out rather than sent as an
            // empty string.
            if (!TextUtils.isEmpty(estName)) {
                req.putData("name", estName);
            }
            if (msg != null && msg.isCustomized() && !TextUtils.isEmpty(msg.getCustomInfo())) {// 自定义消息
                req.putData("custom_info", msg.getCustomInfo());
            }
            if (destFolder != null) {
                req.setItemId(destFolder.getId());
            }

            req.putOption("supress_feed", isSliend);
            Log.i(TAG, "createUrlFile(), req={}", req);
            return apiClient.sendRequest(req, onExecutor(new BinderSdkApi.ErrorListener() {
                @Override
                public void onError(JsonResponse result, String errMsg) {
                    handleCreateFileResponse3(result, callback);
                }
            }));
        }
    }

    /**
     * 创建图片文件
     *
     * @param path         图片本地路径
     * @param estName      文件名称
     * @param msg          当前消息
     * @param destFolder   指定文件夹
     * @param estWidth     图片宽度
     * @param estHeight    图片高度
     * @param thumbnilPath 缩略图本地路径
     */
    @Override
    public JsonResponse createImageFile4(final String requestId, Folder destFolder, final String path, final String estName, final long estWidth, final long estHeight,
                                    final String thumbnilPath, final String originalPath, final boolean isSliend, final OutgoingMessage msg, final ResultListener<BinderItem> callback) {
        Log.d(TAG, "createImageFile()");
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // Gated path as in uploadFilePath; a size error from sizeOf is printed and the size left
        // unset.
        if (contentManager != null && msg == null) {
            ContentItemImpl ci = new ContentItemImpl();
            ci.setType(OutgoingMessage.MessageType.File);
            try {
                final File file = new File(path);
                final long length = FileUtilsCompat.sizeOf(file);
                ci.setSize(length);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            ci.setExtension(FileNameUtils.getExtension(path));
            final AtomicReference<JsonResponse> result = new AtomicReference<>(null);
            contentManager.load(ci, new ChatEnabledCallback() {
                @Override
                public void onEnabledChanged(final boolean enabled) {
                    Log.i(TAG, "createImageFile(), result={}", enabled);
                    if (enabled) {
                        final Runnable runnable = () -> {
                            // Re-enters with ci, non-null, so the call reaches the request branch
                            // and its response is stored and passed to any DeferredCallback.
                            JsonResponse res = createImageFile4(requestId, destFolder, path, estName, estWidth, estHeight, thumbnilPath, originalPath, isSliend, ci, callback);
                            result.set(res);
                            DeferredCallback dc = deferredRequests.remove(requestId);
                            if (dc != null) {
                                dc.onResult(res);
                            }
                        };

                        if (customContentBinder != null) {
                            try {
                                final OutgoingMessage m = ci.copy();
                                // With a dispatcher the runnable is skipped;
                                // applyCustomInfoAndCreateImage stores the custom info on the
                                // copy, re-enters, fills result and fires the DeferredCallback.
                                customContentBinder.dispatch(getBinder(), ci, (String customInfo) -> applyCustomInfoAndCreateImage(m, requestId, destFolder, path, estName, estWidth, estHeight, thumbnilPath, originalPath, isSliend, callback, result, customInfo));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            runnable.run();
                        }
                    } else if (callback != null) {
                        callback.onError2(403, "file not allowed");
                    }
                }
            });
            // Example: an answer from load that comes later leaves result null, so the caller gets
            // createMock(requestId) now and the real response later.
            if (result.get() == null) {
                return JsonResponse.createMock(requestId);
            }
            return result.get();
        } else if (customContentBinder != null && msg == null) {
            ContentItemImpl ci = new ContentItemImpl();
            ci.setType(OutgoingMessage.MessageType.File);
            final AtomicReference<JsonResponse> result = new AtomicReference<>(null);
            try {
                final ContentItemImpl m = ci.copy();
                customContentBinder.dispatch(getBinder(), ci, new DeferredTaskCallback(this, m, requestId, destFolder, path, estName, estWidth, estHeight, thumbnilPath, originalPath, isSliend, callback, result));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result.get() == null) {
                return JsonResponse.createMock(requestId);
            }
            return result.get();

        } else {
            ApiRequest req = new ApiRequest("CREATE_FILE");
            // request id should same as provided if not empty, otherwise create a new one
            if (!TextUtils.isEmpty(requestId)) {
                Log.d(TAG, "createImageFile: request id is existing.");
                req.setRequestId(requestId);
            } else {
                req.setRequestId(UUID.randomUUID().toString());
            }

            req.setObjectId(binder.getObjectId());
            if (apiClient.isJoined(binder.getObjectId())) {
                req.setSilent(true);
            }
            // Progress is reported for images, as for clips and uploads.
            req.setReportProgress(true);
            req.putData("type", "image");
            // Width and height are sent as given, with no defaults, unlike the whiteboard request.
            req.putData("width", estWidth);
            req.putData("height", estHeight);
            req.putData("path", path);
            req.putData("name", estName == null ? "" : estName);
            if (!TextUtils.isEmpty(thumbnilPath)) {
                req.putData("thumbnail_path", thumbnilPath);
            }

            if (msg != null && msg.isCustomized() && !TextUtils.isEmpty(msg.getCustomInfo())) {// 自定义消息
                req.putData("custom_info", msg.getCustomInfo());
            }
            if (destFolder != null) {
                req.setItemId(destFolder.getId());
            }
            // original_path is sent only when originalPath is non-empty.
            if (!StringUtils.isEmpty(originalPath)) {
                req.putData("original_path", originalPath);
            }
            req.putOption("supress_feed", isSliend);

            Log.i(TAG, "createImageFile(), req={}", req);
            return apiClient.sendRequest(req, onExecutor(new BinderSdkApi.ErrorListener() {
                @Override
                public void onError(JsonResponse result, String errMsg) {
                    handleCreateFileResponse3(result, callback);
                }
            }));


        }
    }

    /**
     * 上传本地文件，模板与{@link #uploadFilePath(String, Folder, String, String, boolean, OutgoingMessage, ResultListener)}一致
     * <p>
     * 使用{@link Uri}来替换{@link String}类型地址
     * </p>
     *
     * @param name   显示的名称
     * @param uri    文件地址，not null
     * @param target 要创建到的文件夹
     * @throws IllegalStateException    调用该方法前必须先调用init()方法
     * @throws IllegalArgumentException 参数uri 必须有效
     */
    @Override
    public JsonResponse uploadResourceFile(final String requestId, final Folder target, final Uri uri, final String name, final boolean isSilent, final OutgoingMessage msg, final ResultListener<BinderItem> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        // Only a null uri is refused; what it points to is not checked here.
        if (uri == null) {
            throw new IllegalArgumentException("invalid uri!");
        }

        // FileInfo is built from the uri with the service context; its size and name feed the
        // gate's size and extension.
        FileInfo fi = FileInfo.fromUri(ServiceLocator.getContext(), uri);
        Log.i(TAG, "uploadResourceFile: fileInfo={}", fi);
        if (contentManager != null && msg == null) {
            ContentItemImpl ci = new ContentItemImpl();
            ci.setType(OutgoingMessage.MessageType.File);
            try {
                // A failure reading the size is printed and the gate runs without it.
                final long total = fi.getSize();
                ci.setSize(total);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            // The extension comes from the resolved file name, not from the uri text.
            ci.setExtension(FileNameUtils.getExtension(fi.getName()));
            final AtomicReference<JsonResponse> result = new AtomicReference<>(null);
            contentManager.load(ci, new ChatEnabledCallback() {
                @Override
                public void onEnabledChanged(final boolean enabled) {
                    Log.i(TAG, "uploadResourceFile(), result={}", enabled);
                    if (enabled) {
                        final Runnable runnable = () -> {
                            // Re-enters with ci, so the request branch fetches upload ids and
                            // sends the upload for this uri.
                            JsonResponse res = uploadResourceFile(requestId, target, uri, name, isSilent, ci, callback);
                            result.set(res);
                            DeferredCallback dc = deferredRequests.remove(requestId);
                            if (dc != null) {
                                dc.onResult(res);
                            }
                        };

                        if (customContentBinder != null) {
                            try {
                                final OutgoingMessage m = ci.copy();
                                customContentBinder.dispatch(getBinder(), ci, (String customInfo) -> {
                                    Log.i("Geotagging", "uploadResourceFile(), customInfo={}", customInfo);
                                    ContentItemImpl ci1 = (ContentItemImpl) m;
                                    ci1.setCustomInfo(customInfo);
                                    ci1.setCustomized(true);
                                    JsonResponse res = uploadResourceFile(requestId, target, uri, name, isSilent, m, callback);
                                    result.set(res);
                                    DeferredCallback dc = deferredRequests.remove(requestId);
                                    if (dc != null) {
                                        dc.onResult(res);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            runnable.run();
                        }
                    } else if (callback != null) {
                        callback.onError2(403, "file not allowed");
                    }
                }
            });
            // Example: when load answers after returning, the caller gets createMock(requestId)
            // and the real response later through the matching DeferredCallback.
            if (result.get() == null) {
                return JsonResponse.createMock(requestId);
            }
            return result.get();
        } else if (customContentBinder != null && msg == null) {
            ContentItemImpl ci = new ContentItemImpl();
            ci.setType(OutgoingMessage.MessageType.File);
            final AtomicReference<JsonResponse> result = new AtomicReference<>(null);
            try {
                final OutgoingMessage m = ci.copy();
                customContentBinder.dispatch(getBinder(), ci, (String customInfo) -> applyCustomInfoAndUploadUri(m, requestId, target, uri, name, isSilent, callback, result, customInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result.get() == null) {
                return JsonResponse.createMock(requestId);
            }
            return result.get();
        } else {

            // Request branch: an upload id pair is fetched first, exactly as in uploadFilePath.
            final StringPair p = new StringPair();
            addWorkspaceListener(p);
            Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", p.title, p.url);
            if (TextUtils.isEmpty(p.title) || TextUtils.isEmpty(p.url)) {
                Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
                // Missing ids end the call with null rather than a mock, and the callback is not
                // called.
                return null;
            }
            ApiRequest req = new ApiRequest("UPLOAD_ORIGINAL_FILE");
            // request id should same as provided if not empty, otherwise create a new one
            if (!TextUtils.isEmpty(requestId)) {
                Log.d(TAG, "uploadResourceFile: request id is existing.");
                req.setRequestId(requestId);
            } else {
                req.setRequestId(UUID.randomUUID().toString());
            }

            req.setObjectId(binder.getObjectId());
            req.setReportProgress(true);
            // The uri string is sent as the path, together with the use_file_descriptor option set
            // below.
            req.putData("path", uri.toString());
            req.putData("name", name == null ? "" : name);
            req.putData("upload_id", p.title);
            req.putData("upload_file_id", p.url);
            if (target != null) {
                req.setItemId(target.getId());
            }
            if (msg != null && msg.isCustomized() && !TextUtils.isEmpty(msg.getCustomInfo())) {// 自定义消息
                req.putData("custom_info", msg.getCustomInfo());
            }

            req.putOption("supress_feed", isSilent);
            req.putOption("use_file_descriptor", Boolean.TRUE);
            Log.i(TAG, "uploadResourceFile(), req={}", req);
            return apiClient.sendRequest(req, onExecutor(new BinderSdkApi.ErrorListener() {
                @Override
                public void onError(JsonResponse result, String errMsg) {
                    handleCreateFileResponse3(result, callback);
                }
            }));

        }
    }

    /**
     * 创建位置文件
     *
     * @param tags       位置标签信息
     * @param thumbPath  缩略图本地路径
     * @param estName    文件名称
     * @param destFolder 指定文件夹
     * @param estWidth   图片宽度
     * @param estHeight  图片高度
     */
    @Override
    public JsonResponse createLocationFile2(final String requestId, Folder destFolder, final String path, final String estName, final long estWidth, final long estHeight,
                                            final String thumbPath, final Map<String, String> tags, final boolean isSilent, final OutgoingMessage msg, final ResultListener<BinderItem> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // Gated path as in uploadFilePath, with the location image's size and extension given to
        // the gate.
        if (contentManager != null && msg == null) {
            ContentItemImpl ci = new ContentItemImpl();
            ci.setType(OutgoingMessage.MessageType.File);
            try {
                File f = new File(path);
                final long total = FileUtilsCompat.sizeOf(f);
                ci.setSize(total);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            ci.setExtension(FileNameUtils.getExtension(path));

            final AtomicReference<JsonResponse> result = new AtomicReference<>(null);
            contentManager.load(ci, new ChatEnabledCallback() {
                @Override
                public void onEnabledChanged(final boolean enabled) {
                    Log.i(TAG, "createLocationFile(), result={}", enabled);
                    if (enabled) {
                        final Runnable runnable = () -> {
                            JsonResponse res = createLocationFile2(requestId, destFolder, path, estName, estWidth, estHeight, thumbPath, tags, isSilent, ci, callback);
                            result.set(res);
                            DeferredCallback dc = deferredRequests.remove(requestId);
                            if (dc != null) {
                                dc.onResult(res);
                            }
                        };

                        if (customContentBinder != null) {
                            try {
                                final OutgoingMessage m = ci.copy();
                                // With a dispatcher, applyCustomInfoAndCreateLocation stores the
                                // custom info on the copy, re-enters, fills result and fires any
                                // DeferredCallback.
                                customContentBinder.dispatch(getBinder(), ci, (String customInfo) -> applyCustomInfoAndCreateLocation(m, requestId, destFolder, path, estName, estWidth, estHeight, thumbPath, tags, isSilent, callback, result, customInfo));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            runnable.run();
                        }
                    } else if (callback != null) {
                        callback.onError2(403, "file not allowed");
                    }
                }
            });
            // Example: when the chain did not finish inside load, the caller gets
            // createMock(requestId) and waits on the matching DeferredCallback.
            if (result.get() == null) {
                return JsonResponse.createMock(requestId);
            }
            return result.get();
        } else if (customContentBinder != null && msg == null) {
            ContentItemImpl ci = new ContentItemImpl();
            ci.setType(OutgoingMessage.MessageType.File);
            final AtomicReference<JsonResponse> result = new AtomicReference<>(null);
            try {
                final ContentItemImpl m = ci.copy();
                customContentBinder.dispatch(getBinder(), ci, new UploadTask(this, m, requestId, destFolder, path, estName, estWidth, estHeight, thumbPath, tags, isSilent, callback, result));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result.get() == null) {
                return JsonResponse.createMock(requestId);
            }
            return result.get();

        } else {
            // Request branch, reached directly when msg is given or neither gate applies, and on
            // every re-entry from a gate.
            ApiRequest req = new ApiRequest("CREATE_FILE");

            // request id should same as provided if not empty, otherwise create a new one
            if (!TextUtils.isEmpty(requestId)) {
                Log.d(TAG, "createLocationFile: request id is existing.");
                req.setRequestId(requestId);
            } else {
                req.setRequestId(UUID.randomUUID().toString());
            }

            req.setObjectId(binder.getObjectId());
            if (apiClient.isJoined(binder.getObjectId())) {
                req.setSilent(true);
            }
            req.putData("type", "geo_location");
            req.putData("path", path);
            req.putData("name", estName == null ? "" : estName);
            // Width and height are sent as given, with no defaults.
            req.putData("width", estWidth);
            req.putData("height", estHeight);
            if (StringUtils.isNotEmpty(thumbPath)) {
                req.putData("thumbnail_path", thumbPath);
            }
            // Each tag becomes an object with name and string_value, in keySet order; for example
            // the map city to Paris becomes a list holding one object with name city and
            // string_value Paris. A JSONException ends the loop, but the entries already built are
            // still sent.
            if (tags != null) {
                List<JSONObject> list = new ArrayList<>();
                Set<String> s = tags.keySet();
                try {
                    for (String key : s) {
                        JSONObject o = new JSONObject();
                        o.put("name", key);
                        o.put("string_value", tags.get(key));
                        list.add(o);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A null map leaves tags out; an empty map sends an empty list.
                req.putData("tags", list);
            }

            if (destFolder != null) {
                req.setItemId(destFolder.getId());
            }
            if (msg != null && msg.isCustomized() && !TextUtils.isEmpty(msg.getCustomInfo())) {// 自定义消息
                req.putData("custom_info", msg.getCustomInfo());
            }

            req.putOption("supress_feed", isSilent);
            Log.i(TAG, "createLocationFile(), req={}", req);
            // Returns sendRequest's JsonResponse; the callback hears the mapped outcome through
            // handleCreateFileResponse3.
            return apiClient.sendRequest(req, onExecutor(new BinderSdkApi.ErrorListener() {
                @Override
                public void onError(JsonResponse result, String errMsg) {
                    handleCreateFileResponse3(result, callback);
                }
            }));

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        // Clears both gates and every pending DeferredCallback, keeping binder, destinationBinder
        // and the executor; gated calls still under way then find no DeferredCallback to fire.
        contentManager = null;
        customContentBinder = null;
        deferredRequests.clear();
    }


    @Override
    public void setDownloadListener(String cacheId, DeferredCallback response) {
        // A second registration under the same id replaces the first; the entry stays until a
        // gated call with that request id finishes or release runs.
        Log.d(TAG, "putDeferredRequest: requestId={}", cacheId);
        this.deferredRequests.put(cacheId, response);
    }

    @Override
    public void setCustomContentBinder(final Board destBinder, final ChatDispatcher customContentBinder) {
        // destBinder is only read by getBinder; a null dispatcher turns the dispatcher gate off
        // for calls made afterwards.
        this.destinationBinder = destBinder;
        this.customContentBinder = customContentBinder;
    }

    final Board getBinder() {
        // Dispatcher calls target destinationBinder only while the bound board is temporary and a
        // destination is set; binder itself must be non-null here.
        if (binder.isTemp() && destinationBinder != null) {
            Log.i("Geotagging", "getBinderForCustomContent: replaced with destination board.");
            return destinationBinder;
        }
        return binder;

    }

    /**
     * Maps a create or upload response onto the callback: SUCCESS gives a BinderItem, or null
     * without an id; ERROR gives the code and description; PENDING is passed on in only one case;
     * any other status produces no call.
     */
    private void handleCreateFileResponse3(JsonResponse result, ResultListener<BinderItem> callback) {
        Log.d(TAG, "handleCreateFileResponse(), response={}", result);
        ResponseStatus status = result.getStatus();
        JsonData data = result.getData();
        if (status == ResponseStatus.SUCCESS) {
            BinderEntity binder = null;
            if (data != null) {
                String fileId;
                // A file_id that reads as a list gives the first entry's item_id, and a null first
                // entry leaves the id null; otherwise file_id is read as a plain string.
                List<JsonData> idList = data.getObjectList("file_id");
                if (idList != null && !idList.isEmpty()) {
                    JsonData jd = idList.get(0);
                    if (jd != null) {
                        fileId = jd.getString("item_id");
                    } else {
                        fileId = null;
                    }
                } else {
                    fileId = data.getString("file_id");
                }

                Log.d(TAG, "handleCreateFileResponse(), id={}", fileId);
                // An empty or missing id still counts as success, and onSuccess then receives
                // null.
                if (!StringUtils.isEmpty(fileId)) {
                    binder = new BinderItem();
                    binder.setId(fileId);
                    // this.binder is needed because the local variable named binder hides the
                    // field.
                    binder.setBinderId(this.binder.getObjectId());
                }
            }

            // The raw cast lets a BinderEntity variable be passed to a listener typed for
            // BinderItem.
            if (callback != null) {
                ((ResultListener) callback).onSuccess(binder);
            }

        } else if (status == ResponseStatus.ERROR) {
            if (callback != null) {
                callback.onError2(result.getErrorCode(), result.getErrorDescription());
            }
        } else if (status == ResponseStatus.PENDING) {
            // PENDING reaches only a TextCallback, and only when the data carries a non-empty fd;
            // it receives the request id. Every other pending response produces no call.
            if (data != null && !TextUtils.isEmpty(data.getString("fd"))
                    && callback instanceof TextCallback) {
                final String requestId = result.getRequestId();
                ((TextCallback) callback).deliver(requestId);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateWorkspace(final BinderItem binder, final ResultListener<Void> callback) {
        // Sends CANCEL_UPLOAD_FILE for this one item's id on the bound board; a fresh request id
        // is made each time.
        ApiRequest req = new ApiRequest("CANCEL_UPLOAD_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        List<String> files = new ArrayList<>();
        files.add(binder.getId());

        req.putData("files", files);
        apiClient.sendRequest(req, onExecutor(new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse result, String errMsg) {
                ResponseStatus status = result.getStatus();
                // Any status other than SUCCESS, PENDING included, goes to onError2.
                if (status == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(result.getErrorCode(), result.getErrorDescription());
                    }
                }
            }
        }));
    }

    @Override
    public void addWorkspaceListener(final StringPair feed) {
        // A null feed is logged and ignored, and no request is sent.
        if (feed == null) {
            Log.w(TAG, "<feed> cannot be null!");
            return;
        }

        ApiRequest req = new ApiRequest("GET_UPLOAD_FEED_ID");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "generateUploadFileFeed(), req={}", req);
        // Run where the response arrives: the upload methods read the ids as soon as this returns.
        apiClient.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse result, String errMsg) {
                ResponseStatus status = result.getStatus();
                if (status == ResponseStatus.SUCCESS) {
                    JsonData data = result.getData();
                    // Only a SUCCESS response with data overwrites the feed; otherwise title and
                    // url keep their values, which the upload methods treat as failure when empty.
                    if (data != null) {
                        String uploadId = data.getString("upload_feed_id");
                        String fileId = data.getString("upload_file_id");
                        // title receives upload_feed_id and url receives upload_file_id; the
                        // upload requests read them back in that pairing.
                        feed.title = uploadId;
                        feed.url = fileId;
                    }
                }
            }
        });
    }

    // Each helper below copies the custom info onto the message and repeats the request with it.
    private void applyCustomInfoAndCreateClip(OutgoingMessage msg, Folder destFolder, String path, String name, long width, long height,
                                              String backfilePath, String thumbPath, long mediaLength, boolean isSilent,
                                              ResultListener callback, String customInfo) {
        Log.i("Geotagging", "createClipFile(), customInfo={}", customInfo);
        // msg must be a ContentItemImpl or this cast throws ClassCastException; the same holds in
        // every helper below.
        ContentItemImpl ci = (ContentItemImpl) msg;
        ci.setCustomInfo(customInfo);
        ci.setCustomized(true);
        // msg is now non-null, so createClipFile2 goes straight to its request branch, with
        // custom_info added when non-empty.
        createClipFile2(destFolder, path, name, width, height, backfilePath, thumbPath, mediaLength, isSilent, msg, callback);
    }

    private void applyCustomInfoAndCreateImage(OutgoingMessage msg, String requestId, Folder destFolder, String path, String estName,
                                               long estWidth, long estHeight, String thumbnilPath, String originalPath,
                                               boolean isSliend, ResultListener callback, AtomicReference result, String customInfo) {
        Log.i("Geotagging", "createImageFile(), customInfo={}", customInfo);
        ContentItemImpl ci = (ContentItemImpl) msg;
        ci.setCustomInfo(customInfo);
        ci.setCustomized(true);
        // The response reaches the waiting caller through result, if it is still unread, and any
        // DeferredCallback registered for requestId.
        JsonResponse res = createImageFile4(requestId, destFolder, path, estName, estWidth, estHeight, thumbnilPath, originalPath, isSliend, msg, callback);
        result.set(res);
        // Removing before firing means each registered DeferredCallback is called at most once.
        DeferredCallback dc = deferredRequests.remove(requestId);
        if (dc != null) {
            dc.onResult(res);
        }
    }

    private void applyCustomInfoAndCreateLocation(OutgoingMessage msg, String requestId, Folder destFolder, String path, String estName,
                                                  long estWidth, long estHeight, String thumbPath, Map tags, boolean isSilent,
                                                  ResultListener callback, AtomicReference result, String customInfo) {
        Log.i("Geotagging", "createLocationFile(), customInfo={}", customInfo);
        ContentItemImpl ci = (ContentItemImpl) msg;
        ci.setCustomInfo(customInfo);
        ci.setCustomized(true);
        // Re-entry with a non-null msg skips both gates and sends the geo_location request with
        // the custom info.
        JsonResponse res = createLocationFile2(requestId, destFolder, path, estName, estWidth, estHeight, thumbPath, tags, isSilent, msg, callback);
        result.set(res);
        DeferredCallback dc = deferredRequests.remove(requestId);
        if (dc != null) {
            dc.onResult(res);
        }
    }

    private void applyCustomInfoAndCreateUrlFile(OutgoingMessage msg, String requestId, Folder destFolder, String url, String estName,
                                                 boolean isSliend, ResultListener callback, AtomicReference result, String customInfo) {
        Log.i("Geotagging", "createUrlFile(), customInfo={}", customInfo);
        ContentItemImpl ci = (ContentItemImpl) msg;
        ci.setCustomInfo(customInfo);
        ci.setCustomized(true);
        // createUrlFile3 has no enablement gate, so a non-null msg goes straight to the request.
        JsonResponse res = createUrlFile3(requestId, destFolder, url, estName, isSliend, msg, callback);
        result.set(res);
        DeferredCallback dc = deferredRequests.remove(requestId);
        if (dc != null) {
            dc.onResult(res);
        }
    }

    private void applyCustomInfoAndCreateWeb(OutgoingMessage msg, Folder destFolder, String path, String estName, int estWidth, int estHeight,
                                             String thumbnilPath, boolean isSliend, int editorType, ResultListener callback, String customInfo) {
        Log.i("Geotagging", "createWebFile(), result={}, customInfo={}", customInfo);
        ContentItemImpl ci = (ContentItemImpl) msg;
        ci.setCustomInfo(customInfo);
        ci.setCustomized(true);
        // Web-note creation returns nothing, so no result holder or DeferredCallback is involved
        // here.
        createWebNote2(destFolder, path, estName, estWidth, estHeight, thumbnilPath, isSliend, msg, editorType, callback);
    }

    private void applyCustomInfoAndCreateWhiteboard(OutgoingMessage msg, Folder destFolder, int width, int height, String name,
                                                    boolean isSilent, ResultListener callback, String customInfo) {
        Log.i("Geotagging", "createWhiteboardFile(), customInfo={}", customInfo);
        ContentItemImpl ci = (ContentItemImpl) msg;
        ci.setCustomInfo(customInfo);
        ci.setCustomized(true);
        // Whiteboard creation returns nothing, so the response reaches only the callback.
        createWhiteboardFile2(destFolder, width, height, name, isSilent, msg, callback);
    }

    private void applyCustomInfoAndUploadUri(OutgoingMessage msg, String requestId, Folder target, Uri uri, String name, boolean isSilent,
                                             ResultListener callback, AtomicReference result, String customInfo) {
        Log.i("Geotagging", "uploadResourceFile(), customInfo={}", customInfo);
        ContentItemImpl ci = (ContentItemImpl) msg;
        ci.setCustomInfo(customInfo);
        ci.setCustomized(true);
        // Re-entry with a non-null msg fetches new upload ids and then sends the upload for the
        // uri.
        JsonResponse res = uploadResourceFile(requestId, target, uri, name, isSilent, msg, callback);
        result.set(res);
        DeferredCallback dc = deferredRequests.remove(requestId);
        if (dc != null) {
            dc.onResult(res);
        }
    }

    private void applyCustomInfoAndUploadPath(OutgoingMessage msg, String requestId, Folder destFolder, String path, String name, boolean isSilent,
                                              ResultListener callback, AtomicReference result, String customInfo) {
        Log.i("Geotagging", "uploadResourceFile(), customInfo={}", customInfo);
        ContentItemImpl ci = (ContentItemImpl) msg;
        ci.setCustomInfo(customInfo);
        ci.setCustomized(true);
        // Re-entry with a non-null msg fetches new upload ids and then sends the upload for the
        // path.
        JsonResponse res = uploadFilePath(requestId, destFolder, path, name, isSilent, msg, callback);
        result.set(res);
        DeferredCallback dc = deferredRequests.remove(requestId);
        if (dc != null) {
            dc.onResult(res);
        }
    }

    /**
     * Public static bridge to the private helper; it forwards its arguments unchanged and adds no
     * behavior, like the bridges that follow.
     */
    public static void createLocationWithCustomInfo(FileUploadManager manager, OutgoingMessage msg, String requestId, Folder destFolder, String path,
                                                    String estName, long estWidth, long estHeight, String thumbPath, Map tags,
                                                    boolean isSilent, ResultListener callback, AtomicReference result, String customInfo) {
        manager.applyCustomInfoAndCreateLocation(msg, requestId, destFolder, path, estName, estWidth, estHeight, thumbPath, tags, isSilent, callback, result, customInfo);
    }

    public static void createWebWithCustomInfo(FileUploadManager manager, OutgoingMessage msg, Folder destFolder, String path, String estName,
                                               int estWidth, int estHeight, String thumbnilPath, boolean isSliend, int editorType,
                                               ResultListener callback, String customInfo) {
        // No result holder is passed, since web-note creation returns nothing.
        manager.applyCustomInfoAndCreateWeb(msg, destFolder, path, estName, estWidth, estHeight, thumbnilPath, isSliend, editorType, callback, customInfo);
    }

    public static void createUrlFileWithCustomInfo(FileUploadManager manager, OutgoingMessage msg, String requestId, Folder destFolder, String url,
                                                   String estName, boolean isSliend, ResultListener callback,
                                                   AtomicReference result, String customInfo) {
        // result is filled with whatever createUrlFile3 returns once the custom info is applied.
        manager.applyCustomInfoAndCreateUrlFile(msg, requestId, destFolder, url, estName, isSliend, callback, result, customInfo);
    }

    public static void createImageWithCustomInfo(FileUploadManager manager, OutgoingMessage msg, String requestId, Folder destFolder, String path,
                                                 String estName, long estWidth, long estHeight, String thumbnilPath, String originalPath,
                                                 boolean isSliend, ResultListener callback, AtomicReference result, String customInfo) {
        manager.applyCustomInfoAndCreateImage(msg, requestId, destFolder, path, estName, estWidth, estHeight, thumbnilPath, originalPath, isSliend, callback, result, customInfo);
    }

    public static void createClipWithCustomInfo(FileUploadManager manager, OutgoingMessage msg, Folder destFolder, String path, String name,
                                                long width, long height, String backfilePath, String thumbPath, long mediaLength,
                                                boolean isSilent, ResultListener callback, String customInfo) {
        // No result holder is passed, since clip creation returns nothing.
        manager.applyCustomInfoAndCreateClip(msg, destFolder, path, name, width, height, backfilePath, thumbPath, mediaLength, isSilent, callback, customInfo);
    }
}
