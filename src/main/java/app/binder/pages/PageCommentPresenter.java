/*
 * Drives the comment view of a single page: it extends the file-share presenter for a Page, keeps
 * a page comment service, and answers binder change callbacks by refreshing the view. When the
 * online state changes, it builds a new PageManager bound to the page and subscribes to flow
 * feeds; sending, editing and deleting comments all go through that service afterwards. Page and
 * file callbacks compare the incoming ids with the page or its file, then tell the view to show
 * progress or finish refreshing. A bus event with action 119 and module 3 copies the page's file
 * into a chosen binder folder, and destroy releases the service.
 */
package app.binder.pages;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.actionobject.FileSharePresenter;
import app.chat.live.MepClientDelegate;
import app.meet3.BoardInteractor;
import app.meet3.PageManager;
import app.meet3.ResultListener;
import app.model.BinderItem;
import app.model.BinderFile;
import app.model.Feed;
import app.model.Folder;
import app.model.MessageEntity;
import app.model.Page;
import app.model.UserBinder;
import app.res.FeatureFlags;
import app.richtext.BbcodeUtils;
import app.util4.ChatFileUtils;
import feature.FeatureToggles;
import org.parceler.Parcels;
import app.meetings.model.BusEvent;
import org.greenrobot.eventbus.Subscribe;

/**
 * Presenter of Page Comment view.
 */

public class PageCommentPresenter extends FileSharePresenter<Page> {

    public final static String TAG = "b";

    private BoardInteractor commentService;

    @Override
    public void initFileManager() {
        super.initFileManager();

        // Subscribes to the subfolders of the folder that holds the page's file; a page without a
        // file passes a null folder to subscribeSubFolders.
        if (baseObject != null) {
            BinderFile binderFile = baseObject.getFile();
            Folder parentFolder = binderFile != null ? binderFile.getParent() : null;
            fileManager.subscribeSubFolders(parentFolder, null);
        } else {
            Log.w(TAG, "subscribeFileCallback: no base object!");
        }
    }

    /**
     * A page is shared through its public link, as the file presenter does for a file without an
     * original resource.
     */
    @Override
    public void bindItem(Page page) {
        sharePublicLink(page);
    }

    @Override
    public void onStatus(int state) {

    }

    /**
     * Each call replaces commentService with a new PageManager bound to the current page. Until
     * the first call, sendTextMessage and sendMediaMessage do nothing because of their null
     * checks.
     */
    @Override
    public void onOnlineChanged(boolean is) {
        super.onOnlineChanged(is);
        commentService = new PageManager();
        commentService.bindListener(baseObject, null);
        commentService.registerListener(MepClientDelegate.getCustomContentProvider());
        subscribeFlowFeeds();
    }

    @Override
    public void onListEmpty() {

    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void onPagesAdded(List<Page> pages) {
        Log.i(TAG, "onBinderPagesCreated");
    }

    @Override
    public void onPageInserted(Page page) {
        sharePublicLink(page);
    }

    /**
     * Only the entry whose id equals the base page's id triggers showProgress3, and break stops
     * after the first match, so duplicate entries for the page refresh the view once. Pages with
     * other ids are ignored.
     */
    @Override
    public void onPagesUpdated(List<Page> pages) {
        Log.i(TAG, "onBinderPagesUpdated");
        for (Page item : pages) {
            if (!TextUtils.equals(item.getId(), baseObject.getId())) {
                continue;
            }

            if (view != null) {
                view.showProgress3();
            }
            break;
        }
    }

    /**
     * Works like onPagesUpdated, but a removed matching page ends the refresh with
     * onRefreshComplete instead of showing progress.
     */
    @Override
    public void onPagesRemoved(List<Page> pages) {
        Log.i(TAG, "onBinderPagesDeleted");
        for (Page item : pages) {
            if (!TextUtils.equals(item.getId(), baseObject.getId())) {
                continue;
            }

            if (view != null) {
                view.onRefreshComplete();
            }
            break;
        }
    }

    @Override
    public void onFoldersAdded(List<Folder> folders) {
    }

    @Override
    public void onFoldersUpdated(List<Folder> folders) {
    }

    @Override
    public void onFoldersRemoved(List<Folder> folders) {
    }

    @Override
    public void onFilesAdded(List<BinderItem> files) {
        Log.i(TAG, "onBinderFilesCreated");
    }

    /**
     * Matches on the page's file id rather than the page id. If the page has no file, the method
     * returns at the first entry without touching the view; an empty list does nothing.
     */
    @Override
    public void onFilesUpdated(List<BinderItem> files) {
        Log.i(TAG, "onBinderFilesUpdated");
        for (BinderItem file : files) {
            BinderFile binderFile = baseObject.getFile();
            if (binderFile == null) {
                return;
            }

            if (!TextUtils.equals(file.getId(), binderFile.getId())) {
                continue;
            }

            if (view != null) {
                view.showProgress3();
            }
            break;

        }
    }

    /**
     * Works like onFilesUpdated, but a deleted matching file calls onRefreshComplete.
     */
    @Override
    public void onFilesDeleted(List<BinderItem> files) {
        Log.i(TAG, "onBinderFilesDeleted");
        for (BinderItem file : files) {
            BinderFile binderFile = baseObject.getFile();
            if (binderFile == null) {
                return;
            }

            if (!TextUtils.equals(file.getId(), binderFile.getId())) {
                continue;
            }

            if (view != null) {
                view.onRefreshComplete();
            }
            break;
        }
    }

    @Override
    public void onFileOrderUpdated(Folder folder) {
        Log.i(TAG, "onBinderFileOrderUpdated");
    }

    /**
     * Handles only action 119 whose extras carry action_module 3; other events go straight to
     * super. The folder is null when no BinderFolderVO is present. If the event data is not a
     * UserBinder the cast throws; if it is null the method returns before super is called, so
     * super never sees that event.
     */
    @Subscribe
    @Override
    public void onSubscribeEvent(BusEvent event) {
        if (event.getActionId() == 119) {
            Bundle bundle = event.getExtras();
            if (bundle.getInt("action_module") == 3) {
                BinderFolderVO fodlerVO = Parcels.unwrap(event.getExtras().getParcelable("BinderFolderVO"));
                Folder folder = fodlerVO != null ? fodlerVO.toBinderFolder() : null;
                UserBinder binderInfo = (UserBinder) event.getData();
                if (binderInfo == null) {
                    return;
                }

                // The copy list holds only this page's file.
                List<BinderItem> files = new ArrayList<>();
                files.add(baseObject.getFile());

                // Progress is shown before the asynchronous copy starts, and both callbacks hide
                // it again.
                showProgress();
                boolean isCopyBinderToBoardEnabled = FeatureToggles.getInstance().isEnabled(FeatureFlags.copy_binder_to_board);
                List<String> files2Delete = ChatFileUtils.filterFileIds(files, bundle.getStringArrayList("arg_file_list"));
                // Copy the file of this page into the selected binder folder.
                fileManager.copyFiles(files, binderInfo.getBoardId(), folder, files2Delete,
                    isCopyBinderToBoardEnabled, false, null, new ResultListener<List<BinderItem>>() {

                        @Override
                        public void onSuccess(List<BinderItem> binders) {
                            hideProgress();
                        }

                        @Override
                        public void onError(int code, String error) {
                            Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", code, error);
                            hideProgress();
                        }
                    });
            }
        }

        super.onSubscribeEvent(event);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (commentService != null) {
            commentService.release();
            commentService = null;
        }
    }

    /**
     * Each strip pattern from BbcodeUtils is applied with String.replaceAll, in the map's
     * iteration order, producing MessageHtml. If no pattern changes the text, message becomes "",
     * so the second argument is non-empty only when markup was found. For example, plain "hello"
     * gives MessageHtml "hello" and message "". A null or empty message skips this step and is
     * passed unchanged.
     */
    @Override
    public void sendTextMessage(String message, List<String> attachedFiles) {
        if (commentService != null) {
            String MessageHtml = message;
            if (!TextUtils.isEmpty(message)) {
                Set<Map.Entry<String, String>> mappings = BbcodeUtils.getTagStripPatterns().entrySet();
                for (Map.Entry<String, String> e : mappings) {
                    MessageHtml = MessageHtml.replaceAll(e.getKey().toString(), e.getValue().toString());
                }
                message = MessageHtml.equals(message) ? "" : message;
            }

            commentService.createBoard(MessageHtml, message, attachedFiles, null, 0, new ResultListener<MessageEntity>() {
                @Override
                public void onSuccess(MessageEntity result) {
                    Log.i(TAG, "PAGE createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "PAGE createComment(), errorCode={}, message={}", errorCode, message);
                }
            });
            // The view shows the attached files at once, without waiting for createBoard to report
            // success or failure.
            if (view != null) {
                view.showAddedFiles(attachedFiles,items);
            }
        }
    }

    /**
     * The meta string goes in as the text, with the audio path and duration; no attachments are
     * passed. Like sendTextMessage, the call does nothing until onOnlineChanged has set
     * commentService.
     */
    @Override
    public void sendMediaMessage(String audioPath, long duration, String meta) {
        if (commentService != null) {
            commentService.createBoard(meta, null, null, audioPath, duration, new ResultListener<MessageEntity>() {
                @Override
                public void onSuccess(MessageEntity result) {
                    Log.i(TAG, "PAGE sendVoiceMessage(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "PAGE sendVoiceMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
            if (view != null) {
                view.showAddedFiles(null,items);
            }
        }
    }

    /**
     * Returns quietly when the feed or its page comment is missing. Otherwise it hands the raw
     * comment to updateBoard and only logs the outcome. commentService is used without a null
     * check, so this must run after onOnlineChanged.
     */
    protected void deleteComment(Feed feed) {
        if (feed == null) {
            return;
        }

        MessageEntity rawMessage = feed.getPageComment();
        if (rawMessage == null) {
            return;
        }

        commentService.updateBoard(rawMessage, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "PAGE deleteComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Uses the same strip step as sendTextMessage: MessageHtml is the converted text, and message
     * is kept only if conversion changed it. The original comment entity, both texts and the
     * attachments are passed to inviteUsers. As in deleteComment, commentService must already be
     * set.
     */
    public void updateComment(Feed feed, String message, List<String> attachedFiles) {
        if (feed == null) {
            return;
        }

        MessageEntity rawMessage = feed.getPageComment();
        if (rawMessage == null) {
            return;
        }

        String MessageHtml = message;
        if (!TextUtils.isEmpty(message)) {
            Set<Map.Entry<String, String>> mappings = BbcodeUtils.getTagStripPatterns().entrySet();
            for (Map.Entry<String, String> e : mappings) {
                MessageHtml = MessageHtml.replaceAll(e.getKey().toString(), e.getValue().toString());
            }
            message = MessageHtml.equals(message) ? "" : message;
        }

        commentService.inviteUsers(rawMessage, MessageHtml, message, attachedFiles, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "PAGE updateComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, message);
            }
        });
    }
}
