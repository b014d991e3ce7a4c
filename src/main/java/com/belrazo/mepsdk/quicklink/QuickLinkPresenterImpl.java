/*
 * Creates quick links as file items in a board and manages pins for the quick-link view.
 * createQuickLink uploads straight to the board bound via bindModel. Without one, it first fetches
 * the given binder's profile and uploads once the interactor reports its first online change.
 * Uploads must pass size and content-type checks before they proceed. Each outcome reaches the
 * attached view, and every view call is null-guarded, so results are dropped after detachView.
 */
package com.belrazo.mepsdk.quicklink;

import android.text.TextUtils;

import app.chatconfig.ChatEnabledCallback;
import app.chatconfig.ChatLoader;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.FileUploadManager;
import app.meet3.ResultListener;
import app.model.BinderItem;
import app.model.Board;
import app.model.Folder;
import app.model.UserBinder;
import app.res.MepClient;
import app.sync.PinCache;
import app.ui.listener.ResultCallback;
import session.ServiceLocator;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import message.OutgoingMessage;

public class QuickLinkPresenterImpl implements QuickLinkPresenter {

    private QuickLinkView view;

    /**
     * Created lazily on the first updatePin call and then reused, so the orgTitle passed on later
     * calls is not applied.
     */
    private PinCache pinService;

    /**
     * Board id set by bindModel. When non-empty, it is the upload target and onQuickLinkCreated
     * receives null instead of the board.
     */
    private String sourceId;

    /**
     * Uploads the link as an image-file item into board. The ChatLoader vets the outgoing message
     * first, and the result callback reports to the view and releases the uploader.
     */
    private void uploadQuickLink(final Board board, Folder folder, String url, String thumbnail, long
            lastModified, long fileSize, String fileName, String messageId) {
        final FileUploadManager uploader = new FileUploadManager();
        uploader.setBinder(board);
        uploader.setCallback(new ChatLoader() {
            @Override
            public void load(OutgoingMessage message, ChatEnabledCallback callback) {
                // Size is checked before content type. An oversized message gives onAccessDenied,
                // and an accepted size with a rejected type gives onEditDenied; in both cases the
                // loader is told to disable.
                if (!AndroidUtils.isContentSizeAccepted(message)) {
                    if (callback != null) {
                        callback.onEnabledChanged(false);
                    }
                    if (view != null) {
                        view.onAccessDenied();
                    }
                    return;
                }
                if (!AndroidUtils.isContentTypeAccepted(message)) {
                    if (callback != null) {
                        callback.onEnabledChanged(false);
                    }
                    if (view != null) {
                        view.onEditDenied();
                    }
                    return;
                }

                if (callback != null) {
                    callback.onEnabledChanged(true);
                }
            }
        });
        uploader.createImageFile4(null, folder, url, thumbnail, lastModified, fileSize, fileName, messageId, false,
                null,
                new ResultListener<BinderItem>() {
                    @Override
                    public void onSuccess(BinderItem binder) {
                        if (view != null) {
                            view.onQuickLinkCreated(TextUtils.isEmpty(sourceId) ? board : null);
                            view.hideProgress();
                        }
                        // Release happens on both success and error, so the uploader serves a
                        // single upload.
                        if (uploader != null) {
                            uploader.release();
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e("QuickLink", "createImageFile errorCode = {}, message = {}", errorCode, errorMessage);
                        if (view != null) {
                            view.hideProgress();
                        }
                        if (uploader != null) {
                            uploader.release();
                        }
                    }
                });
    }

    /**
     * Used when no board is bound: a Board carrying only the binder's id backs a
     * BinderActionsFactory, and the upload is started from its event listener after fetchProfile.
     */
    private void createFromBinder(UserBinder userBinder, final Folder folder, final String url, final String
            thumbnail, final long lastModified, final long fileSize, final String fileName, final String
                                          messageId) {
        Board board = new Board();
        board.setBoardId(userBinder.getBoardId());

        final Board finalBoard = board;
        ApiClient binderInteractor = new BinderActionsFactory(finalBoard);
        binderInteractor.setEventListener(new ApiClient.FullListenerAdapter() {

            // Warning, failure and error-code events each only hide the progress; no upload
            // follows them.
            @Override
            public void onWarning(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onErrorCode(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            // Guards against a second upload when onOnlineChanged fires more than once. The upload
            // starts whether the reported state is online or offline.
            private boolean uploaded;

            @Override
            public void onOnlineChanged(boolean online) {
                if (uploaded) {
                    return;
                }
                uploaded = true;
                uploadQuickLink(finalBoard, folder, url, thumbnail, lastModified, fileSize, fileName, messageId);
            }
        });

        // Starts the fetch whose events drive the listener above; nothing is uploaded until that
        // listener fires.
        binderInteractor.fetchProfile(userBinder, null);
    }

    @Override
    public void updatePin(String workspaceId, String chatId, boolean checked, String orgTitle) {
        if (pinService == null) {
            pinService = new PinCache(ServiceLocator.getService(), orgTitle);
        }

        // The view's pin state follows the outcome: a successful create reports pinned and a
        // failed one reports unpinned. A successful delete reports unpinned and a failed one
        // reports pinned again.
        if (checked) {
            pinService.createPin2(workspaceId, chatId, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void data) {
                    if (view != null) {
                        view.onPinUpdated(true);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("QuickLink", "create pin errorCode=" + errorCode + " ,message=" + errorMsg);
                    if (view != null) {
                        view.onPinUpdated(false);
                    }
                }
            });
        } else {
            pinService.deletePin2(workspaceId, chatId, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void data) {
                    if (view != null) {
                        view.onPinUpdated(false);
                    }
                }

                @Override
                public void onError2(int errorCode, String error) {
                    Log.e("QuickLink", "delete pin errorCode=" + errorCode + " ,message=" + error);
                    if (view != null) {
                        view.onPinUpdated(true);
                    }
                }
            });
        }
    }

    @Override
    public void createQuickLink(UserBinder userBinder, Folder folder, String url, String thumbnail, long
            lastModified, long fileSize, String fileName, String messageId) {
        // Progress is shown first and hidden by the upload or interactor callbacks. In the last
        // branch only a log line is written.
        if (view != null) {
            view.showProgress();
        }

        if (!TextUtils.isEmpty(sourceId)) {
            Board board = new Board();
            board.setBoardId(sourceId);

            uploadQuickLink(board, folder, url, thumbnail, lastModified, fileSize, fileName, messageId);
        } else if (userBinder != null) {
            createFromBinder(userBinder, folder, url, thumbnail, lastModified, fileSize, fileName, messageId);
        } else {
            Log.i("QuickLink", "createImageFile: no binder object!");
        }
    }

    @Override
    public void shareQuickLink(String chatUrl) {
        if (!TextUtils.isEmpty(chatUrl)) {
            // The open result is not acted on, since both callbacks are empty; an empty chatUrl
            // does nothing.
            MepClient.openChat(chatUrl, 0L, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {

                }

                @Override
                public void onError(int error, String message) {

                }
            });
        }
    }

    /**
     * Takes effect for createQuickLink calls made after it, because sourceId picks the upload
     * path.
     */
    @Override
    public void bindModel(String sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public void attachView(QuickLinkView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void destroy() {

    }
}
