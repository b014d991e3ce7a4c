/*
 * Screen for one position comment and its replies, built on the flow-details base with
 * CommentPresenter doing the work. Context-menu items in group 20 (1014 to 1016) act on the
 * position comment itself, and onContextItemSelected passes them to handleContextItem3; items 1017
 * to 1019 act on a reply. Editing sets editMode (3 for the position comment, 4 for a reply) before
 * beginEditing, and submitEditedMessage later reads it to send the text to the right presenter
 * call. Deleting the position comment goes through a confirm dialog whose tag is matched in
 * onPositiveButtonClick.
 */
package ui.comment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.AlertDialogFragment;

import java.util.List;

import app.actionobject.AbsFlowDetailsFragment;
import app.chat.item.DecoratedFeed;
import feature.FeatureToggles;
import app.model.Feed;
import app.model.MessageEntity;
import app.model.PositionComment;
import app.model.Task;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util4.BinderUtil;
import app.util4.BoardMeetUtil;
import app.util4.ToastUtils;
import app.model.BinderEntity;

/**
 * 评论Fragment视图
 */
public class CommentFragment extends AbsFlowDetailsFragment<CommentPresenter, PositionComment, PageCommentViewHolder>
        implements CommentView {

    public static final String TAG = CommentFragment.class.getSimpleName();

    /**
     * 安全更新标题
     */
    private void refreshTitle() {
        // refreshTitle runs from both onViewInflated and showBinderInfo, so it returns quietly if
        // the toolbar has not been found yet.
        if (this.toolbar == null) {
            return;
        }
        // A missing item or an empty id is treated as a new comment: the title and hint change and
        // the keyboard opens so text can be typed at once; otherwise the title is the comment's
        // position index.
        if (this.binderItem == null || TextUtils.isEmpty(this.binderItem.getId())) {
            this.toolbar.setTitle(StringRes.oz);
            if (this.inputBar != null) {
                this.inputBar.setHint(StringRes.g0);
            }
            this.setKeyboardVisible(true);
        } else {
            this.toolbar.setTitle(String.valueOf(this.binderItem.getPositionCommentIndex()));
        }
    }

    /**
     * 当前用户是否有编辑Comment的权限
     */
    private boolean canEditComment(MessageEntity message) {
        // Only the author, by the actor's isMyself, may edit or delete.
        return message != null && message.getActor().isMyself();
    }

    @Override
    protected void buildContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (isChatEnabled()) {
            menu.add(20, 1014, 0, getString(StringRes.Z4));
        }
        // Editing also needs the comment to be unpinned and within the deadline from
        // getEarliestDeadlineIfEnabled; deleting needs only getEarliestDeadline, so a pinned
        // comment can still be deleted while in time.
        if (canEditComment(this.binderItem) && canPostMessages()) {
            // add menu for editing position comment
            if (!BinderUtil.isPinned(this.binderItem) &&
                    BinderUtil.isWithinTime(this.binderItem, BoardMeetUtil.getEarliestDeadlineIfEnabled(chatSettings))) {
                menu.add(20, 1015, 0, getString(StringRes.i8));
            }
            // add menu for deleting position comment
            if (BinderUtil.isWithinTime(this.binderItem, BoardMeetUtil.getEarliestDeadline(chatSettings))) {
                menu.add(20, 1016, 0, getString(StringRes.M5));
            }

        }
    }

    @Override
    protected void onOtherContextItem(MenuItem item, DecoratedFeed decoratedFeed) {
        MessageEntity pageComment = decoratedFeed.getFeed().getPageComment();

        switch (item.getItemId()) {
            case 1017:
                // copy reply text
                String sharedText3 = BinderUtil.getTitle(pageComment);
                ToastUtils.showToast(getHostActivity(), sharedText3);
                break;
            case 1018:
                // edit reply
                this.editingFeed = decoratedFeed.getFeed();
                this.quotedMessage = pageComment;
                // Mode 4 tells submitEditedMessage to send the text through submitComment against
                // editingFeed.
                this.editMode = 4;
                beginEditing();
                break;
            case 1019:
                // delete reply
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.Z)) {
                    showDeleteReplyDialog(decoratedFeed.getFeed());
                } else {
                    deleteReply(decoratedFeed.getFeed());
                }
                break;
        }
    }

    @Override
    protected void submitEditedMessage() {
        // edit mode 3: position comment, otherwise a reply
        if (this.editMode == 3) {
            if (messageInput == null) return;
            String text = messageInput.getText().toString();
            submitPositionComment(text);
        } else {
            String text = messageInput.getText().toString();
            submitComment(text);
        }
    }

    /**
     * 提交编辑后的评论回复
     */
    public void submitComment(String text) {
        presenter.updateComment4(editingFeed, text, null);
        // Cleared after the hand-off so a later edit cannot reuse the previous reply; tags are
        // passed as null, so this edit sends none.
        editingFeed = null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 20 is handled here; super still runs for every item and its result is
        // returned.
        if (item.getGroupId() == 20) {
            handleContextItem3(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.feedAdapter != null) {
            this.feedAdapter.setUseHeaderOffset(false);
        }
    }

    /**
     * 处理点击菜单事件
     */
    private void handleContextItem3(MenuItem item) {
        switch (item.getItemId()) {
            case 1014:
                // copy position comment text
                String sharedText = BinderUtil.getTitle(this.binderItem);
                ToastUtils.showToast(getHostActivity(), sharedText);
                break;
            case 1015:
                // edit position comment
                this.quotedMessage = this.binderItem;
                this.editMode = 3;
                beginEditing();
                break;
            case 1016:
                // delete position comment
                showDeleteConfirm();
                break;

        }
    }

    /**
     * 显示删除 position comment确认框
     */
    private void showDeleteConfirm() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setTitle(getResources().getString(StringRes.N5));
        builder.setMessage(getResources().getString(StringRes.L0));
        // Passing this as the listener sends the positive click to onPositiveButtonClick, which
        // matches the tag given below.
        builder.setPositiveButton(StringRes.M5, this);
        builder.setNegativeButton(StringRes.B3);
        super.showDialogFragment(builder.create(), "tag_delete_position_comment");
    }

    @Override
    public void showBinderInfo(Task binder) {
        super.showBinderInfo(binder);
        refreshTitle();
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        super.onPositiveButtonClick(dialog);
        // The tag check stops other dialogs that use this fragment as their listener from deleting
        // the comment.
        if ("tag_delete_position_comment".equals(dialog.getTag())) {
            presenter.deletePositionComment();
        }
    }

    @Override
    protected PageCommentViewHolder createDetailsView() {
        View view = LayoutInflater.from(getHostActivity()).inflate(LayoutRes.v5, null, false);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the details row spans the
        // list and sizes to its content.
        view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        PageCommentViewHolder pageCommentViewHolder = new PageCommentViewHolder(getContext(), view, this);
        pageCommentViewHolder.setArguments(getArguments());
        // When the arguments carry key "x", the holder starts with an empty PositionComment rather
        // than no item.
        if (getArguments().containsKey("x")) {
            pageCommentViewHolder.setItem(new PositionComment());
        }
        return pageCommentViewHolder;
    }

    @Override
    protected boolean allowsEmoji() {
        return false;
    }

    /** A page comment has no flow binder to collapse into, so, like onShare and onMore in the base, this does nothing. */
    @Override
    public void onCollapse() {
    }

    /** No transaction holder on the comment screen lists items to open. */
    @Override
    public void onOpenItem(BinderEntity entity) {
    }

    @Override
    protected void onViewInflated() {
        // The toolbar is assigned only here, which is why refreshTitle checks it for null.
        this.toolbar = (MaterialToolbar) findView(IdRes.wx);
        this.toolbar.setVisibility(View.VISIBLE);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    // Navigation hands off to the activity's back handling only while the fragment
                    // is still attached.
                    getHostActivity().onBackPressed();
                }
            }
        });
        refreshTitle();
    }

    @Override
    protected CommentPresenter createBinderPresenter() {
        return new CommentPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Submit position comment 内容
     */
    public void submitPositionComment(String text) {
        // Used for editMode 3; the presenter applies the text to its base object.
        this.presenter.updatePositionComment(text);
    }

    @Override
    public void updateFeeds(List<Feed> newList) {
        super.updateFeeds(newList);
    }

    @Override
    protected void deleteReply(Feed feed) {
        // Immediate deletion path for a reply, through the presenter's deleteComment4 on the
        // feed's page comment.
        presenter.deleteComment4(feed);
    }
}
