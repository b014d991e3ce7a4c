/*
 * Backs CommentFragment: when the view attaches, it binds a BinderFeedsInteractor to the binder
 * and listens to its document changes, and every later request goes through that interactor, which
 * stays null if no binder was known then. Deleting, removing a preview and linking a bot account
 * call the interactor and report through CommentView, while bot postbacks run in a
 * BotPostBackTask. Feed change and removal notices are matched against the feed the fragment hands
 * over in setItem. A bus event with code 179 forwards text to another binder.
 */
package chat.audio;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.chat.BotPostBackTask;
import com.belrazo.util.Log;

import java.util.List;

import app.actionobject.BinderFilePresenter;
import app.chat.live.MepClientDelegate;
import app.meetings.model.BusEvent;
import org.greenrobot.eventbus.Subscribe;
import app.meet3.ApiClient;
import app.meet3.BinderFeedsInteractor;
import app.meet3.BinderActionsFactory;
import app.meet3.DocumentService;
import app.meet3.ResultListener;
import app.model.Board;
import app.model.Feed;
import app.model.MessageEntity;
import app.model.UserBinder;

public class CommentPresenter extends BinderFilePresenter<CommentView, MessageEntity> implements DocumentService.DocumentListener {
    static final String TAG = "b";
    /**
     * Feed set by the fragment's onCreate and cleared in destroy; the document callbacks match
     * against it by id.
     */
    private Feed item;
    /**
     * Null unless binderObject was known at attach; each method that uses it checks first and
     * otherwise does nothing.
     */
    private DocumentService commentInteractor;

    // The comment's feeds come from its binder, known once the view is attached.
    @Override
    protected void onViewAttached(CommentView view) {
        if (binderObject != null) {
            commentInteractor = new BinderFeedsInteractor();
            commentInteractor.addDocumentListener(binderObject, this);
        }
    }

    public void deleteComment() {
        // Only the logs record the outcome; the view hears nothing from this call.
        if (baseObject == null) {
            return;
        }
        if (commentInteractor != null) {
            commentInteractor.saveDocument(baseObject, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void data) {
                    Log.i(TAG, "deleteComment: success");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "deleteComment: errorCode = {}, message = {}",
                            errorCode, message);
                }
            });
        }
    }

    protected void setItem(Feed feed) {
        this.item = feed;
    }

    public void deleteUrlPreview() {
        if (baseObject == null) {
            return;
        }
        if (commentInteractor != null) {
            commentInteractor.saveTemplate(baseObject, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void data) {
                    // The view can be gone by the time the result arrives, hence the null checks
                    // in both callbacks.
                    if (view != null) {
                        view.onUrlPreviewDeleted();
                    }
                    Log.i(TAG, "deleteURLPreview: success");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (view != null) {
                        view.showDeleteUrlPreviewError();
                    }
                    Log.e(TAG, "deleteURLPreview: errorCode = {}, message = {}",
                            errorCode, message);
                }
            });
        }
    }

    public void subscribeFeeds() {
        if (commentInteractor != null) {
            commentInteractor.listDocuments(null);
        } else {
            Log.w(TAG, "subscribeFeeds: no base object!");
        }
    }

    /** Drops the path of the voice recording that was cancelled. */
    public void clearSelectedComment() {
        recordPath = null;
    }

    @Override
    public void onStatus(int status) {
    }

    @Override
    public void onOnlineChanged(boolean connected) {
        super.onOnlineChanged(connected);
    }

    @Override
    public void onComplete() {
        Log.d(TAG, "onBinderTooManyFeeds()");
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onDocumentsAdded(List<Feed> feeds) {

    }

    @Override
    public void onDocumentsChanged(List<Feed> feeds) {
        // Each feed whose id equals the shown item's triggers onRefreshComplete, so a list holding
        // that id twice triggers it twice; nothing happens before setItem or after destroy.
        if (feeds != null && item != null) {
            for (Feed f : feeds) {
                if (TextUtils.equals(f.getId(), item.getId())) {
                    if (view != null) {
                        view.onRefreshComplete();
                    }
                }
            }
        }
    }

    @Override
    public void onDocumentsRemoved(List<Feed> feeds) {
        if (feeds != null && item != null) {
            for (Feed f : feeds) {
                if (TextUtils.equals(f.getId(), item.getId())) {
                    if (view != null) {
                        // When the shown comment is removed, the view shows progress and rebuilds
                        // its menu.
                        view.showProgress3();
                        view.invalidateMenu();
                    }
                }
            }
        }
    }

    public void sendPostback(Feed feed, String text, String postback,
                             String value, String serverUrl) {
        showProgress();
        // Arguments go to the task by position, and the task also receives the current view.
        BotPostBackTask task = new BotPostBackTask(feed, text, postback, value, serverUrl, view);
        task.execute();
    }

    public void linkBotAccount(Feed feed) {
        showProgress();
        // On success the exported string becomes the view's title; progress is hidden on both
        // success and error.
        if (commentInteractor != null) {
            commentInteractor.exportDocument(feed, new ResultListener<String>() {
                @Override
                public void onSuccess(String data) {
                    hideProgress();
                    if (view != null) {
                        view.showTitle(data);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    hideProgress();
                }
            });
        }
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // 179: forward a text message to another binder
        if (event.getCode() == 179) {
            // The payload must be a UserBinder, the binder the text is forwarded to.
            UserBinder userBinder = (UserBinder) event.getPayload();
            Bundle binder_data = event.getBundle();
            String data = null;
            String preview = "";
            String customInfo = "";
            if (binder_data != null) {
                data = binder_data.getString("data");
                preview = binder_data.getString("url_preview");
                customInfo = binder_data.getString("old_custom_info", "");
            }
            // Nothing to forward: returning here also skips super.onSubscribeEvent for this event.
            if (TextUtils.isEmpty(data)) {
                return;
            }
            Log.d(TAG, "chat copy \"{}\" to binder {}:", data, userBinder.getDisplayName());
            // A fresh client and interactor are bound to the target board for this forward only,
            // separate from commentInteractor.
            Board binder = new Board();
            binder.setBoardId(userBinder.getBoardId());
            ApiClient client = new BinderActionsFactory();
            client.setEventListener(null);
            client.fetchDetails(userBinder.getBoardId(), null);
            DocumentService service = new BinderFeedsInteractor();
            service.addDocumentListener(binder, null);
            service.setListener(MepClientDelegate.getCustomContentProvider());
            showProgress();
            // The text is posted with the preview and custom info copied from the source comment;
            // progress hides on either result.
            service.createFolder(data, null, preview, customInfo,
                    null, new ResultListener<Void>() {
                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "forwardTextMessage errorCode = {}, message = {}",
                                    errorCode, message);
                            hideProgress();
                        }

                        @Override
                        public void onSuccess(Void data) {
                            hideProgress();
                        }
                    });
            // The client is disconnected right after the request is issued, without waiting for
            // its callback.
            client.disconnect();
        }
        // Every other event, and a 179 event that carries text, reaches the base class.
        super.onSubscribeEvent(event);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Cleared after super.destroy so later document callbacks match nothing.
        item = null;
    }
}
