/*
 * Backs a folder picker for one board. bindModel opens a FileManager-backed BinderService and an
 * ApiClient for the board, and attachView must come after it because it uses both. openFolder
 * makes a folder current, subscribes to its subfolders and files, and caches the latest lists.
 * finishSelection packs the current folder and those cached file names into the Bundle it posts on
 * the EventBus. The presenter stays on the bus until destroy, or, with lazy unloading, until a 204
 * action event names its board. unloadBoard then releases both services and clears all cached
 * state.
 */
package binder.folder.select;

import android.os.Bundle;
import android.text.TextUtils;

import app.util6.CollectionUtils;
import app.ui.base.BasePresenter;

import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import app.meetings.model.BusEvent;

import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.BinderFile;
import app.model.Board;
import app.model.Folder;
import app.model.Page;
import app.model.UserBinder;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderService;
import app.meet3.FileManager;
import app.meet3.ResultListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SelectFolderPresenterImpl extends BasePresenter<SelectFolderView, Board>
        implements SelectFolderPresenter, BinderService.BinderListener {

    private static final String TAG = "SelectFolderPresenter";

    /**
     * When true, destroy keeps the board loaded and this presenter on the bus, leaving unloadBoard
     * to the matching 204 event.
     */
    private final boolean lazyUnload;
    private final boolean showAttachments;
    /**
     * Null before bindModel and after unloadBoard; createFolder does nothing while it is null.
     */
    private BinderService folderService;
    private Folder currentFolder;
    /**
     * Latest subfolder and file lists from the openFolder subscriptions, reset to null on each
     * openFolder and on unload, so null means no answer has arrived yet.
     */
    private AtomicReference<List<Folder>> subFolders = new AtomicReference<>();
    private AtomicReference<List<BinderItem>> subFiles = new AtomicReference<>();
    /**
     * Board whose 204 event unloads this presenter; attachView also fetches details for this id.
     */
    private String boardId;
    private ApiClient statusService;

    public SelectFolderPresenterImpl(boolean lazyUnloadBoard, boolean showAttachments) {
        Log.d(TAG, "SelectFolderPresenterImpl: lazyUnloadBoard={}, showAttachments={}",
                lazyUnloadBoard, showAttachments);
        this.lazyUnload = lazyUnloadBoard;
        this.showAttachments = showAttachments;
    }

    private void unloadBoard() {
        Log.i(TAG, "unloadBoard: ");
        // Each service is nulled after release, so a second unloadBoard skips it.
        if (folderService != null) {
            folderService.release();
            folderService = null;
        }
        if (statusService != null) {
            statusService.disconnect();
            statusService = null;
        }
        currentFolder = null;
        boardId = null;
        subFolders.set(null);
        subFiles.set(null);
    }

    // True when the folder's parent is the current folder.
    private boolean isCurrentFolder(Folder folder) {
        if (folder == null) {
            return false;
        }
        BinderEntity parent = folder.getParent();
        // parent == currentFolder also matches when both are null, which the equals call alone
        // could not.
        return parent == currentFolder || (parent != null && parent.equals(currentFolder));
    }

    @Override
    public void finishSelection(UserBinder userBinder, Bundle bundle) {
        // The bundle must be non-null because results are written into it; getInt yields 0 when
        // action_id is absent.
        BusEvent event = new BusEvent(userBinder, bundle.getInt("action_id"));

        if (currentFolder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(currentFolder);
            // The current folder is sent as a Parcels-wrapped BinderFolderVO copy, not as the
            // model object.
            bundle.putParcelable("BinderFolderVO", org.parceler.Parcels.wrap(folderVO));
        }

        List<BinderItem> files = subFiles.get();
        // File names are added only when at least one file is cached; an empty or cleared list
        // adds no arg_file_list key.
        if (!CollectionUtils.isEmpty(files)) {
            ArrayList<String> names = new ArrayList<>(files.size());
            for (BinderItem item : files) {
                names.add(item.getName());
            }
            bundle.putStringArrayList("arg_file_list", names);
        }

        event.setBundle(bundle);
        EventBus.getDefault().post(event);
    }

    @Override
    public void createFolder(String folderName) {
        if (folderService != null) {
            if (view != null) {
                view.showProgress();
            }

            // On success the new folder is handed to the view as the selection rather than opened.
            folderService.createFolder(folderName, currentFolder, new ResultListener<Folder>() {
                @Override
                public void onSuccess(Folder result) {
                    if (view != null) {
                        view.hideProgress();
                        view.onFolderSelected(result);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Subscribe
    public void onSubscribeActionEvent(BusEvent event) {
        // Action 204 with this board's id unloads it and unregisters this presenter from the bus;
        // 204 events for other boards are ignored.
        if (event.getActionId() == 204) {
            if (TextUtils.equals(boardId, (String) event.getData())) {
                unloadBoard();
                EventBus.getDefault().unregister(this);
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        Log.i(TAG, "cleanup: mLazyUnloadBoard={}", lazyUnload);
        // With lazy unloading the board and the bus registration outlive the view, so the 204
        // event can still reach this presenter.
        if (!lazyUnload) {
            unloadBoard();

            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void openFolder(final Folder folder) {
        // The old folder is kept so the view can be told about the move from the old folder to the
        // new one.
        Folder curFolder = currentFolder;
        currentFolder = folder;
        if (view != null) {
            view.setCurrentFolder(currentFolder);
            view.onFolderChanged(curFolder, currentFolder);
        }

        // Cached lists are cleared first so the previous folder's contents are not shown alongside
        // the new one.
        subFolders.set(null);
        subFiles.set(null);
        folderService.subscribeSubFolders(currentFolder, new ResultListener<List<Folder>>() {
            @Override
            public void onSuccess(List<Folder> folders) {
                subFolders.set(folders);
                // A listener whose folder is no longer current stores its list but does not redraw
                // the view.
                if (view != null && currentFolder == folder) {
                    view.showFolderContents(subFolders.get(), subFiles.get());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFolders(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        folderService.subscribeSubFiles4(currentFolder, new ResultListener<List<BinderItem>>() {
            @Override
            public void onSuccess(List<BinderItem> files1) {
                subFiles.set(files1);
                if (view != null && currentFolder == folder) {
                    view.showFolderContents(subFolders.get(), subFiles.get());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });

        // Shows what the lists hold at this moment: null for any subscription that has not
        // answered yet.
        if (view != null) {
            view.hideProgress();
            view.showFolderContents(subFolders.get(), subFiles.get());
        }
    }

    @Override
    public void onPagesAdded(List<Page> added) {

    }

    @Override
    public void onBinderChanged() {

    }

    @Override
    public void onFoldersAdded(List<Folder> added) {

    }

    @Override
    public void onFoldersRemoved(List<Folder> removed) {

    }

    @Override
    public void onPagesRemoved(List<Page> removed) {

    }

    @Override
    public void onPagesUpdated(List<Page> updated) {

    }

    @Override
    public void onFolderUpdated(Folder folderEntity) {
    }

    @Override
    public void onFoldersUpdated(List<Folder> folders) {
        if (folders == null || folders.isEmpty()) {
            return;
        }

        // Filters the caller's list in place down to children of the open folder. The list must
        // therefore support Iterator.remove, and the caller sees it shrink.
        Iterator<Folder> iterator = folders.iterator();
        while (iterator.hasNext()) {
            if (!isCurrentFolder(iterator.next())) {
                iterator.remove();
            }
        }
        if (view != null) {
            view.showSubFolders(folders);
        }
    }

    @Override
    public void onFilesUpdated(List<BinderItem> updated) {

    }

    @Override
    public void onFilesAdded(List<BinderItem> added) {

    }

    @Override
    public void onFilesRemoved(List<BinderFile> removed) {

    }

    @Override
    public void bindModel(Board board) {
        // This presenter is passed as the BinderListener, so folder updates arrive in
        // onFoldersUpdated.
        folderService = new FileManager();
        folderService.init(board, showAttachments, this, null);
        // Pairs with the unregister in destroy or in the 204 handler.
        EventBus.getDefault().register(this);

        statusService = new BinderActionsFactory();
        boardId = board.getId();
    }

    @Override
    public void attachView(SelectFolderView v) {
        super.attachView(v);

        // The progress indicator stays up until openFolder hides it.
        v.showProgress();

        // On disconnect, or on coming back online, the current folder is reopened to resubscribe
        // and refresh its lists.
        statusService.setEventListener(new ApiClient.FullListenerAdapter() {
            @Override
            public void onDisconnected() {
                openFolder(currentFolder);
            }

            @Override
            public void onOnlineChanged(boolean isOnline) {
                if (isOnline) {
                    openFolder(currentFolder);
                }
            }
        });
        // Uses boardId and statusService set in bindModel, so bindModel must run before
        // attachView.
        statusService.fetchDetails(boardId, null);
    }
}
