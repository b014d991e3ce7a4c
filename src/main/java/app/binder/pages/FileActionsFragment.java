/*
 * Shows the details of one binder item with its comment feed, and offers file actions through a
 * context menu: copy address, copy to another binder or folder, open, export and delete.
 * buildContextMenu adds each action under group 20 according to permissions and the edit window.
 * onContextItemSelected passes that group to handleMenuItem, which starts a dialog, picker,
 * permission request or presenter call. Delete goes through a confirmation dialog whose extras
 * carry the item's ids back to onPositiveButtonClick. The presenter from createBinderPresenter is
 * detached in onDestroyView and destroyed and set to null in onDestroy, so the code checks it for
 * null before most uses.
 */
package app.binder.pages;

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
import com.belrazo.util.Log;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;

import app.actionobject.AbsFlowDetailsFragment;
import app.actionobject.FileSharePresenter;
import app.boardlist.SelectBinderFragment;
import app.chat.item.DecoratedFeed;
import app.sync.SessionManager;
import feature.FeatureToggles;
import binder.file.FileDetailFragment;
import binder.file.FileView;
import binder.folder.select.SelectFolderFragment;
import app.kit.ApplicationDelegate;
import app.binder.file.Lifecycle;
import app.meet.config.MeetFeatureConfig;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.Element;
import app.model.SignDocument;
import app.model.Board;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.Page;
import app.model.Resource;
import app.model.Task;
import org.parceler.Parcels;
import permission.PermissionRequester;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import share.ExportManager;
import app.util4.BinderUtil;
import app.util4.BoardMeetUtil;
import app.util4.ChatFileUtils;
import app.util4.DownloadHelper;
import app.util4.PageDrawUtils;
import app.util4.PostActivityUtil;
import app.util4.ToastUtils;

import java.util.List;

public class FileActionsFragment extends AbsFlowDetailsFragment<FileSharePresenter, Page, PageViewHolder> implements FileView, PageViewHolder.PageActionListener {
    public static final String TAG = FileDetailFragment.class.getSimpleName();

    /**
     * Decides whether the delete action is offered. It is false whenever the user cannot post
     * messages. If the presenter reports custom permissions, its canDeleteFiles answer is used.
     * Otherwise the item's file creator must be a host, and a missing file or creator gives false.
     */
    private boolean isInBinder() {
        if (!canPostMessages())
            return false;

        if (presenter != null && presenter.hasCustomPermissions()) {
            return presenter.canDeleteFiles();
        } else {
            BinderFile flow = binderItem.getFile();
            if (flow == null) return false;
            GroupMembership creator = flow.getCreator();
            return creator != null && creator.isHost();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The fragment itself is the listener for both buttons, and the tag "delete_file_dlg" must
     * match the check in onPositiveButtonClick. The item id and object id are wrapped with
     * Parceler under "entity" so they survive in the dialog's arguments. Without a file no extras
     * are set, and a positive click then deletes nothing.
     */
    private void showDeleteFileDialog() {
        final AlertDialogFragment.Builder dialogBuilder = new AlertDialogFragment.Builder(getActivity());
        String title = ApplicationDelegate.getStringResource(StringRes.delete_file_title);
        String message = ApplicationDelegate.getStringResource(StringRes.delete_file_message);

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(StringRes.delete, this);
        dialogBuilder.setNegativeButton(StringRes.cancel, this);

        BinderEntity flow = binderItem.getFile();
        if (flow != null) {
            Bundle bundle = new Bundle();
            EntityVO entity = new BinderFileVO();
            entity.setItemId(flow.getId());
            entity.setObjectId(flow.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(entity));
            dialogBuilder.setExtras(bundle);
        }
        super.showDialogFragment(dialogBuilder.create(), "delete_file_dlg");
    }

    /**
     * Nothing happens without an attached activity. After the permission request, the callback
     * opens binderItem through DownloadHelper, which needs the presenter cast to Lifecycle. Its
     * two link callbacks forward either a single resource or a list of pages back to the
     * presenter.
     */
    private void showTargetPicker() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestPermission(activity,
            20160,
            new PermissionRequester.PermissionCallback() {
                @Override
                public void onPermissionResult(int action) {
                    // The callback can arrive after binderItem has been cleared, so it stops
                    // instead of passing null on.
                    if (binderItem == null) {
                        return;
                    }
                    DownloadHelper.openItem(getActivity(), (Lifecycle) presenter, binderItem, new DownloadHelper.DownloadCallback() {
                        @Override
                        public void onBinderLink(String url, Resource res) {
                            // The presenter is set to null in onDestroy, and these download
                            // callbacks can run later than that, so each one checks it first.
                            if (presenter != null) {
                                presenter.shareElement(url, res);
                            }
                        }

                        @Override
                        public void onPagesLink(String url, List<Page> pages, boolean docOpen) {
                            if (presenter != null) {
                                presenter.requestPublicViewUrl2(url, pages, docOpen);
                            }
                        }
                    });
                }
            }
        );
    }

    private void openItem() {
        if (presenter != null) {
            presenter.bindItem(binderItem);
        }
    }

    /**
     * The ids here match those added in buildContextMenu. Any other id falls through without
     * action.
     */
    private void handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case 1002: {
                showDeleteFileDialog();
                break;
            }
            case 1006: {
                showTargetPicker();
                break;
            }
            case 1004: {
                showCopyToBinder();
                break;
            }
            case 1005: {
                openItem();
                break;
            }
            case 1007: {
                PageDrawUtils.copyAddress(binderItem);
                break;
            }
        }
    }

    /**
     * Builds the arguments for the copy flow and launches it through activity class 8. A presenter
     * that allows choosing a binder opens SelectBinderFragment. Otherwise, including when the
     * presenter is null, SelectFolderFragment opens with the jump flag set. getArguments() and
     * binder.getUserBoard() must be non-null here.
     */
    private void showCopyToBinder() {
        final Bundle args = new Bundle();
        args.putString("sourceBoardId", binder.getUserBoard().getBoardId());
        args.putString("action_type", "action_copy_feed_resource");
        args.putInt("action_id", 119);
        args.putInt("action_module", 3);
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", FeatureToggles.getInstance().isEnabled(FeatureFlags.create_binder_enabled));
        // Only show the "Current Binder" button if the user can post messages in the binder
        args.putBoolean("show_current_binder", canPostMessages());

        // The UserBinderVO argument this fragment received is passed on unchanged to the picker.
        Parcelable pv = getArguments().getParcelable("UserBinderVO");
        args.putParcelable("UserBinderVO", pv);

        if (presenter != null && presenter.canSelectBinder()) {
            UiUtils.startStackActivityWithName(getActivity(),
                    Navigator.getActivityClass(8),
                    SelectBinderFragment.class.getName(),
                    args,
                    "select_binder_fragment");
        } else {
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivityWithName(getActivity(),
                    Navigator.getActivityClass(8),
                    SelectFolderFragment.class.getName(),
                    args,
                    "SelectFolderFragment");
        }
    }

    /**
     * The header is inflated without a parent. The fragment is passed in as the listener, and the
     * thumbnail follows shouldShowBaseInfo.
     */
    @Override
    protected PageViewHolder createDetailsView() {
        View headerView = LayoutInflater.from(getActivity()).inflate(LayoutRes.page_details_header, null, false);
        PageViewHolder holder = new PageViewHolder(getContext(), headerView, this, this);
        holder.setThumbnailVisible(shouldShowBaseInfo());
        holder.setItemListener(this);
        return holder;
    }

    /**
     * Feeds of type 102 go to the base class. Any other feed is treated as a page comment and
     * deleted through the PageCommentPresenter cast, which holds because createBinderPresenter
     * returns that type.
     */
    @Override
    protected void deleteReply(Feed feed) {
        if (feed.getType() == 102) {
            super.deleteReply(feed);
        } else {
            ((PageCommentPresenter) presenter).deleteComment(feed);
        }
    }

    /**
     * Requires editingFeed to be set, as case 1018 in onOtherContextItem does. Editing state is
     * cleared after the update is sent.
     */
    public void sendText(String text) {
        ((PageCommentPresenter) presenter).updateComment(editingFeed, text, null);
        editingFeed = null;
    }

    @Override
    public void onOperationError(int ack, String error) {

    }

    /**
     * Only the delete dialog is handled here; every other tag goes to the base class. The
     * BinderFile is rebuilt with just the two ids from the extras. The method returns without
     * calling super even when the bundle, the entity or the presenter is missing.
     */
    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialogInfo) {
        if ("delete_file_dlg".equals(dialogInfo.getTag())) {
            Bundle bundle = dialogInfo.getArguments();
            if (bundle != null) {

                Parcelable v = bundle.getParcelable("entity");
                Object entity = Parcels.unwrap(v);
                if (entity instanceof BinderFileVO) {
                    BinderFile flow = new BinderFile();
                    BinderFileVO binderFile = (BinderFileVO) entity;
                    flow.setEntityId(binderFile.getItemId());
                    flow.setObjectId(binderFile.getObjectId());

                    if (presenter != null) {
                        presenter.deleteFile2(flow);
                    }
                }
            }
            return;
        }

        super.onPositiveButtonClick(dialogInfo);
    }

    @Override
    protected void onViewInflated() {
        // The toolbar is forced visible here; onResume and clearList may hide it again.
        toolbar = (MaterialToolbar) findViewById(IdRes.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    @Override
    public void showFileViewer(final BinderItem file, final String action, final String error, final String msg) {
        // When shouldConfirmShare returns true, no dialog is shown from here. The shared
        // ExportManager is released and then given the presenter, activity and target before
        // showShareDialog. SignDocument targets use mode 2 with no linked-items flag; other files
        // use mode 3 with the result of hasLinkedItems.
        if (presenter == null || presenter.shouldConfirmShare(action, error, msg)) {
            return;
        }

        ExportManager.getInstance().release();
        //prepare for the export dialog
        ExportManager.getInstance().setBinder(presenter);
        ExportManager.getInstance().setActivity(getActivity());
        ExportManager.getInstance().setTarget(file);
        if (file instanceof SignDocument) {
            ExportManager.getInstance().showShareDialog(true, false, action, 2);
        } else {
            ExportManager.getInstance().showShareDialog(true, ChatFileUtils.hasLinkedItems(presenter, file), action, 3);
        }
    }

    @Override
    public void clearList() {
        // When shouldShowBaseInfo is true, the toolbar is left as it is. Otherwise it is visible
        // only if the user can post and the show_toolbar flag is enabled. onResume applies the
        // same rule.
        super.clearList();
        if (toolbar != null && !shouldShowBaseInfo()) {
            toolbar.setVisibility(canPostMessages() && FeatureToggles.getInstance().isEnabled(FeatureFlags.show_toolbar) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showPageViewer(final Page page, final String action, final String error, final String msg) {
        // Follows the same ExportManager sequence as showFileViewer with mode 1. The linked-items
        // flag is true when subscribeElements returns at least one element, so that list must not
        // be null.
        if (presenter == null || presenter.shouldConfirmShare(action, error, msg)) {
            return;
        }

        ExportManager.getInstance().release();
        //prepare for the export dialog
        ExportManager.getInstance().setBinder(presenter);
        ExportManager.getInstance().setActivity(getActivity());
        ExportManager.getInstance().setTarget(page);
        List<Element> elements = ((Lifecycle) presenter).subscribeElements(page);
        ExportManager.getInstance().showShareDialog(true, elements.size() > 0, action, 1);
    }

    @Override
    public void showActionError(int ack, String error) {
        // A toast appears only when the presenter exists and notifyError returned false for this
        // ack.
        if (presenter == null || presenter.notifyError(ack, error)) {
            return;
        }

        UiUtils.showLongToastRes(ApplicationDelegate.getContext(), StringRes.action_error);
    }

    /** The item opens in the page viewer of this binder. */
    @Override
    public void onOpenItem(BinderEntity item) {
        if (binder != null) {
            Navigator.navigateToPageViewDefault(getContext(), binder, item);
        }
    }

    /**
     * Only flow items collapse from their view holder; a page item has nothing to fold, so the
     * request is just logged.
     */
    @Override
    public void onCollapse() {
        Log.i(TAG, "onCollapse: nothing to collapse for a page");
    }

    @Override
    public void onDestroy() {
        // Destroying and nulling the presenter here makes any late callback skip its presenter
        // calls.
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Only detaches, so the presenter survives a view rebuild while the fragment lives on.
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    protected FileSharePresenter createBinderPresenter() {
        // deleteReply, sendText and showTargetPicker cast the presenter, so this must stay a
        // PageCommentPresenter that is also a Lifecycle.
        return new PageCommentPresenter();
    }

    @Override
    protected void buildContextMenu(
            ContextMenu menu,
            View anchor,
            ContextMenu.ContextMenuInfo menuInfo) {
        boolean isSupportedFile = PageDrawUtils.isSupportedType(binderItem);
        String address = PageDrawUtils.getGeoAddress(binderItem);
        // Copy address appears only for items with a non-empty geo address, and export then stays
        // hidden.
        if (!TextUtils.isEmpty(address)) {
            menu.add(20, 1007, 0, getString(StringRes.copy_address));
        }

        // With no message manager, both the recording and history permissions default to true.
        boolean canCapture = true;
        if (SessionManager.getInstance().getMessageManager() != null) {
            canCapture = SessionManager.getInstance().getMessageManager().canRecord();
        }
        if (canCapture) {
            menu.add(20, 1004, 0, getString(StringRes.copy_to));
        }

        boolean canSeeHistory = true;
        if (SessionManager.getInstance().getMessageManager() != null) {
            canSeeHistory = SessionManager.getInstance().getMessageManager().canSeeHistory();
        }
        // Open needs a non-null presenter with open enabled and history visibility. Export also
        // needs a supported file type and the sharing feature.
        if (presenter != null && presenter.isOpenEnabled() && canSeeHistory) {
            menu.add(20, 1005, 0, getString(StringRes.open));
        }
        if (isSupportedFile && MeetFeatureConfig.isOooSharingEnabled() && TextUtils.isEmpty(address) && canSeeHistory) {
            menu.add(20, 1006, 0, getString(StringRes.export));
        }
        // The earliest end time from chatSettings sets how long after creation the item may still
        // be deleted.
        long minTime = BoardMeetUtil.getEarliestEndTime(chatSettings);
        boolean showDelete = isInBinder() && isWithinEditWindow(minTime);
        if (showDelete) {
            menu.add(20, 1002, 0, getString(StringRes.delete));
        }
    }

    /**
     * Treats the creation time and the window as milliseconds, the same unit as currentTimeMillis.
     * Example: with a window of 600000, an item created 300000 ms ago passes, and one created
     * 660000 ms ago does not.
     */
    private boolean isWithinEditWindow(long minEndTime) {
        // -1 means there is no time limit
        if (minEndTime == -1) return true;
        return System.currentTimeMillis() - binderItem.getCreatedTime() <= minEndTime;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int groupId = item.getGroupId();
        // Group 20 is handled and then still reaches super through the fall-through, so the return
        // value always comes from super.
        switch (groupId) {
            case 20: {
                handleMenuItem(item);
                // fall through
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onOtherContextItem(MenuItem item, DecoratedFeed decoratedFeed) {
        // 1017 shows the comment's title as a toast. 1019 deletes the reply, asking first when
        // confirm_delete_reply is enabled. 1018 stores the feed and quoted message, sets edit mode
        // 4 and starts editing; submitEditedMessage later reads the stored feed.
        MessageEntity chatMsg = decoratedFeed.getFeed().getPageComment();
        switch (item.getItemId()) {
            case 1017: {
                String text = BinderUtil.getTitle(chatMsg);
                ToastUtils.showToast(getActivity(), text);
                break;
            }
            case 1019: {
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.confirm_delete_reply)) {
                    showDeleteReplyDialog(decoratedFeed.getFeed());
                } else {
                    deleteReply(decoratedFeed.getFeed());
                }
                break;
            }
            case 1018: {
                editingFeed = decoratedFeed.getFeed();
                quotedMessage = chatMsg;
                editMode = 4;
                beginEditing();
                break;
            }
        }
    }

    @Override
    public void openUrl(String url, String mimeType, BinderItem binderFile) {
        // The download starts first, and then the download is logged for the same item.
        DownloadHelper.downloadFile(getActivity(), Uri.parse(url), mimeType);
        PostActivityUtil.logFileDownloaded(binderFile);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null && !shouldShowBaseInfo()) {
            toolbar.setVisibility(canPostMessages() && FeatureToggles.getInstance().isEnabled(FeatureFlags.show_toolbar) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns quietly without an input field. Otherwise editingFeed must be non-null. Type 102
     * feeds use the base class, and other feeds go through sendText, which clears editingFeed.
     */
    @Override
    protected void submitEditedMessage() {
        if (messageInput == null) {
            return;
        }

        if (editingFeed.getType() == 102) {
            super.submitEditedMessage();
        } else {
            final String text = messageInput.getText().toString();
            sendText(text);
        }
    }

    @Override
    public void onPageActionClick(final View view, final Task task, final Page page) {
        // Nothing happens without a task. The Board built here carries only the object id taken
        // from binderFlow.
        if (task != null) {
            Board binder = new Board();
            binder.setObjectId(binderFlow.getBinderId());
            Navigator.navigateToPageViewDefault(getContext(), binder, page);
        }
    }

    @Override
    public void showLoadError(int ack, String error) {
        // Works like showActionError but shows the load error text.
        if (presenter == null || presenter.notifyError(ack, error)) {
            return;
        }

        UiUtils.showLongToastRes(ApplicationDelegate.getContext(), StringRes.load_error);
    }
}
