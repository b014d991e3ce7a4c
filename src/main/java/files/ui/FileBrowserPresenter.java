/*
 * Feeds a FolderView with the content of one binder's folders. initialize must run before
 * attachView: it creates the data source and a FolderManager that reports back to this object as
 * both listeners. attachView registers an online-change listener and requests the binder details.
 * Every FolderManager callback and every online change calls refreshContent, which reopens the
 * current folder and pushes copies of its subfolders and files to the view. destroy releases the
 * manager and the data source.
 */
package files.ui;

import android.os.Bundle;

import com.belrazo.binder.ui.common.AttachmentListener;
import com.belrazo.binder.ui.common.ItemListener;
import com.belrazo.binder.ui.common.FolderManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.binder.file.BinderFileItem;
import app.model.BinderItem;
import app.model.Board;
import app.model.Folder;
import app.ui.base.BasePresenter;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;

import app.meetings.model.BusEvent;

public class FileBrowserPresenter extends BasePresenter<FolderView, Board> implements FileBrowserView, AttachmentListener, ItemListener {

    private static final String TAG = "f";

    private ApiClient dataSource;

    private String binderId;
    private FolderManager fileManager;
    /**
     * Null stands for the root folder.
     */
    private Folder currentFolder = null;

    @Override
    public void openFolder(Folder folder) {
        this.currentFolder = folder;
        refreshContent();
    }

    @Override
    public void dispatchAction(List<BinderFileItem> items, Bundle args) {
        BusEvent event = new BusEvent(items, args.getInt("action_id"));
        event.setExtras(args);
        event.setArguments(args);
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }

    @Override
    public void initialize(final Board binder, boolean enableLegacyFolders, boolean showSignFolders) {
        Log.d(TAG, "initialize: enableLegacyFolders={}, showSignFolders={}", enableLegacyFolders, showSignFolders);
        dataSource = new BinderActionsFactory();
        binderId = binder.getId();
        fileManager = new FolderManager(binder, this, this, enableLegacyFolders, showSignFolders);
    }

    @Override
    public void destroy() {
        super.destroy();
        Log.d(TAG, "cleanup: ");
        if (fileManager != null) {
            fileManager.cleanup();
            fileManager = null;
        }

        if (dataSource != null) {
            dataSource.disconnect();
            dataSource = null;
        }

        currentFolder = null;
        binderId = null;
    }

    @Override
    public void attachView(FolderView view) {
        super.attachView(view);
        Log.d(TAG, "onViewCreate: ");

        dataSource.setEventListener(new ApiClient.FullListenerAdapter() {

            @Override
            public void onOnlineChanged(boolean online) {
                refreshContent();
            }
        });

        dataSource.fetchDetails(binderId, null);
    }

    /**
     * Reads the view into a local and does nothing while no view is attached. Progress is shown
     * around the folder load. The root fallback calls openFolder(null), which refreshes once more
     * with a null folder, so it cannot repeat. The maps' values are copied into new lists before
     * they are handed to the view.
     */
    private void refreshContent() {
        Log.d(TAG, "getFoldersAndFiles");
        FolderView view = this.view;
        if (view != null) {
            view.showProgress();

            fileManager.openFolder(currentFolder);
            this.view.hideProgress();
            // a type 30 folder without files falls back to the root
            if (currentFolder != null && currentFolder.getFolderType() == 30 && fileManager.getSubFileMap().isEmpty()) {
                openFolder(null);
            } else {
                this.view.showFolderContent(new ArrayList<>(fileManager.getSubFolderMap().values()), new ArrayList<>(fileManager.getSubFileMap().values()));
            }
        }
    }

    @Override
    public void onItemsLoaded(List<? extends BinderItem> binderItems) {
        refreshContent();
    }

    @Override
    public void onItemsUpdated(List<? extends BinderItem> notes) {
        refreshContent();
    }

    @Override
    public void onItemsChanged(List<? extends Folder> binderItems) {
        refreshContent();
    }

    @Override
    public void onItemClicked(Folder folder) {
        refreshContent();
    }

    @Override
    public void onItemsAdded(List<? extends Folder> subFolders) {
        refreshContent();
    }

    @Override
    public void onItemsRemoved(List<? extends BinderItem> removedFiles) {
        refreshContent();
    }

    @Override
    public void onItemAdded(Folder folder) {
        refreshContent();
    }

    @Override
    public void onItemsSelected(List<? extends Folder> selectedFolders) {
        refreshContent();
    }

}
