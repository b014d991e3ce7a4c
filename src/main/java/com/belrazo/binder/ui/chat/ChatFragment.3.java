package com.belrazo.binder.ui.chat;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ViewHelper;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.actionobject.AudioMessagePlayer;
import app.boardlist.ForwardBinderFragment;
import app.core.KeyValueCache;
import callback.ResultCallback;
import app.chatconfig.ChatConfig;
import app.util6.CollectionUtils;
import app.chat3.ChatController;
import extension.ChatExtension;
import feature.FeatureToggles;
import app.chat.item.DecoratedFeed;
import app.res.FeatureFlags;
import input.InputHelper;
import input.MentionHelper;
import app.link.LinkUtils;
import app.meet.config.MeetFeatureConfig;
import app.model.BinderEntity;
import model.BinderFile;
import app.model.BinderTransaction;
import app.model.Board;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.Page;
import model.ReferenceContainer;
import app.model.Resource;
import model.SignatureFile;
import app.model.Task;
import app.model.UserBinder;
import app.model.WorkflowTask;
import app.ui.base.PresenterFragment;
import app.meet.ui.OptionAdapter;
import permission.PermissionRequester;
import app.todo.ui.ReminderDialogs;
import app.sync.SessionManager;
import share.TextShareHelper;
import app.util4.BinderUtil;
import app.util4.PageDrawUtils;
import app.util4.StatusMessages;
import app.util4.ToastUtils;
import app.util4.BinderActionUtil;

public class ChatFragment extends PresenterFragment<ChatPresenter> implements ChatView, View.OnClickListener,
        View.OnFocusChangeListener, ChatListViewAdapter.OnItemActionListener, View.OnTouchListener,
        AudioMessagePlayer.PlaybackListener, MentionHelper.MentionListener, InputHelper.InputListener,
        InputHelperView.InputHelperListener, ChatActionHelper.ActionListener {

    private enum PageMode {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    private FlexibleRichTextView richTextView;
    private ImageView avatarView;
    private MaterialButton sendButton;
    private LinearLayout newMessagesLayout;
    private RelativeLayout bannerLayout;
    private TextView titleText2;
    private TextView subtitleText2, errorText;
    private ImageView closeButton;
    private View footerView, loadingView, cancelView, dimView;
    ListView listView;
    ChatFeedAdapter chatAdapter2;
    private String binderId;
    private UserBinder binder;
    private ChatFeedViewModel binderViewModel;
    private EmojiconAutoMentionedTextView messageInput;
    private AlphaAnimation fadeAnimation;
    private TextView hintText, statusText, bottomTitleText;
    private ProgressBar progressBar;

    private RelativeLayout avatarLayout;
    private LinearLayout selectionBar;
    private LinearLayout attachmentLayout;
    private Button actionButton2;

    private LinearLayout backgroundLayout;
    private boolean keyboardOpen = false;
    private AudioMessagePlayer attachmentMenu;

    private ChatConfig chatStyle;
    private OptionAdapter chatInfo;
    private ChatController chatController;

    /**
     * Last read time per group membership, filled in as members report reads.
     */
    private Map<GroupMembership, Long> readTimestamps = new HashMap<>();

    private MXBinderArchiveBanner archiveBanner;
    private View emptyView;

    private View footerView2;

    private ViewHelper viewHelper;

    private ChatExtension chatExtension;

    // store selected item context and pass to binder/file list.
    private DecoratedFeed pendingFeed = null;
    private BinderFile pendingFile = null;
    private Page pendingLink = null;

    private Feed editingItem = null;

    private boolean hasMore = false;
    private int lastPosition = 0;

    private boolean canSend = false;

    private int selectedCount = 0;

    private boolean hasPendingEdit;

    /**
     * Routes a chat item's context-menu selection by its numeric item id. A null feedItem is
     * logged and ignored. Many branches call methods on feed or its sub-objects without a null
     * check, so those menu ids must only be offered for items that carry the matching object.
     */
    private void handleMenuItem(MenuItem item, DecoratedFeed feedItem) {
        if (feedItem == null) {
            Log.w("ChatFragment", "chatMenuHandler: invalid feed!");
            return;
        }

        Feed feed = feedItem.getFeed();
        int itemId = item.getItemId();
        switch (itemId) {
            case 100: {
                String info;
                if (feedItem.getType() == 7) {
                    info = StatusMessages.getReason(feed);
                } else {
                    info = BinderUtil.getName(StatusMessages.getDetail(feed));
                }
                ToastUtils.showToast(getActivity(), info);
                break;
            }
            case 101: {
                // When the alert flag is on, deletion always goes through the alert. Otherwise,
                // items with a nonzero count get a confirmation dialog, and the rest are unpinned
                // directly.
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_WITH_ALERT)) {
                    showDeleteMessageAlert(feed);
                } else {
                    if (StatusMessages.getCount(feed) > 0) {
                        showDeleteChatMessageDialog(feed);
                    } else {
                        if (presenter != null)
                            presenter.setItemPinned(feed, false);
                    }
                }
                break;
            }
            case 102:
                startReply(feedItem, true);
                break;
            case 103: {
                MessageEntity me = feed.getBoardComment();
                if (me == null)
                    break;

                String s = !TextUtils.isEmpty(me.getRichText()) ? me.getRichText() : me.getText();
                Bundle args = new Bundle();
                args.putBoolean("show_create_binder", FeatureToggles.getInstance().isEnabled(FeatureFlags.CREATE_BINDER));
                args.putBoolean("show_current_binder", false);
                args.putString("data", s);
                if (SessionManager.getInstance().getMessageCache().getSettings().isEnabled()) {
                    args.putString("url_preview", me.getUrlPreview());
                }
                args.putInt("action_id", 114);
                args.putString("old_custom_info", me.getCustomInfo());
                UiUtils.startStackActivityWithName(getActivity(), Navigator.getActivityClass(8),
                        ForwardBinderFragment.class.getName(), args, "forward_binder_fragment");
                break;
            }
            case 104:
            case 139:
                startActivity(NewActionActivity.intentFromFeed(requireContext(), binder.getBoardId(), 79, feed));
                break;
            case 105: {
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_WITH_ALERT)) {
                    showDeleteMessageAlert(feed);
                } else {
                    if (feed != null && presenter != null)
                        presenter.setItemPinned(feed, false);
                    if (attachmentMenu != null && attachmentMenu.isCurrent(feedItem)) {
                        stopPlaybackAndHide();
                    }
                }
                break;
            }
            case 106: {
                if (feed == null)
                    break;
                WorkflowTask todoItem = feed.getTodo();
                if (todoItem == null)
                    break;
                ToastUtils.showToast(getActivity(), todoItem.getTitle());
                break;
            }
            case 107: {
                if (feed == null) break;
                WorkflowTask todo = feed.getTodo();
                if (todo != null) {
                    forwardBinder(todo);
                }
                break;
            }
            case 108: {
                // Get target todo object
                WorkflowTask workflowTask = feed.getTodo();
                // Deleted or missing to-dos are logged and ignored, so no discard alert is shown
                // for them.
                if (workflowTask == null || workflowTask.isDeleted()) {
                    Log.w("ChatFragment", "chatMenuHandler: MENU_ID_TODO_DELETE, invalid to-do object!");
                    break;
                }

                BinderActionUtil.showDiscardAlert(requireContext(), workflowTask.getTitle(),
                        (dialog, which) -> onTodoDeleteConfirmed(feed, dialog, which));
                break;
            }
            case 110: {
                if (feed == null)
                    break;

                setMessageFlag(feed);
                break;
            }
            case 111:
                startEditing(feedItem, feed.getBoardComment());
                break;
            case 112: {
                if (presenter != null)
                    presenter.onStateChanged(feed.getFlow(), true);
                break;
            }
            case 113: {
                if (feedItem.getType() == 9) {
                    UserBinder meet = feed.getMeet();
                    // Feed type 804 marks a recording, which is updated through the presenter. Any
                    // other meet feed shares a join URL built from the session key and whether the
                    // account is secure. If no URL can be built, nothing is shared.
                    if ((feedItem.getFeed()).getType() == 804) {
                        presenter.onItemUpdated(feedItem.getFeed(), meet, feed.getSessionRecordingSequence());
                    } else {
                        if (meet != null) {
                            boolean isSecure = SessionManager.getInstance().getMessageCache().getAccount().isSecure();
                            String url = LinkUtils.buildMeetUrl(meet.getMeetSessionKey(), isSecure);
                            if (!TextUtils.isEmpty(url)) {
                                TextShareHelper.shareText(url);
                            }
                        }
                    }
                } else {
                    // Items flagged with an invalid name show a message instead of opening the
                    // file.
                    if (feedItem.hasInvalidName()) {
                        showMessageOnView(feed, feed.getResource());
                    } else {
                        openFile(feed.getFile());
                    }
                }
                break;
            }
            case 114: {
                // Only the feed is kept as pending context here. The file and link fields are
                // cleared so a stale selection from an earlier action is not passed on.
                pendingFeed = feedItem;
                pendingFile = null;
                pendingLink = null;
                showMoreOptions();
                break;
            }
            case 115: {
                PageDrawUtils.copyAddress(feed.getFirstPage());
                break;
            }
            case 116: {
                if (presenter != null)
                    presenter.onStateChanged(feed.getFlow(), false);
                break;
            }
            case 117: {
                List<BinderFile> files = new ArrayList<>();
                List<Page> pages = feed.fetchPages();
                // With no pages, the resource file is preferred, otherwise all feed files are
                // copied. With pages, only the first page's file is passed along with the full
                // page list.
                if (CollectionUtils.isEmpty(pages)) {
                    Resource resource = feed.getResource();
                    if (resource != null)
                        files.add(resource.getResourceFile());
                    else
                        files.addAll(feed.getFiles());
                } else {
                    files.add(pages.get(0).getFile());
                }
                openCopyToBinder(feed, files, pages);
                break;
            }
            case 118: {
                UserBinder meet = feed.getMeet();
                // Order matters. An ended meet shows the recap. A meet that has not started and
                // has no host gets action 10. Every other meet is joined. meet is not
                // null-checked.
                if (meet.isMeetEnded()) {
                    viewMeetRecap(feed);
                    break;
                }
                if (!meet.isMeetStarted() && TextUtils.isEmpty(meet.getMeetHostId())) {
                    showMeetAction(feed, 10);
                    break;
                }
                joinMeet(feed);
                break;
            }
            case 119: {
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_WITH_ALERT)) {
                    showConfirmDialog2(feed, "delete_chat_reply_dlg");
                } else {
                    if (feed != null && presenter != null)
                        presenter.deleteChatReply(feed);
                }
                break;
            }
            case 121:
                startEditing(feedItem, StatusMessages.getDetail(feed));
                break;
            case 122:
                startEditing(feedItem, feed.getPageComment());
                break;
            case 123:
                startEditing(feedItem, feed.getPagePositionComment());
                break;
            case 124: {
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_WITH_ALERT)) {
                    showConfirmDialog2(feed, "delete_page_reply_dlg");
                } else {
                    if (feed != null && presenter != null)
                        presenter.deletePageReply(feed);
                }
                break;
            }
            case 125:
                startEditing(feedItem, feed.getTodoComment());
                break;
            case 126: {
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_WITH_ALERT)) {
                    showConfirmDialog2(feed, "delete_todo_reply_dlg");
                } else {
                    if (feed != null && presenter != null)
                        presenter.deleteTodoReply(feed);
                }
                break;
            }
            case 127:
                showConfirmDialog(feed, "delete_todo_attachment_dlg");
                break;
            case 128:
                copyFeedResources(feed, feed.getTodoReference());
                break;
            case 130:
                openFirstFile(feed.getTodoReference());
                break;
            case 132:
                setPendingItems(feed.getTodoReference());
                break;
            case 134:
                showFeedDetails(feed);
                break;
            case 135: {
                SignatureFile document = feed.getOriginalSignatureFile();
                if (document != null && !document.isDeleted()) {
                    // A signature that is already rejected shows an error naming the actor. Only a
                    // document that is not rejected can be discarded.
                    if (!document.isNotRejected()) {
                        BinderActionUtil.showErrorAlert(requireContext(), StatusMessages.getActorLabel(feed));
                    } else {
                        BinderActionUtil.showDiscardAlert(requireContext(), document.getName(),
                                (dialog, which) -> onSignatureDeleteConfirmed(feed, document, dialog, which));
                    }
                } else {
                    Log.d("ChatFragment", "chatMenuHandler: MENU_ID_SIGNATURE_FILE_DELETE, invalid e-sign object!");
                }
                break;
            }
            case 136:
                showConfirmDialog(feed, "delete_pages_dlg");
                break;
            case 138:
                dispatchItemClick(feed.getTodo());
                break;
            case 140: {
                List<Page> pages = feed.fetchPages();
                BinderFile binderFile;
                if (CollectionUtils.isEmpty(pages)) {
                    Resource resource = feed.getResource();
                    // With no pages and no resource, this falls back to the first file of the
                    // feed. It throws if that list is empty.
                    binderFile = (resource != null) ? resource.getResourceFile() : feed.getFiles().get(0);
                } else {
                    binderFile = pages.get(0).getFile();
                }
                moveFile(binderFile);
                break;
            }
            case 141: {
                if (feed == null)
                    break;
                if (newMessagesLayout != null) {
                    newMessagesLayout.setVisibility(View.GONE);
                    // canSend is set only when the new-messages layout exists. The presenter is
                    // told that the item was opened either way.
                    canSend = true;
                }
                if (presenter != null)
                    presenter.onItemOpened(feed);
                break;
            }
            case 142: {
                if (feed != null) {
                    Page firstPage = feed.getFirstPage();
                    if (firstPage != null) {
                        Log.d("ChatFragment", "MENU_ID_EDITABLE_BY: open editable by page");
                        startActivity(EditableByActivity.createIntentForPage(getContext(), firstPage));
                    } else {
                        Log.w("ChatFragment", "MENU_ID_EDITABLE_BY: invalid page!");
                    }
                }
                break;
            }
            case 143: {
                int type = feedItem.getType();
                // Unknown item types send an empty type and id, with unpin left true. Each known
                // branch derives unpin from whether the object's pin string is empty.
                String objectType = "";
                String objectId;
                boolean unpin = true;
                // Each type maps to the object that carries the pin. Adding a type here requires a
                // matching getter on Feed for that type.
                if (type == 1) {
                    unpin = TextUtils.isEmpty(feed.getBoardComment().getPin());
                    objectId = feed.getBoardComment().getId();
                    objectType = "comment";
                } else if (type == 8 || type == 5 || type == 10 || type == 7 || type == 12 || type == 28) {
                    unpin = TextUtils.isEmpty(feed.getFile().getPin());
                    objectId = feed.getFile().getId();
                    objectType = "file";
                } else if (type == 11) {
                    unpin = TextUtils.isEmpty(feed.getTodo().getPin());
                    objectId = feed.getTodo().getId();
                    objectType = "todo";
                } else if (type == 29 || type == 32) {
                    unpin = TextUtils.isEmpty(feed.getTransaction().getPin());
                    objectId = feed.getTransaction().getId();
                    objectType = "transaction";
                } else if (type == 22 || type == 35) {
                    unpin = TextUtils.isEmpty(feed.getOriginalSignatureFile().getPin());
                    objectId = feed.getOriginalSignatureFile().getId();
                    objectType = "signature";
                } else {
                    objectId = "";
                }
                presenter.showConfirmation(objectType, objectId, unpin);
                break;
            }
            case 144: {
                MessageEntity messageEntity = feed.getBoardComment();
                presenter.showPreview(messageEntity);
                break;
            }
            case 146: {
                BinderTransaction transaction = feed.getTransaction();
                if (transaction == null || transaction.isDeleted()) {
                    Log.w("ChatFragment", "chatMenuHandler: MENU_ID_TRANSACTION_DELETE, invalid transaction object!");
                    break;
                }
                // Only transactions before completion can be discarded. Any other transaction
                // shows an error alert.
                if (!transaction.isBeforeCompletion()) {
                    BinderActionUtil.showErrorAlert(requireContext(), StatusMessages.getActorLabel(feed));
                } else {
                    BinderActionUtil.showDiscardAlert(requireContext(), transaction.getTitle(),
                            (dialog, which) -> onTransactionDeleteConfirmed(feed, transaction, dialog, which));
                }
                break;
            }
            case 147:
            case 148:
            case 149:
            case 150:
                // Ids 147 and 149 open with action 10, and ids 148 and 150 open with action 20.
                startActivity(itemId != 147 && itemId != 149
                        ? NewActionActivity.intentFromFeed(requireContext(), binder.getBoardId(), 20, feed)
                        : NewActionActivity.intentFromFeed(requireContext(), binder.getBoardId(), 10, feed));
                break;
            case 151:
                if (feed == null || feed.getTodo() == null) break;
                showSignDialog(151, feed);
                break;
            case 152: {
                if (feed == null) break;
                WorkflowTask task = feed.getTodo();
                if (task != null && !task.isCompleted()) {
                    ReminderDialogs.showReminderPicker(getContext(), this, task.getReminderTime(), "REMIND_DATE_PICKER",
                            (reminderTime, flag) -> onTodoRemindDatePickerClick(task, reminderTime, flag),
                            (value) -> onMessageSelected(task, value));
                }
                break;
            }
            case 154:
                copyFeedResources(feed, feed.getSignatureReference());
                break;
            case 155:
                openFirstFile(feed.getSignatureReference());
                break;
            case 156:
                setPendingItems(feed.getSignatureReference());
                break;
            case 157:
                showConfirmDialog(feed, "delete_esign_attachment_dlg");
                break;
            case 158:
                copyFeedResources(feed, feed.getTransactionReference());
                break;
            case 159:
                openFirstFile(feed.getTransactionReference());
                break;
            case 160:
                setPendingItems(feed.getTransactionReference());
                break;
            case 161:
                showConfirmDialog(feed, "delete_action_attachment_dlg");
                break;
            case 162: {
                BinderTransaction transaction = feed.getTransaction();
                if (transaction != null && !transaction.isPastDraft())
                    showSignDialog(162, feed);
                break;
            }
            case 163: {
                SignatureFile document = feed.getOriginalSignatureFile();
                if (document != null && !document.isFinalized())
                    showSignDialog(163, feed);
                break;
            }
            case 164: {
                if (feed != null) {
                    Page firstPage = feed.getFirstPage();
                    if (firstPage != null) {
                        startActivity(NoteAutoSaveSettingsActivity.newIntent(getContext(), firstPage));
                    } else {
                        Log.w("ChatFragment", "MENU_ID_AUTO_SAVE: invalid page!");
                    }
                }
                break;
            }
            case 165: {
                if (feed == null) break;
                BinderTransaction transaction = feed.getTransaction();
                // The reminder picker is skipped for transactions whose status is 30. For to-dos,
                // it is skipped once they are completed.
                if (transaction != null && transaction.getStatus() != 30) {
                    ReminderDialogs.showReminderPicker(getContext(), this, transaction.getMyReminderTime(), "REMIND_DATE_PICKER",
                            (reminderTime, flag) -> onRemindDatePickerClick(transaction, reminderTime, flag),
                            (value) -> setRemindTime(transaction, value));
                }
                break;
            }
            default:
                break;
        }
    }

    private void openFirstFile(ReferenceContainer frectr) {
        List<BinderFile> files = new ArrayList<>();
        for (BinderEntity ft : frectr.fetchReferenceFiles()) {
            if (ft instanceof BinderFile)
                files.add((BinderFile) ft);
            else if (ft instanceof Page)
                files.add(((Page) ft).getFile());
        }
        // Opens only the first collected file. An empty reference list makes files.get(0) throw,
        // so callers must pass a container that has at least one file or page.
        openFile(files.get(0));
    }

    /**
     * Visible means the placeholder is shown: the avatar appears and the title is hidden, and the
     * reverse when false.
     */
    private void setPlaceholderVisible(boolean visible) {
        if (titleText2 != null)
            titleText2.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (avatarLayout != null)
            avatarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Check 2FA before pop up the chat item menu
     *
     * @param feed     : Feed data of clicked item
     * @param anchorView : anchor view for menu options
     */
    private void checkTwoFactorBeforeMenu(DecoratedFeed feed, View anchorView) {
        Log.i("ChatFragment", "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", feed, anchorView);
        if (feed == null) {
            Log.w("ChatFragment", "check2FABeforeShowContextMenu: invalid feed!");
            return;
        }
        Feed feedEntity = feed.getFeed();
        String binderId = feedEntity.getBoardId();
        // The controller is looked up by the feed's own board id, not the fragment's binderId
        // field. Items from another binder therefore use their own controller.
        ChatController ctrl = (ChatController) KeyValueCache.getInstance().get(binderId, "ChatController");

        // The verifier runs only when a controller is cached for this feed's binder and the item
        // is in a failed status. The menu then opens only if verification succeeds. On error
        // nothing is shown beyond the log.
        if (ctrl != null && ctrl.getTwoFactorVerifier() != null && isFailedStatus(feed)) {
            ctrl.getTwoFactorVerifier().verify(anchorView, new ResultCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i("ChatFragment", "check2FABeforeShowContextMenu: onCompleted() called with: result = {}", result);
                    if (result) {
                        showChatItemMenu(anchorView, feed);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e("ChatFragment", "check2FABeforeShowContextMenu: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i("ChatFragment", "check2FABeforeShowContextMenu: No 2FA required");
            showChatItemMenu(anchorView, feed);
        }
    }

    /**
     * Switches the adapter to chat mode and forces a redraw. The call is a no-op before the
     * adapter exists.
     */
    private void showChatMode() {
        if (chatAdapter2 != null) {
            chatAdapter2.setMode(ChatListViewAdapter.ChatMode.CHAT);
            chatAdapter2.notifyDataSetChanged();
        }
    }

    private boolean checkRecordAudioPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        // The permission request is fired on every call. The return value reflects only the
        // permission state right now, so it can be false while the system prompt is still showing.
        // Callers should treat false as "not yet" rather than "denied".
        PermissionHelper.requestPermission(activity, 20190, null);

        return PermissionRequester.hasPermissions(activity, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Clears the adapter mode and redraws. The call is a no-op before the adapter exists.
     */
    private void showNoneMode() {
        if (chatAdapter2 != null) {
            chatAdapter2.setMode(ChatListViewAdapter.ChatMode.NONE);
            chatAdapter2.notifyDataSetChanged();
        }
    }

    /**
     * The same offset is applied to both the send button and the avatar before the overlay is
     * aligned. closeButton must be non-null here.
     */
    private void showOverlay(float avatarOffset) {
        animateButtons(avatarOffset, avatarOffset);
        alignOverlayToButton();
        closeButton.setVisibility(View.VISIBLE);
    }

    private void setInputVisible(boolean visible) {
        if (visible) {
            if (messageInput != null)
                messageInput.setVisibility(View.VISIBLE);
            if (attachmentLayout != null)
                attachmentLayout.setVisibility(View.VISIBLE);
        } else {
            // The hide branch runs only while a presenter exists. Without one, no view changes at
            // all.
            if (presenter != null) {
                // With no message manager the input stays visible. The send button below needs
                // both invite permission and the fallback config to show.
                boolean visible2 = SessionManager.getInstance().getMessageManager() != null ? SessionManager.getInstance().getMessageManager().canShareScreen() : true;
                if (messageInput != null)
                    messageInput.setVisibility(visible2 ? View.VISIBLE : View.GONE);
                if (dimView != null)
                    dimView.setVisibility(visible2 ? View.VISIBLE : View.GONE);
                if (attachmentLayout != null)
                    attachmentLayout.setVisibility(visible2 ? View.VISIBLE : View.GONE);

                // visible2 is reused here for the send button only. The input, dim view and
                // attachment layout above were already set from the screen-share check.
                visible2 = SessionManager.getInstance().getMessageManager() == null
                        || (SessionManager.getInstance().getMessageManager().canSendInvite() && MeetFeatureConfig.isFallbackEnabled());

                if (sendButton != null)
                    sendButton.setVisibility(visible2 ? View.VISIBLE : View.GONE);
            }
        }

    }

    /**
     * Follows feed, then flow, then base object, returning quietly at any null. Deleted pages and
     * signatures are skipped. Pages and files open in the given mode, while signatures open the
     * sign view.
     */
    private void openPageItem(Feed feed, PageMode mode) {
        if (feed == null) return;
        Task flow = feed.getFlow();
        if (flow == null) return;

        BinderEntity ft = flow.getBaseObject();
        if (ft == null) return;

        if (ft instanceof Page) {
            Page page = (Page) ft;
            if (page.isDeleted()) return;
            openPageAction(feed, mode, page);

        } else if (ft instanceof SignatureFile) {
            SignatureFile document = (SignatureFile) ft;
            if (document.isDeleted()) return;
            Board board = feed.getRoom();

            Navigator.navigateToSignAtFileDefault(getContext(), board, document, false);

        } else if (ft instanceof BinderFile) {
            BinderFile binderFile = (BinderFile) ft;
            openPageAction(feed, mode, binderFile);
        }
    }

    /**
     * Both parameters are offsets, not positions. Each view's target x is its current x minus the
     * offset. The send button's target is clamped to stay on screen, but the avatar layout's
     * target is not. For example, with the send button at x=900, width 100, screen width 1080 and
     * offset -200, the target 1100 is clamped to 980.
     */
    private void animateButtons(float x, float x1) {
        x = sendButton.getX() - x;
        // A negative result is clamped to 0, so the button never leaves the left edge.
        if (x < 0)
            x = 0;
        else if (x > UiUtils.getScreenSize(getActivity()).width - sendButton.getWidth()) {
            x = UiUtils.getScreenSize(getActivity()).width - sendButton.getWidth();
        }
        x1 = avatarLayout.getX() - x1;

        ObjectAnimator aa = ObjectAnimator.ofFloat(avatarLayout, "x", avatarLayout.getX(), x1);
        ObjectAnimator sa = ObjectAnimator.ofFloat(sendButton, "x", sendButton.getX(), x);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(sa, aa);
        // Zero duration makes the move take effect at once. The animator set is used only so both
        // views move in the same step.
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * Moves only the avatar layout left by delta, at once. Unlike animateButtons, the result is
     * not clamped.
     */
    private void animateSlide(float delta) {
        delta = avatarLayout.getX() - delta;
        ObjectAnimator aa = ObjectAnimator.ofFloat(avatarLayout, "x", avatarLayout.getX(), delta);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(aa);
        animatorSet.setDuration(0);
        animatorSet.start();
    }
}
