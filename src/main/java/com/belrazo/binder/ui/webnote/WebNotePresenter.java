/*
 * Drives web note operations for a binder through three interactors that bindModel creates and
 * destroy releases and nulls. bindModel must run first: observePageUpdates uses mNoteEditor
 * without a null check. The two update methods return quietly when mNoteEditor is null.
 * insertWebNote chains four steps: list the folder's items, build a name, create the note, then
 * apply the auto-save setting. It calls destroy on every completion or error path, so after an
 * insert the presenter no longer holds its interactors. Outcomes reach the attached view only when
 * it is non-null.
 */
package com.belrazo.binder.ui.webnote;

import app.core.KeyValueCache;

import app.chat.live.MepClientDelegate;
import app.chat3.ChatController;
import app.ui.base.BasePresenter;
import app.util4.ChatFileUtils;
import app.model.BinderItem;
import app.model.Board;
import app.model.BinderPage;
import app.model.Folder;
import app.model.PositionComment;
import app.model.Element;
import app.model.UserBinder;
import app.meet3.BoardInteractor;
import app.meet3.FileManager;
import app.meet3.FileUploadManager;
import app.meet3.MeetingService;
import app.meet3.PageManager;
import app.meet3.ResultListener;

import com.belrazo.util.Log;

import java.util.List;

public class WebNotePresenter extends BasePresenter<WebNoteView, UserBinder> implements WebNotePresenterContract {

    private static final String TAG = "f";

    private FileManager mPageInteractor;
    private MeetingService mInteractor;
    private BoardInteractor mNoteEditor;

    private ChatController mChatController;

    private Board mBinderModel;

    @Override
    public void insertWebNote(final Folder parentBinder, final String htmlFilePath, final String name, final int version, final int height, String revision, final int editorType, final boolean autoSave) {
        // Step one fetches the items already in the target folder, because the name for the new
        // note is built against them.
        mPageInteractor.subscribeSubFiles4(parentBinder, new ResultListener<List<BinderItem>>() {
            @Override
            public void onSuccess(List<BinderItem> binderFileList) {
                // The requested name and the existing items both go to buildName. The result, not
                // the raw name, is used to create the note.
                String newName = ChatFileUtils.buildName(name, binderFileList);
                mInteractor.createWebNote2(parentBinder, htmlFilePath, newName, version, height, revision, false, null, editorType, new ResultListener<BinderItem>() {
                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            view.showError(errorCode, message);
                        }
                        // A failed create still tears the presenter down, exactly like the success
                        // path.
                        WebNotePresenter.this.destroy();
                    }

                    @Override
                    public void onSuccess(BinderItem file) {
                        // The auto-save choice is applied to the new note's first page. Either
                        // result then ends with destroy.
                        mNoteEditor.setBoardPinned(file.getFirstPage(), autoSave, new ResultListener<Void>() {
                            @Override
                            public void onSuccess(Void arg0) {
                                WebNotePresenter.this.destroy();
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                                WebNotePresenter.this.destroy();
                            }
                        });
                    }
                });
            }

            @Override
            public void onError2(int errorCode, String message) {
                WebNotePresenter.this.destroy();
            }
        });
    }

    @Override
    public void updateWebNote3(final BinderPage pageModel, String htmlFilePath, boolean isCommit) {
        Log.d(TAG, "updateWebNote(), filePath={}", htmlFilePath);
        // Null when bindModel has not run or destroy has already cleared it; the update is then
        // skipped silently.
        if (mNoteEditor == null) {
            return;
        }
        // The file path and commit flag go straight to the interactor. Failures are only logged
        // and never reach the view.
        mNoteEditor.setSessionLocked(htmlFilePath, isCommit, new ResultListener<Void>() {

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "updateWebNote() onError, errorCode={}, message={}", errorCode, message);
            }

            @Override
            public void onSuccess(Void mBinder) {
                Log.d(TAG, "updateWebNote() onCompleted");
            }
        });

    }

    @Override
    public void updateAutoSaveSettings2(BinderPage pageModel, boolean autoSave) {
        Log.d(TAG, "updateAutoSaveSettings()");
        if (mNoteEditor == null) {
            return;
        }
        // The auto-save flag is stored through setBoardPinned, the same call insertWebNote uses
        // for new notes. Only failures are reported to the view.
        mNoteEditor.setBoardPinned(pageModel, autoSave, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void mBinder) {
                Log.d(TAG, "updateAutoSaveSettings() onCompleted");
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "updateAutoSaveSettings() onError, errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showAutoSaveError();
                }
            }
        });
    }

    @Override
    public void updateEditorType(BinderPage pageModel, int type) {
        Log.d(TAG, "updateEditorType: ");

        if (pageModel == null) {
            Log.w(TAG, "updateEditorType: invalid page!");
            return;
        }

        // Uses its own PageManager, bound to the page with no listener, rather than mNoteEditor.
        // It is neither stored nor released here.
        BoardInteractor pageManager = new PageManager();
        pageManager.bindListener(pageModel, null);
        pageManager.fetchBoardsByType(type, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }

            @Override
            public void onError2(int errorCode, String message) {
                // The view is notified only from the error callback; the success callback does
                // nothing.
                if (view != null) {
                    view.onEditorTypeUpdated();
                }
            }
        });
    }

    @Override
    public void observePageUpdates(BinderPage pageModel) {
        // Of all the callbacks, only onClosed has a body, and it only logs.
        BoardInteractor.BoardListener listener = new BoardInteractor.BoardListener() {
            @Override
            public void onSynced() {

            }

            @Override
            public void onUsersLoaded(List<Element> boardFiles) {

            }

            @Override
            public void onListLoaded(List<PositionComment> boardPages) {

            }

            @Override
            public void onBoardsLoaded(List<Element> boardFiles) {

            }

            @Override
            public void onBoardListLoaded(List<PositionComment> pages) {

            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onItemsChanged(List<Element> data) {

            }

            @Override
            public void onClosed() {
                Log.d(TAG, "onPageUpdated()");
            }

            @Override
            public void onUpdated(List<PositionComment> pages) {

            }
        };

        // Binds the listener to the page, then calls clearBoards on the same interactor.
        mNoteEditor.bindListener(pageModel, listener);
        mNoteEditor.clearBoards();
    }

    @Override
    public void destroy() {
        // The base class runs its teardown first; each interactor is then released and nulled, so
        // later calls see null and skip their work.
        super.destroy();
        if (mPageInteractor != null) {
            mPageInteractor.release();
            mPageInteractor = null;
        }
        if (mInteractor != null) {
            mInteractor.release();
            mInteractor = null;
        }
        // mNoteEditor is released and cleared, like the other two interactors.
        if (mNoteEditor != null) {
            mNoteEditor.release();
            mNoteEditor = null;
        }

    }

    @Override
    public void attachView(WebNoteView view) {
        super.attachView(view);
    }

    @Override
    public void bindModel(UserBinder binder) {
        // Created before the null check, so the page update methods have an interactor even when
        // no binder is given.
        mNoteEditor = new PageManager();

        if (binder == null) {
            return;
        }
        // A Board carrying only the binder's board id is shared by the upload and file
        // interactors.
        mBinderModel = new Board();
        mBinderModel.setBoardId(binder.getBoardId());
        mInteractor = new FileUploadManager();
        mInteractor.setBinder(mBinderModel);

        // Set Callback
        mChatController = (ChatController) KeyValueCache.getInstance().get(binder.getBoardId(), "ChatController");
        if (mChatController != null) {
            mInteractor.setCallback(mChatController.getSettings());
        }
        mInteractor.setCustomContentBinder(null, MepClientDelegate.getCustomContentProvider());

        mPageInteractor = new FileManager();
        mPageInteractor.initWithListeners(mBinderModel, null, null);
    }
}
