/*
 * Shows one file's detail screen and routes its actions to a FilePresenter. createBinderPresenter
 * supplies the presenter, and createDetailsView builds a FileItemView whose thumbnail taps come
 * back through onFileAction. A long press builds a context menu in group 20, and handleContextItem
 * sends each item to the delete, copy, share-link, public-link or copy-address flow. The presenter
 * answers through the FileView methods, which open the shared ExportManager dialog, start a
 * download or show an error toast. The presenter is detached in onDestroyView and destroyed and
 * nulled in onDestroy, which is why later uses check it for null.
 */
package binder.file;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;

import app.actionobject.AbsFlowDetailsFragment;
import app.actionobject.FileSharePresenter;
import app.binder.file.Lifecycle;
import app.kit.ApplicationDelegate;
import app.meet.config.MeetFeatureConfig;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util4.BoardMeetUtil;
import app.util4.ChatFileUtils;
import app.util4.DownloadHelper;
import app.util4.PageDrawUtils;
import app.util4.PostActivityUtil;
import app.boardlist.SelectBinderFragment;
import binder.folder.select.SelectFolderFragment;
import feature.FeatureToggles;
import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.Board;
import app.model.SignDocument;
import app.model.Page;
import app.model.Resource;
import app.model.Task;
import permission.PermissionRequester;
import share.ExportManager;
import app.sync.MeetFeatures;
import app.sync.SessionManager;

import java.util.List;

public class FileDetailFragment extends AbsFlowDetailsFragment<FileSharePresenter, BinderItem, FileItemView> implements FileView, FileItemView.OnFileActionListener {

    public static final String TAG = FileDetailFragment.class.getSimpleName();

    @Override
    protected FileSharePresenter createBinderPresenter() {
        return new FilePresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onViewInflated() {
        // The toolbar starts visible here; onResume and clearList may hide it again depending on
        // posting rights and a feature flag.
        toolbar = (MaterialToolbar) this.findViewById(IdRes.wx);

        toolbar.setVisibility(View.VISIBLE);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation taps go to the host's back handling and are ignored while
                // getBaseActivity returns null.
                if (getBaseActivity() != null) {
                    getBaseActivity().onBackPressed();
                }
            }
        });
    }

    @Override
    protected FileItemView createDetailsView() {
        View itemView = LayoutInflater.from(this.getBaseActivity()).inflate(LayoutRes.O4, null, false);
        // The fragment is both the item-action parent and the click listener, and
        // setActionListener routes thumbnail taps to onFileAction; shouldShowBaseInfo decides
        // whether the title, type and uploader block is bound.
        FileItemView itemViewHolder = new FileItemView(this.getContext(), itemView, this, this);
        itemViewHolder.setShowInfo(this.shouldShowBaseInfo());
        itemViewHolder.setActionListener(this);
        return itemViewHolder;
    }

    @Override
    protected void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the first page is checked for a geo address; a non-empty address adds the
        // copy-address item 1007 and also keeps the public-link item 1006 out of the menu.
        List<Page> pages = this.binderItem.getPages();
        Object page = pages != null && !pages.isEmpty() ? pages.get(0) : null;
        String address = PageDrawUtils.getGeoAddress((Page) page);
        if (!TextUtils.isEmpty(address)) {
            menu.add(20, 1007, 0, this.getString(StringRes.rw));
        }

        // With no message manager the copy item is offered; otherwise canRecord decides.
        MeetFeatures messageManager = SessionManager.getInstance().getMessageManager();
        boolean canCopy = messageManager != null ? SessionManager.getInstance().getMessageManager().canRecord() : true;
        if (canCopy) {
            menu.add(20, 1004, 0, this.getString(StringRes.d5));
        }

        // Item 1005 starts openFileAction, which asks the presenter to bind the file and reply
        // later through showFileViewer.
        if (this.presenter != null && this.presenter.isShareable()) {
            menu.add(20, 1005, 0, this.getString(StringRes.cn));
        }

        messageManager = SessionManager.getInstance().getMessageManager();
        // As with canCopy, sharing defaults to allowed when there is no message manager; item 1006
        // also needs the sharing config on and an empty geo address.
        boolean canShare = messageManager != null ? SessionManager.getInstance().getMessageManager().canSeeHistory() : true;
        if (MeetFeatureConfig.isOooSharingEnabled() && TextUtils.isEmpty(address) && canShare) {
            menu.add(20, 1006, 0, this.getString(StringRes.p7));
        }

        // The delete item needs posting rights and ChatFileUtils allowing a copy under the
        // earliest end time from the chat settings; it uses the same label as the delete dialog's
        // confirm button.
        long endTime = BoardMeetUtil.getEarliestEndTime(this.chatSettings);
        if (this.canPostMessages() && this.canCopyFile(endTime)) {
            menu.add(20, 1002, 0, this.getString(StringRes.M5));
        }
    }

    private boolean canCopyFile(long restriction) {
        return ChatFileUtils.isCopyAllowed(this.binderItem, restriction);
    }

    private void showSharePicker() {
        FragmentActivity activity = this.getBaseActivity();
        if (activity == null) {
            return;
        }

        // The file is opened only from the permission callback, so nothing happens until the
        // request is answered; binderItem is checked for null again there because the callback
        // runs later.
        permissionHelper.requestPermission(activity, 20160, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (FileDetailFragment.this.binderItem == null) {
                    return;
                }

                // DownloadHelper reports either a page-based link, sent to requestPublicViewUrl2,
                // or a binder link with its resource, sent to shareElement; both are dropped if
                // the presenter has been nulled by then.
                DownloadHelper.openFile(FileDetailFragment.this.getBaseActivity(), (Lifecycle) FileDetailFragment.this.presenter, FileDetailFragment.this.binderItem, new DownloadHelper.DownloadCallback() {
                    @Override
                    public void onPagesLink(String fileName, List<Page> pages, boolean drawEnabled) {
                        if (FileDetailFragment.this.presenter != null) {
                            FileDetailFragment.this.presenter.requestPublicViewUrl2(fileName, pages, drawEnabled);
                        }

                    }

                    @Override
                    public void onBinderLink(String url, Resource resource) {
                        if (FileDetailFragment.this.presenter != null) {
                            FileDetailFragment.this.presenter.shareElement(url, resource);
                        }

                    }
                });
            }
        });
    }

    /**
     * FilePresenter.bindItem submits the file's original resource and, on success, calls back
     * showFileViewer with the link.
     */
    private void openFileAction() {
        if (this.presenter != null) {
            this.presenter.bindItem(this.binderItem);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 20, the group buildContextMenu uses, is handled here; the superclass is still
        // called for every item and its result returned.
        if (item.getGroupId() == 20) {
            this.handleContextItem(item);
        }

        return super.onContextItemSelected(item);
    }

    private void handleContextItem(MenuItem item) {
        switch (item.getItemId()) {
            case 1002:
                this.showDeleteDialog();
                break;
            case 1004:
                this.showCopyToBinderScreen();
                break;
            case 1005:
                this.openFileAction();
                break;
            case 1006:
                this.showSharePicker();
                break;
            case 1007:
                // Copies the geo address of the first page, the same page buildContextMenu checked
                // when it offered this item.
                List<Page> pages = this.binderItem.getPages();
                Page page = pages != null && !pages.isEmpty() ? pages.get(0) : null;
                PageDrawUtils.copyAddress(page);
        }

    }

    private void showCopyToBinderScreen() {
        // Arguments for the picker screen; action_module 4 is the value FilePresenter's copy
        // branch checks before it copies the file, and show_current_binder follows posting rights.
        Bundle args = new Bundle();
        args.putString("sourceBoardId", this.binder.getUserBoard().getBoardId());
        args.putString("action_type", "action_copy_feed_resource");
        args.putInt("action_id", 119);
        args.putInt("action_module", 4);
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", FeatureToggles.getInstance().isEnabled(FeatureFlags.FLAG_CREATE_BINDER_LONGPRESS));
        args.putBoolean("show_current_binder", this.canPostMessages());

        // The fragment's own arguments must be present, because UserBinderVO is read from them
        // without a null check.
        Bundle extras = super.getArguments();
        args.putParcelable("UserBinderVO", extras.getParcelable("UserBinderVO"));

        // When the presenter allows copying to another binder the binder picker opens; otherwise
        // the folder picker opens directly, marked by arg_jump_to_select_folder_fragment.
        if (this.presenter != null && this.presenter.canCopyToBinder()) {
            UiUtils.startStackActivityWithName(this.getBaseActivity(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
        } else {
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivityWithName(this.getBaseActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
        }

    }

    private void showDeleteDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getBaseActivity());
        String title = ApplicationDelegate.getStringResource(StringRes.A6);
        String message = ApplicationDelegate.getStringResource(StringRes.Qg);
        builder.setTitle(title);
        builder.setMessage(message);
        // This fragment handles both buttons; onPositiveButtonClick tells this dialog apart from
        // others by its tag.
        builder.setPositiveButton(StringRes.M5, this);
        builder.setNegativeButton(StringRes.B3, this);
        // Only the item and object ids are stored, wrapped with Parceler, so the dialog's extras
        // can carry them back to onPositiveButtonClick; with no binderItem no entity is attached.
        EntityVO fileVO = null;
        BinderEntity entity = this.binderItem;
        if (entity != null) {
            Bundle bundle = new Bundle();
            fileVO = new BinderFileVO();
            fileVO.setItemId(entity.getId());
            fileVO.setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", org.parceler.Parcels.wrap(fileVO));
            builder.setExtras(bundle);
        }

        super.showDialogFragment(builder.build(), "delete_file_dlg");
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        // The tag must match the one passed to showDialogFragment; every other dialog's positive
        // click goes to the superclass.
        if ("delete_file_dlg".equals(dialog.getTag())) {
            Bundle extras = dialog.getArguments();
            if (extras != null) {
                Parcelable wrapFile = extras.getParcelable("entity");
                Object fileVO = org.parceler.Parcels.unwrap(wrapFile);
                // Anything other than a BinderFileVO in the extras is ignored, so nothing is
                // deleted.
                if (fileVO instanceof BinderFileVO) {
                    // A new BinderItem holding only the two ids stands for the file to delete, so the
                    // current binderItem is not needed here.
                    BinderItem file = new BinderItem();
                    file.setItemId(((EntityVO) fileVO).getItemId());
                    file.setObjectId(((EntityVO) fileVO).getObjectId());
                    if (this.presenter != null) {
                        this.presenter.deleteFile2(file);
                    }
                }
            }
        } else {
            super.onPositiveButtonClick(dialog);
        }

    }

    @Override
    public void onDestroy() {
        // Destroying and nulling the presenter turns every later presenter-guarded callback in
        // this class into a no-op.
        super.onDestroy();
        if (this.presenter != null) {
            this.presenter.destroy();
            this.presenter = null;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view is detached here; the presenter itself lives until onDestroy.
        if (this.presenter != null) {
            this.presenter.detachView();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // With base info hidden, the toolbar is shown only if the user can post messages and flag
        // f0 is on; clearList applies the same rule.
        if (this.toolbar != null && !this.shouldShowBaseInfo()) {
            int visibility = this.canPostMessages() && FeatureToggles.getInstance().isEnabled(FeatureFlags.f0) ? View.VISIBLE : View.GONE;
            this.toolbar.setVisibility(visibility);
        }
    }

    @Override
    public void showPageViewer(Page page, String url, String password, String allowDownload) {
        // Nothing opens when the presenter is gone or wants the share confirmed first.
        if (this.presenter != null && !this.presenter.shouldConfirmShare(url, password, allowDownload)) {
            // The ExportManager singleton is released first, then given this share's binder,
            // activity and target, and the dialog is opened only after all three are set.
            ExportManager.getInstance().release();
            ExportManager.getInstance().setBinder(this.presenter);
            ExportManager.getInstance().setActivity(this.getBaseActivity());
            ExportManager.getInstance().setTarget(page);
            // pageUpdated is true when subscribeElements returns at least one element for the
            // page; the page case always uses share mode 1.
            boolean pageUpdated = ((Lifecycle) this.presenter).subscribeElements(page).size() > 0;
            ExportManager.getInstance().showShareDialog(true, pageUpdated, url, 1);
        }

    }

    @Override
    public void showFileViewer(BinderItem file, String url, String password, String allowDownload) {
        if (this.presenter != null && !this.presenter.shouldConfirmShare(url, password, allowDownload)) {
            // Same ExportManager reset sequence as showPageViewer, with the file as the target.
            ExportManager.getInstance().release();
            ExportManager.getInstance().setBinder(this.presenter);
            ExportManager.getInstance().setActivity(this.getBaseActivity());
            ExportManager.getInstance().setTarget(file);
            // A SignDocument uses share mode 2 with no update confirm; other files use mode 3 and ask
            // ChatFileUtils whether a confirm is needed.
            if (file instanceof SignDocument) {
                ExportManager.getInstance().showShareDialog(true, false, url, 2);
            } else {
                boolean pageUpdated = ChatFileUtils.isConfirmRequired(this.presenter, file);
                ExportManager.getInstance().showShareDialog(true, pageUpdated, url, 3);
            }
        }

    }

    @Override
    public void clearList() {
        super.clearList();
        if (this.toolbar != null && !this.shouldShowBaseInfo()) {
            // Same toolbar rule as onResume, reapplied whenever the list is cleared; FilePresenter
            // calls clearList when pages or files of this item are updated.
            boolean visible = this.canPostMessages() && FeatureToggles.getInstance().isEnabled(FeatureFlags.f0);
            this.toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public void onFileAction(View v, Task action, BinderItem file) {
        // The tapped view is unused; a Board carrying only the flow's board id is enough to open
        // the page view for the file, and a null action opens nothing.
        if (action != null) {
            Board board = new Board();
            board.setBoardId(this.binderFlow.getBoardId());
            Navigator.navigateToPageViewDefault(this.getContext(), board, file);
        }

    }

    @Override
    public void openUrl(String url, String password, BinderItem feed) {
        // The password that came with the link goes to the download, and the feed item is logged
        // as downloaded right after the call.
        DownloadHelper.downloadFile(this.getBaseActivity(), Uri.parse(url), password);
        PostActivityUtil.logFileDownloaded(feed);
    }

    @Override
    public void showActionError(int action, String msg) {
        // The presenter's notifyError gets the first chance; the generic toast shows only when it
        // returns false, and nothing shows if the presenter is gone.
        if (this.presenter != null && !this.presenter.notifyError(action, msg)) {
            UiUtils.showLongToastRes(ApplicationDelegate.getContext(), StringRes.Wi);
        }

    }

    @Override
    public void showLoadError(int action, String msg) {
        // Same pattern as showActionError, with the load-error string.
        if (this.presenter != null && !this.presenter.notifyError(action, msg)) {
            UiUtils.showLongToastRes(ApplicationDelegate.getContext(), StringRes.zl);
        }

    }

    @Override
    public void onOperationError(int action, String msg) {
    }
}
