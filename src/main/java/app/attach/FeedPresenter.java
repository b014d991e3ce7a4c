/*
 * Presenter that connects an attachment/create view to one binder: it turns view actions into
 * feed, comment and upload calls, and feeds service callbacks back into the view. bindModel must
 * run first, because it builds every service around a Board session that holds the binder id.
 * attachView then registers for events and fetches the profile. Each upload first lists the target
 * folder through subscribeSubFiles3 to get a unique name, then hands the file to uploadService.
 * Batch uploads share the pendingUploads counter, which decides when the progress indicator is
 * hidden. destroy releases and nulls the services, and later calls check for null.
 */
package app.attach;

import android.net.Uri;
import android.text.TextUtils;

import app.chatconfig.ChatEnabledCallback;
import app.chatconfig.ChatLoader;
import app.chat.live.MepClientDelegate;
import app.files.FileInfo;
import app.kit.ApplicationDelegate;
import app.media.ImageProcessor;
import message.OutgoingMessage;
import app.meet3.ApiClient;
import app.meet3.BinderFeedsInteractor;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderService;
import app.meet3.DocumentService;
import app.meet3.FileManager;
import app.meet3.FileUploadManager;
import app.meet3.MeetingService;
import app.meet3.ResultListener;
import app.model.BinderItem;
import app.model.Board;
import app.model.Feed;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.richtext.BbcodeUtils;
import app.util4.BoardMeetUtil;
import app.util4.ChatFileUtils;
import app.util4.FileUriUtils;
import app.util4.UserCapUtil;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FileSizeUtils;
import com.belrazo.util.Log;
import notify.NotificationCleaner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One object serves as the view-facing presenter, as the document listener registered in
 * bindModel, and as the event listener registered in attachView, so service callbacks arrive
 * directly on these methods.
 */
public class FeedPresenter implements SRAttachmentView,
        DocumentService.DocumentListener,
        ApiClient.EventListener2, ChatLoader {
    /**
     * Log tag used by every Log call in this class.
     */
    public static final String TAG = "u";
    /**
     * Null until attachView and again after detachView; every view call in this class is guarded
     * by a null check, so callbacks that arrive while detached are dropped.
     */
    private SRCreateView view;
    /**
     * Created in bindModel and set to null in destroy; methods that may run after destroy return
     * early when it is null.
     */
    private DocumentService feedService;
    private ApiClient commentService;
    private MeetingService uploadService;

    /**
     * Lists binder items in a folder; used both to refresh the file listing and to pick unique
     * upload names.
     */
    private BinderService subFileService;

    private UserBinder binder;
    /**
     * Board that carries only the binder id; the same instance is given to feedService,
     * subFileService and uploadService, so all three act on the same binder.
     */
    private Board session;
    /**
     * Number of files in the current batch still waiting for a result; attachFilePaths and
     * attachUris set it, not add to it, and uploadFile callbacks decrement it.
     */
    private int pendingUploads = 0;

    @Override
    public void onConnected() {

    }

    @Override
    public void onSyncStarted() {

    }

    /**
     * Reads session without a null check, so this relies on bindModel having run; the total count
     * is narrowed to int for the view.
     */
    @Override
    public void onSyncFinished() {
        if (view != null) {
            view.showAttachmentCount((int)session.getTotalCount());
        }

    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {

    }

    /**
     * Clears the view to its empty state.
     */
    @Override
    public void onReset() {
        if (view != null) {
            view.showEmpty();
        }
    }

    /**
     * Drops the binder listener and its pending notifications when the connection goes away.
     */
    @Override
    public void onDisconnected() {
        unsubscribeBinder();
    }

    @Override
    public void onItemChanged(ApiClient.ItemRecord item) {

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
    public void onStatus(int status) {

    }

    @Override
    public void onProgress(GroupMembership content, long position) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onErrorCode(int errorCode, String errorMessage) {

    }

    @Override
    public void onWarning(int errorCode, String message) {

    }

    /**
     * Builds a fresh set of services on every call. The document listener is registered against
     * session, which is how onDocumentsAdded and the other document callbacks reach this
     * presenter, and uploadService gets this as its callback and session as its binder.
     */
    @Override
    public void bindModel(UserBinder newBinder) {

        this.binder = newBinder;
        feedService = new BinderFeedsInteractor();

        session = new Board();
        session.setBinderId(binder.getBinderId());

        feedService.addDocumentListener(session, this);
        feedService.setListener(MepClientDelegate.getCustomContentProvider());


        commentService = new BinderActionsFactory();

        subFileService = new FileManager();
        subFileService.initWithListeners(session, null, null);

        uploadService = new FileUploadManager();
        uploadService.setCallback(this);
        uploadService.setBinder(session);
        uploadService.setCustomContentBinder(null, MepClientDelegate.getCustomContentProvider());
    }

    /**
     * commentService and binder are used without null checks, so bindModel must be called before
     * this.
     */
    @Override
    public void attachView(SRCreateView view) {
        this.view =  view;

        commentService.setEventListener(this);
        commentService.fetchProfile(binder,null);
    }

    @Override
    public void onFailure(int errorCode, String message) {

    }

    /**
     * Requests up to 1000 feeds from offset 0. The cast requires the result to be a List, because
     * filterValidFeeds removes entries from it in place.
     */
    private void loadFeeds() {
        if(feedService == null) {
            return;
        }

        feedService.loadFeeds(0L, 1000, null, new ResultListener<Collection<Feed>>() {

            @Override
            public void onCompleted(Collection<Feed> list) {
                // A null result leaves the view unchanged.
                if (list == null) {
                    return;
                }

                List<Feed> feeds = filterValidFeeds((List<Feed>) list);
                if(view != null) {
                    view.showChannels(feeds);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "loadFeedsBy, error={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Unsubscribes the binder before showing the new channels, then refreshes the file listing so
     * files stay in step with the feeds.
     */
    @Override
    public void onDocumentsAdded(List<Feed> models) {
        unsubscribeBinder();
        List<Feed> feeds = filterValidFeeds(models);
        if (view != null) {
            view.showSelectedChannels(feeds);
        }

        loadSubFiles();
    }

    /**
     * Removal is sent as setDocumentLocked(feed, false); success needs no view update, and
     * failures are only logged.
     */
    @Override
    public void onChannelRemoved(final Feed feed) {
        if(feed == null) {
            return;
        }

        if(feedService == null) {
            return;
        }

        feedService.setDocumentLocked(feed, false, new ResultListener<Void>() {

            @Override
            public void onCompleted(Void aVoid) {

            }

            @Override
            public void onError(int i, String message) {
                Log.e(TAG, "deleteFeed errorCode = {}, message = {}", i, message);
            }
        });
    }

    /**
     * Runs every strip pattern over the new text to get a plain version. replaceAll treats each
     * key as a regex and each value as a replacement string, so '$' and '\' in values have special
     * meaning.
     */
    @Override
    public void onChannelRenamed(Feed feed, String newMsg) {
        if(feedService == null) {
            return;
        }

        String commentText = newMsg;
        Map<String, String> bbcodeEmojiMap = BbcodeUtils.getTagStripPatterns();
        for (Map.Entry<String, String> entry : bbcodeEmojiMap.entrySet()) {
            commentText = commentText.replaceAll(entry.getKey().toString(), entry.getValue().toString());
        }
        String displayText;
        // Markup is detected only by whether some pattern changed the text. When nothing matched,
        // displayText is the empty string here, whereas onTextEntered uses null in the same case.
        if (commentText.equals(newMsg)) {
            // No Bbcode
            displayText = "";
        } else {
            // contains Bbcode
            displayText = newMsg;
        }

        feedService.updateComment(feed, commentText, displayText, null, false, null, null, new ResultListener<Void>() {
            @Override
            public void onCompleted(Void binder2) {

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    // Keeps only the feed types this screen shows and drops the rest in place
    private List<Feed> filterValidFeeds(List<Feed> feeds) {
        // Removes through the iterator, so the caller's list must support removal and the same
        // list is returned. For types [200, 5, 104] the list becomes [200, 104].
        for(Iterator<Feed> iterator = feeds.iterator(); iterator.hasNext();) {
            Feed feed = iterator.next();
            if(feed.getType() == 200
                    || feed.getType() == 102
                    || feed.getType() == 250
                    || feed.getType() == 104) {
                continue;
            }
            iterator.remove();
        }
        return feeds;
    }

    /**
     * Unlike onDocumentsAdded, the list goes to the view unfiltered.
     */
    @Override
    public void onDocumentsChanged(List<Feed> feedList) {
        if (view != null) {
            view.showFolders(feedList);
        }
        loadSubFiles();
    }

    /**
     * The removed feeds are passed to showMembers after the binder listener is cleared.
     */
    @Override
    public void onDocumentsRemoved(List<Feed> feeds) {
        unsubscribeBinder();
        if (view != null) {
            view.showMembers(feeds);
        }
    }

    /**
     * Runs the same way whatever isOnline is: reloads the feed service, then reloads the feeds and
     * the file listing.
     */
    @Override
    public void onOnlineChanged(boolean isOnline) {
        if(feedService == null) {
            return;
        }

        feedService.reload(null);
        loadFeeds();
        loadSubFiles();
    }

    /**
     * Does nothing before bindModel. Clears the binder listener, then cancels the notifications
     * for this binder id.
     */
    private void unsubscribeBinder() {
        if (binder != null) {
            binder.setListener(null);
        }

        if (binder != null) {
            NotificationCleaner.getInstance().cancelBinderNotifications(binder.getBinderId());
        }
    }

    /**
     * Sends the count through commentService. Errors are ignored, and on success the no-channels
     * state is shown only when count is exactly 40.
     */
    @Override
    public void showAttachmentCount(final int count) {
        if(commentService != null) {
            commentService.updateItemField(count, null, null, new ResultListener<Void>() {

                @Override
                public void onCompleted(Void unused) {
                    if(count == 40 && view != null) {
                        view.showNoChannels();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }

    /**
     * Uses the same stripping as onChannelRenamed, but passes null rather than an empty string as
     * displayText when nothing matched. The result is ignored except for error logging.
     */
    @Override
    public void onTextEntered(String newMsg) {
        if(feedService == null) {
            return;
        }

        String commentText = newMsg;
        Map<String, String> bbcodeEmojiMap = BbcodeUtils.getTagStripPatterns();
        for (Map.Entry<String, String> entry : bbcodeEmojiMap.entrySet()) {
            commentText = commentText.replaceAll(entry.getKey().toString(), entry.getValue().toString());
        }

        String displayText;
        if (commentText.equals(newMsg)) {
            // No Bbcode
            displayText = null;
        } else {
            // contains Bbcode
            displayText = newMsg;
        }

        feedService.createDocument(commentText, displayText, null, null, new ResultListener<Feed>() {
            @Override
            public void onCompleted(Feed binder) {

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    /**
     * Lists the binder's items with a null folder. A missing service and a failed listing both
     * reach the view as showFiles(null), so the view cannot tell them apart.
     */
    private void loadSubFiles() {
        if (subFileService == null) {
            if (view != null) {
                view.showFiles(null);
            }
            return;
        }

        subFileService.subscribeSubFiles4(null, new ResultListener<List<BinderItem>>() {

            @Override
            public void onCompleted(List<BinderItem> list) {
                if (view != null) {
                    view.showFiles(list);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showFiles(null);
                }
            }
        });
    }

    /**
     * Empty paths and paths that FileInfo.fromPath cannot resolve are skipped. A file with no name
     * gets a random UUID name so the unique-name lookup still has a name to work from.
     */
    @Override
    public void attachFilePaths(Folder channelId, List<String> filePath) {
        List<FileInfo> fileInfos = new ArrayList<>(filePath.size());

        for (String path : filePath) {
            if (!TextUtils.isEmpty(path)) {
                FileInfo fileInfo = FileInfo.fromPath(path);

                if(fileInfo != null && TextUtils.isEmpty(fileInfo.getName())) {
                    fileInfo.setName(UUID.randomUUID().toString());
                }

                if (fileInfo != null) {
                    fileInfos.add(fileInfo);
                }
            }
        }

        // When the item limit is hit, the whole batch is dropped and this class gives the view no
        // feedback.
        if (UserCapUtil.checkUploadItemsLimit(fileInfos)) {
            return;
        }
        // Progress is shown only for oversized batches, but it is hidden once pendingUploads
        // reaches zero whichever way it was shown.
        if (FileSizeUtils.isAttachmentSizeExceeded(fileInfos)) {
            if (view != null) {
                view.showProgress();
            }
        }

        // Counts only the files that survived filtering: three paths with one empty one give 2, so
        // the second finished upload hides progress.
        pendingUploads = fileInfos.size();

        for(FileInfo fileInfo : fileInfos) {
            uploadFile(channelId, fileInfo, null);
        }
    }

    /**
     * Unlike attachFilePaths, it checks the resolved paths against the allowed file types before
     * uploading; a failure shows error 2050 and uploads nothing.
     */
    @Override
    public void attachUris(Folder channelId, List<Uri> paths) {
        List<FileInfo> fileInfos = new ArrayList<>(paths.size());
        List<String> filePath = new ArrayList<>();
        for (Uri path : paths) {
            if (path != null) {
                FileInfo fileInfo = FileUriUtils.resolveFile(ApplicationDelegate.getContext(), path);
                if(TextUtils.isEmpty(fileInfo.getName())) {
                    fileInfo.setName(UUID.randomUUID().toString());
                }
                fileInfos.add(fileInfo);
                filePath.add(fileInfo.getPath());
            }
        }

        if (!UserCapUtil.areFileTypesAllowed(filePath)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }

        if (UserCapUtil.checkUploadItemsLimit(fileInfos)) {
            return;
        }

        if (FileSizeUtils.isAttachmentSizeExceeded(fileInfos)) {
            if (view != null) {
                view.showProgress();
            }
        }

        pendingUploads = fileInfos.size();

        for(FileInfo fileInfo : fileInfos) {
            uploadFile(channelId, fileInfo, null);
        }
    }

    @Override
    public void destroy() {
        if(commentService != null) {
            commentService.disconnect();
            commentService = null;
        }

        if(feedService != null) {
            feedService.cleanup();
            feedService = null;
        }

        if(uploadService != null) {
            uploadService.release();
            uploadService = null;
        }

        if (subFileService != null) {
            subFileService.release();
            subFileService = null;
        }
    }

    /**
     * Each image goes through onPickedItem separately, so each gets its own type and size checks
     * and its own unique name; pendingUploads and the progress indicator are not touched.
     */
    @Override
    public void onPickedItems(List<ImageProcessor.ImageInfo> imageInfo, Folder channelId) {
        if (imageInfo == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        }

        if (imageInfo.size() > 0) {
            Iterator<ImageProcessor.ImageInfo> iterator = imageInfo.iterator();
            while (iterator.hasNext()) {
                onPickedItem(iterator.next(), channelId);
            }
        }
    }

    /**
     * upload single file
     */
    private void uploadFile(final Folder channelId, final FileInfo fileInfo, final ResultListener<BinderItem> callback) {
        // The name lookup and the upload each have their own callbacks. A failed lookup, a
        // finished upload and a failed upload each decrement pendingUploads once, and the caller's
        // callback is told only about the upload result.
        subscribeSubFiles3(channelId, fileInfo.getName(), new ResultListener<String>() {
            @Override
            public void onCompleted(String path) {
                ResultListener<BinderItem> l = new ResultListener<BinderItem>() {
                    @Override
                    public void onCompleted(BinderItem binder) {
                        Log.d(TAG, "uploadResourceFile onCompleted");
                        pendingUploads--;
                        // With a batch of 2, the first result leaves 1 and the second leaves 0,
                        // which hides progress; '<= 0' also covers the counter going below zero.
                        if (pendingUploads <= 0 && view != null) {
                            view.hideProgress();
                        }
                        if (callback != null) {
                            callback.onCompleted(binder);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                        pendingUploads--;
                        if (pendingUploads <= 0 && view != null) {
                            view.hideProgress();
                        }
                        if (view != null) {
                            view.showError(errorCode, message);
                        }
                        if (callback != null) {
                            callback.onError(errorCode, message);
                        }
                    }
                };

                // A content uri takes precedence over a file path.
                if (fileInfo.getUri() != null) {
                    uploadService.uploadResourceFile(null, channelId, fileInfo.getUri(), path, false, null, l);
                } else if (!TextUtils.isEmpty(fileInfo.getPath())) {
                    uploadService.uploadFilePath(null, channelId, fileInfo.getPath(), path, false, null, l);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                pendingUploads--;
                if (pendingUploads <= 0 && view != null) {
                    view.hideProgress();
                }
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        });
    }

    /**
     * Checks the type by fileName and the size limit by path. The upload name is the last path
     * segment made unique in the target folder, and width, height and rotation are passed through
     * to the image upload.
     */
    @Override
    public void onPickedItem(ImageProcessor.ImageInfo imageInfo, final Folder channelId) {
        if (!UserCapUtil.isFileTypeAllowed(imageInfo.fileName)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }

        if (UserCapUtil.checkUploadFileLimit(imageInfo.path)) {
            return;
        }

        final ImageProcessor.ImageInfo info = imageInfo;
        subscribeSubFiles3(channelId, getFileName(imageInfo.path, null), new ResultListener<String>() {
            @Override
            public void onCompleted(String path) {
                // An empty name, including the null that subscribeSubFiles3 returns when
                // subFileService is gone, stops the upload without any view message.
                if (TextUtils.isEmpty(path)) {
                    return;
                }

                if (uploadService == null) {
                    return;
                }

                // Sets useSource on the caller's object and never clears it here, so a flag
                // already set by the caller is kept even when this check fails.
                if (!TextUtils.isEmpty(info.sourcePath) && AndroidUtils.isValidPath(info.sourcePath)) {
                    info.useSource = true;
                }
                uploadService.uploadImage(null, channelId,
                        info.path, path, info.width, info.height, info.rotation,
                        info.useSource ? info.sourcePath : null, false, null, new ResultListener<BinderItem>() {
                            @Override
                            public void onCompleted(BinderItem binder) {

                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                                if (view != null) {
                                    view.showError(errorCode, message);
                                }
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        });
    }

    /**
     * Handles a single video. It shows progress itself when the size is over the threshold and
     * hides it in its own callbacks, with no pendingUploads counting.
     */
    @Override
    public void onPickedBinder(final ImageProcessor.VideoInfo videoInfo, final Folder channelId) {
        if (videoInfo == null || videoInfo.uri == null) {
            Log.e(TAG, "createVideo(), info is null");
            return;
        }

        if (!UserCapUtil.isFileTypeAllowed(videoInfo.getName())) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }

        // A file over the upload size limit is only logged, with nothing shown by this class.
        if (UserCapUtil.checkUploadSizeLimit(videoInfo.getSize())) {
            Log.w(TAG, "createVideoFile: exceed max file size!");
            return;
        }

        // The size check takes an array, so the single size is wrapped in a one-element array.
        if (FileSizeUtils.isSizesExceeded(new long[]{videoInfo.getSize()})) {
            if (view != null) {
                view.showProgress();
            }
        }

        subscribeSubFiles3(channelId, videoInfo.getName(), new ResultListener<String>() {
            @Override
            public void onCompleted(String path) {
                if (TextUtils.isEmpty(path)) {
                    return;
                }

                if (uploadService == null) {
                    return;
                }

                ResultListener<BinderItem> l = new ResultListener<BinderItem>() {
                    @Override
                    public void onCompleted(BinderItem unused) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            view.hideProgress();
                            view.showError(errorCode, message);
                        }
                    }
                };

                // The uri was checked as non-null at entry, so this upload goes by uri.
                if (videoInfo.uri != null) {
                    uploadService.uploadResourceFile(null,
                            channelId,
                            videoInfo.uri, path, false, null, l);
                } else if (!TextUtils.isEmpty(videoInfo.path)) {
                    uploadService.uploadFilePath(null,
                            channelId,
                            videoInfo.path, path, false, null, l);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode, message);
                }
            }
        });
    }

    /**
     * Only drops the view; services keep running, and their callbacks see a null view and skip UI
     * work.
     */
    @Override
    public void detachView() {
        view = null;
    }

    /**
     * A non-empty unique wins; otherwise the text after the last separator is used. For example
     * "/a/b/c.jpg" gives "c.jpg", "c.jpg" stays "c.jpg", and a null or empty path gives "".
     */
    private static String getFileName(String path, String unique) {
        if (!TextUtils.isEmpty(unique)) {
            return unique;
        }

        String name = "";
        if (!TextUtils.isEmpty(path)) {
            name = path;
            int index = path.lastIndexOf(File.separator);
            if (index >= 0) {
                name = path.substring(index + 1);
            }
        }
        return name;
    }

    /**
     * The path argument is the wanted file name. It lists the folder's current items and passes
     * back the name ChatFileUtils.getUniqueName builds from that name and those items. Without
     * subFileService it completes at once with null.
     */
    private void subscribeSubFiles3(final Folder channelId, final String path, final ResultListener<String> callback) {
        if (subFileService == null) {
            callback.onCompleted(null);
            return;
        }

        subFileService.subscribeSubFiles4(channelId, new ResultListener<List<BinderItem>>() {

            @Override
            public void onCompleted(List<BinderItem> binders) {
                String p = ChatFileUtils.getUniqueName(path, binders);
                callback.onCompleted(p);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                // A listing failure is passed on to the caller as an error.
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * Tells the callback whether the chat may be opened; otherwise the view shows why not.
     */
    @Override
    public void load(OutgoingMessage chatId, ChatEnabledCallback callback) {
        // Being disabled is checked before being inaccessible, so a chat that is both only gets
        // the disabled message. The callback may be null, and the view is told only on refusal.
        if (!AndroidUtils.isChatEnabled(chatId)) {
            if (callback != null) {
                callback.onEnabledChanged(false);
            }
            if (view != null) {
                view.showChatDisabled();
            }
            return;
        }
        if (!AndroidUtils.isChatAccessible(chatId)) {
            if (callback != null) {
                callback.onEnabledChanged(false);
            }
            if (view != null) {
                view.showChatNotAccessible();
            }
            return;
        }
        if (callback != null) {
            callback.onEnabledChanged(true);
        }
    }
}
