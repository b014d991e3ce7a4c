package com.belrazo.binder.ui.chat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.material.button.MaterialButton;
import com.talmelor.service.docusign.NewEnvelopeActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.List;

import audio.AudioPlayer;
import app.chat.item.DecoratedFeed;
import compose.InputHelper;
import compose.MentionHelper;
import feature.FeatureToggles;
import app.kit.ApplicationDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.model.BinderEntity;
import model.BinderFile;
import app.model.BinderTransaction;
import app.model.Feed;
import model.FeedItem;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.Page;
import app.model.Resource;
import app.model.UserBinder;
import app.ui.base.PresenterFragment;
import org.parceler.Parcels;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.LayoutRes;
import app.res.StringRes;
import app.boardlist.SelectBinderFragment;
import binder.folder.select.SelectFolderFragment;
import app.util4.ActorNameUtils;
import app.util4.BinderUtil;

/**
 * Chat screen fragment; it drives its ChatPresenter and listens for clicks, focus, touch,
 * playback, mentions, input and attachment routing.
 */
public class ChatFragment extends PresenterFragment<ChatPresenter>
        implements ChatView,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ChatAdapter.OnItemActionListener,
        View.OnTouchListener,
        AudioPlayer.PlaybackListener,
        MentionHelper.MentionListener,
        InputHelper.InputListener,
        ActionStatusController.ActionListener,
        ActionRouter.RoutingActionListener {
    private static final String TAG = "ChatFragment";
    private static final String TAG_DELETE_POSITION_COMMENT = "tag_delete_position_comment";

    public static final String TAG_CONFIRM_EDIT_RECURRING_MEET_DLG = "edit_recurring_meet_confirm_dlg";
    public static final String TAG_CONFIRM_EDIT_EXTERNAL_MEET_DLG = "edit_external_meet_confirm_dlg";
    public static final String TAG_CONFIRM_MISSED_CALL_DLG = "dial_missed_call_dlg";

    private ActionStatusController attachmentHelper;

    ListView listView;
    private CheckableImageButton emojiToggle;

    /**
     * Input mode starts at 2; startEditing resets paging only when the mode is 0.
     */
    private int inputMode = 2;

    private Button sendButton;
    private MaterialButton mainButton;
    private LinearLayout actionsLayout;
    private Button retryButton;

    private LinearLayout emojiPanel;
    private EmojiconAutoMentionedTextView messageInput;
    private LinearLayout selectionBar;
    private Feed editingItem = null;
    private String draftText = null;
    private AlphaAnimation fadeAnimation;
    private ImageView closeButton;
    private ImageView avatarView;
    private RelativeLayout avatarLayout;

    /**
     * Tracks whether headerView is in the list, so the header is added once and removed only after
     * being added.
     */
    private boolean headerAdded = false;

    private View contentView;

    private View headerView;

    private Handler uiHandler;

    private boolean headerAdded2 = false;

    private boolean hasPendingEdit;

    private UserBinder binder;

    /**
     * Offsets subtracted from the current X positions of mainButton and avatarLayout when the
     * input is animated away.
     */
    private float fraction = 0.0F;
    private float cancelX = 0.0F;

    private enum PageMode {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    /**
     * Passes the feed to the dialog as a parcel-wrapped BinderFeedVO copy under "BinderFeedVO", so
     * the click callback can tell which comment to delete.
     */
    private void showDeleteCommentDialog(final Feed feed) {
        com.belrazo.binder.ui.common.AlertDialogFragment.Builder builder =
                new com.belrazo.binder.ui.common.AlertDialogFragment.Builder(requireContext());
        builder.setTitle(getResources().getString(StringRes.delete_comment_title));
        builder.setMessage(getResources().getString(StringRes.delete_comment_message));
        builder.setPositiveButton(StringRes.delete, this);
        builder.setDismissButton(StringRes.cancel);
        Bundle bundle = new Bundle();
        BinderFeedVO binderFeedVO = new BinderFeedVO();
        binderFeedVO.copyFrom(feed);
        bundle.putParcelable("BinderFeedVO", Parcels.wrap(binderFeedVO));
        builder.setExtras(bundle);
        // The tag lets the shared dialog callback on this fragment tell this dialog apart from the
        // other confirm dialogs.
        super.showDialogFragment(builder.build(), TAG_DELETE_POSITION_COMMENT);
    }

    /**
     * A null feed is ignored, so callers need not check it first.
     */
    private void openFeedPage(Feed feed, PageMode pageMode) {
        if (feed == null) {
            return;
        }
        FeedItem feedItem = feed.getFeedItem();
        openAttachmentCards(feed, feedItem, pageMode);
    }

    /**
     * The caller chooses the tag, so one dialog layout can serve several confirm flows; the
     * callback finds the item again from "objectId" and "itemId".
     */
    private void showConfirmDialog2(final Feed feed, final String confirmTag) {
        if (feed == null) {
            return;
        }

        com.belrazo.binder.ui.common.AlertDialogFragment.Builder builder =
                new com.belrazo.binder.ui.common.AlertDialogFragment.Builder(requireContext());
        String message = "";
        String title = ApplicationDelegate.getString(StringRes.delete_item_title);
        message = message + ApplicationDelegate.getString(StringRes.delete_item_message);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButtonText(ApplicationDelegate.getString(StringRes.delete), this);
        builder.setNegativeButtonText(ApplicationDelegate.getString(StringRes.cancel), this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", feed.getObjectId());
        bundle.putString("itemId", feed.getId());
        builder.setExtras(bundle);
        super.showDialogFragment(builder.build(), confirmTag);
    }

    /**
     * Any earlier edit is cleared first, so only one item is edited at a time and its draft text
     * never leaks into the new edit.
     */
    private void startEditing(DecoratedFeed item, MessageEntity resource) {
        clearSelection();
        editingItem = item.getFeed();
        if (inputMode == 0) resetPaging();
        setInputAreaVisible(true);
        // Without a resource the input area is shown but left empty, and focus stays where it was.
        if (editingItem != null && messageInput != null) {
            if (resource != null) {
                draftText = BinderUtil.getTitle(resource);
                setInputVisible(true);
                messageInput.setText(draftText);
                // Puts the cursor at the end of the text, e.g. after the 5th character for a
                // 5-character title.
                messageInput.setSelection(draftText.length());
                // Focus and the keyboard wait 200 ms, so the input has been shown before the
                // keyboard is asked for.
                messageInput.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                messageInput.requestFocus();
                                UiUtils.showKeyboard(messageInput.getContext(), messageInput);
                            }
                        },
                        200);
            }
        }
    }

    /**
     * Nothing is shown for a null membership or for the current user.
     */
    private void showMissedCallDialog(final GroupMembership gm) {
        if (gm == null) {
            return;
        }
        if (gm.isMyself()) {
            // Don't show myself
            return;
        }
        com.belrazo.binder.ui.common.AlertDialogFragment.Builder builder =
                new com.belrazo.binder.ui.common.AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getString(StringRes.missed_call_title);
        String message =
                ApplicationDelegate.getFormattedString(StringRes.missed_call_message, ActorNameUtils.getUserDisplayName(gm));
        builder.setTitle(title).setMessage(message);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", gm.getObjectId());
        bundle.putString("itemId", gm.getId());
        builder.setExtras(bundle);

        builder.setPositiveButton(StringRes.call_back, this);
        builder.setNegativeButton(StringRes.cancel, this);
        super.showDialogFragment(builder.build(), TAG_CONFIRM_MISSED_CALL_DLG);
    }

    /**
     * A transaction of type 75 skips the dialog and opens NewEnvelopeActivity, or does nothing
     * when it is completed; any other feed gets the sign prompt.
     */
    private void showSignDialog(final int feedItemId, final Feed feed) {

        // The feed is read here without a null check, so callers must pass a non-null feed.
        BinderTransaction transaction = feed.getTransaction();
        if (transaction != null && transaction.getType() == 75) {
            if (transaction.isCompleted()) {
                return;
            }

            startActivity(NewEnvelopeActivity.createIntent(requireContext(), transaction.getObjectId(), transaction));
            return;
        }

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.sign_title)
                .setMessage(StringRes.sign_message)
                .setPositiveButton(
                        StringRes.sign_continue,
                        (dialog, which) -> {
                            handleDialogAction(feedItemId, feed, dialog, which);
                        })
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }

    /**
     * A missing page is only logged; a page with no file does nothing.
     */
    private void openResource(Feed feed, Integer position) {
        Resource item = getPageAt(feed, position);
        if (item == null) {
            Log.e(TAG, "No resource");
            return;
        }

        BinderFile resourceFile = item.getResourceFile();
        if (resourceFile != null) {
            Navigator.navigateToPageViewDefault(getHostActivity(), feed.getBoardId(), resourceFile);
        }
    }

    private void confirmEditRecurringMeet(Feed feed) {
        com.belrazo.binder.ui.common.AlertDialogFragment.Builder builder =
                new com.belrazo.binder.ui.common.AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getString(StringRes.edit_recurring_meet_title);
        builder.setTitle(title);
        builder.setListener(this);
        builder.setPositiveButtonText(ApplicationDelegate.getString(StringRes.edit_recurring_meet_confirm), this);
        builder.setNegativeButtonText(ApplicationDelegate.getString(StringRes.cancel), this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", feed.getObjectId());
        bundle.putString("itemId", feed.getId());
        builder.setExtras(bundle);
        super.showDialogFragment(builder.build(), TAG_CONFIRM_EDIT_RECURRING_MEET_DLG);
    }

    /**
     * The header is inflated once and reused; removing it is safe to repeat because it only needs
     * headerView to exist.
     */
    private void setHeaderVisible(boolean visible) {
        if (visible) {
            if (headerView == null) {
                // A null parent is passed because the list attaches the header itself when it is
                // added.
                headerView = LayoutInflater.from(requireContext()).inflate(LayoutRes.chat_list_header, null);
            }

            if (!headerAdded) {
                listView.addHeaderView(headerView);
                headerAdded = true;
            }
        } else {
            if (headerView != null) {
                listView.removeHeaderView(headerView);
                headerAdded = false;
            }
        }
    }

    /**
     * Feeds with no type are skipped before a page is looked up.
     */
    private void shareResourceByEmail(Feed feed, int resourceIndex) {
        if (feed == null) {
            Log.e(TAG, "onEmailResourceShareClick(), feed is null");
            return;
        }

        if (feed.getFeedType() == null) {
            return;
        }

        Resource resource = getPageAt(feed, resourceIndex);
        showMessageOnView(feed, resource);
    }

    /**
     * Status 3000 picks the alternate title and message text.
     */
    private void showConfirmRemoveDialog(
            final UserBinder groupVO, int status, boolean isShowAnchorMenu) {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireContext());
        if (status == 3000) {
            dialog.setTitle(StringRes.remove_member_alt_title).setMessage(StringRes.remove_member_alt_message);
        } else {
            dialog.setTitle(StringRes.remove_member_title).setMessage(StringRes.remove_member_message);
        }

        dialog.setNegativeButton(StringRes.dismiss, null)
                .setPositiveButton(
                        StringRes.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The popup is shown when isShowAnchorMenu is true and the anchor
                                // menu when it is false.
                                if (isShowAnchorMenu) {
                                    ((ChatPresenter) presenter).showPopup(attachmentHelper.actionButton);
                                } else {
                                    ((ChatPresenter) presenter).showAnchorMenu(attachmentHelper.actionButton);
                                }
                            }
                        })
                .show();
    }

    private void animateHideInput() {
        // Buttons slide back by the stored offsets, e.g. mainButton at x=300 with fraction 40
        // moves to 260.
        animateButtons(mainButton.getX() - fraction, avatarLayout.getX() - cancelX);
        // Both scale animators run from 1 to 1, so the set keeps the scale at 1 for 500 ms rather
        // than shrinking the button.
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(mainButton, "scaleX", 1f, 1f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(mainButton, "scaleY", 1f, 1f);
        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.playTogether(scaleDownX, scaleDownY);
        scaleDown.setDuration(500);
        scaleDown.start();
        alignOverlayToButton();
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Does nothing until both the panel and its toggle exist.
     */
    private void updateEmojiPanel() {
        if (emojiPanel == null || emojiToggle == null) return;

        // The keyboard is hidden while focus stays in the input, so typed emoji still go to the
        // message.
        if (emojiToggle.isChecked()) {
            UiUtils.hideKeyboardForView(messageInput.getContext(), messageInput);
            messageInput.requestFocus();
            emojiPanel.setVisibility(View.VISIBLE);

            // Opening emoji closes an open actions panel and turns the send button off, so the two
            // panels never show together.
            if (actionsLayout != null && sendButton != null) {
                if (sendButton.isSelected()) {
                    setSendButtonActive(false);
                    actionsLayout.setVisibility(View.GONE);
                }
            }
        } else {
            UiUtils.showKeyboard(messageInput.getContext(), messageInput);
            emojiPanel.setVisibility(View.GONE);
        }
    }

    private void confirmEditExternalMeet(Feed feed) {
        com.belrazo.binder.ui.common.AlertDialogFragment.Builder builder =
                new com.belrazo.binder.ui.common.AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getString(StringRes.edit_external_meet_title);
        builder.setTitle(title);
        String message = ApplicationDelegate.getString(StringRes.edit_external_meet_message);
        builder.setMessage(message);
        builder.setListener(this);
        builder.setPositiveButtonText(ApplicationDelegate.getString(StringRes.edit_external_meet_confirm), this);
        builder.setNegativeButtonText(ApplicationDelegate.getString(StringRes.cancel), this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", feed.getObjectId());
        bundle.putString("itemId", feed.getId());
        builder.setExtras(bundle);
        super.showDialogFragment(builder.build(), TAG_CONFIRM_EDIT_EXTERNAL_MEET_DLG);
    }

    /**
     * A null feed does nothing; a null or empty file list still opens the picker, just without the
     * copy action type and id.
     */
    private void openCopyToBinder(Feed feed, List<BinderFile> files, List<Page> binderFiles) {
        if (feed == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", getBinderId());
        bundle.putInt("action_module", 2);

        if (files != null) {
            if (!files.isEmpty()) {
                bundle.putString("action_type", "action_copy_feed_resource");
                bundle.putInt("action_id", 124);
                if (presenter != null) {
                    ((ChatPresenter) presenter).showFiles(files);
                }
            }
        }
        // The picker shows folders only, and the current binder is offered only while the
        // presenter reports a connection.
        bundle.putBoolean("only_show_folders", true);
        bundle.putBoolean(
                "show_create_binder",
                FeatureToggles.getInstance().isEnabled(FeatureFlags.create_binder));
        bundle.putBoolean("show_current_binder", canShowBinderOptions());
        bundle.putParcelable(
                "UserBinderVO",
                super.getArguments().getParcelable("UserBinderVO"));

        // A muted presenter opens the binder picker; otherwise the folder picker opens directly.
        if (presenter != null && ((ChatPresenter) presenter).isMuted()) {
            UiUtils.startStackActivityWithName(
                    getHostActivity(),
                    Navigator.getActivityClass(8),
                    SelectBinderFragment.class.getName(),
                    bundle,
                    "select_binder_fragment");
        } else {
            bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivityWithName(
                    getHostActivity(),
                    Navigator.getActivityClass(8),
                    SelectFolderFragment.class.getName(),
                    bundle,
                    "SelectFolderFragment");
        }
    }

    /**
     * Pages add their underlying file to files, so binderFiles is passed on empty.
     */
    private void copyFeedResources(Feed feed, FeedItem feedItem) {
        List<BinderFile> files = new ArrayList<>();
        List<Page> binderFiles = new ArrayList<>();
        for (BinderEntity entity : feedItem.getEntities()) {
            if (entity instanceof BinderFile) {
                files.add((BinderFile) entity);
            } else if (entity instanceof Page) {
                Page binderFile = (Page) entity;
                files.add(binderFile.getFile());
            }
        }

        openCopyToBinder(feed, files, binderFiles);
    }

    /**
     * Needs binder to be set, because isInbox is called on it directly.
     */
    private void showPermissionDialog() {
        String title =
                ApplicationDelegate.getString(
                        binder.isInbox() ? StringRes.inbox_permission_title : StringRes.binder_permission_title);
        String msg =
                ApplicationDelegate.getString(
                        binder.isInbox() ? StringRes.inbox_permission_message : StringRes.binder_permission_message);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitleText(title)
                .setMessageText(msg)
                .setNegativeButton(StringRes.dismiss, null)
                .show();
    }

    /**
     * Returns false until a presenter is attached.
     */
    private boolean canShowBinderOptions() {
        if (presenter != null) {
            return ((ChatPresenter) presenter).isConnected();
        }

        return false;
    }

    /**
     * Sends a single file to the folder picker as a BinderFileVO holding only its item and object
     * ids.
     */
    private void moveFile(BinderFile file) {
        if (file == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", getBinderId());
        bundle.putBoolean("only_show_folders", true);
        bundle.putInt("action_module", 2);
        bundle.putString("action_type", "action_move_files");
        bundle.putParcelable(
                "UserBinderVO",
                super.getArguments().getParcelable("UserBinderVO"));
        EntityVO binderFileVO = new BinderFileVO();
        binderFileVO.setItemId(file.getId());
        binderFileVO.setObjectId(file.getObjectId());
        bundle.putParcelable("entity", Parcels.wrap(binderFileVO));
        bundle.putInt("action_id", 126);
        bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
        UiUtils.startStackActivityWithName(
                getHostActivity(),
                Navigator.getActivityClass(8),
                SelectFolderFragment.class.getName(),
                bundle,
                "SelectFolderFragment");
    }

    /**
     * Codes 101 and 102 also clear the background, 103 only sets the send icon, 104 shows the
     * record icon, and any other code leaves the button unchanged.
     */
    private void updateSendIcon(int result) {
        if (mainButton == null) {
            return;
        }

        switch (result) {
            case 101:
            case 102:
                mainButton.setBackgroundDrawable(null);
                mainButton.setIconResource(DrawableResources.ic_send);
                break;
            case 103:
                mainButton.setIconResource(DrawableResources.ic_send);
                break;
            case 104:
                mainButton.setIconResource(DrawableResources.ic_record);
                break;
            default:
                break;
        }
    }

    /**
     * Works only while an item is being edited, so calling it with no edit is harmless.
     */
    private void clearSelection() {
        if (editingItem == null) {
            return;
        }
        setInputAreaVisible(false);
        setInputVisible(false);
        editingItem = null;
        draftText = null;
        if (messageInput != null) {
            messageInput.setText("");
        }
        // The keyboard is closed through the window token of the activity content view, so it
        // works whichever view has focus.
        InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getHostActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    private void openFile(final BinderFile file) {
        if (presenter != null) {
            ((ChatPresenter) presenter).showAttachments(file, null);
        }
    }

    /**
     * Each call makes a new endless fade that runs back and forth, taking 500 ms each way, and
     * replaces any earlier animation on avatarView.
     */
    private void startBlink() {
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(500);
        fadeAnimation.setRepeatCount(Animation.INFINITE);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        avatarView.startAnimation(fadeAnimation);
    }

}
