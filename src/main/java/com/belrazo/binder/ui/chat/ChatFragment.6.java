package com.belrazo.binder.ui.chat;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PrefsHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import addfile.FileImportFragment2;
import app.actionobject.AudioMessagePlayer;
import app.ui.base.PresenterFragment;
import callback.ResultCallback;
import app.chatconfig.ChatConfig;
import app.meet.config.MeetFeatureConfig;
import app.chat3.ChatController;
import docusign.DocuSignUtil;
import app.esign.SignatureFragment;
import feature.FeatureToggles;
import app.chat.item.DecoratedFeed;
import app.chat.item.MediaState;
import input.InputHelper;
import input.MentionHelper;
import app.kit.ApplicationDelegate;
import app.kit.IntentActions;
import app.mention2.MentionAdapter;
import app.model.Binder3;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.Board;
import app.model.Document2;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.Page;
import app.model.SignatureRequest;
import app.model.UserBinder;
import app.model.WorkflowStep;
import app.model.WorkflowTask;
import app.meet.ui.OptionAdapter;
import org.parceler.Parcels;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.PluralRes;
import app.res.StringRes;
import app.sync.SessionManager;
import todo2.TodoDetailsFragment;
import app.util4.BinderUtil2;
import app.util4.FragmentUtil;
import app.util4.LinkPreviewUtil;
import util.MentionUtil;
import app.util4.SharedPrefsUtil;
import app.util4.StatusMessages;
import app.util4.BinderActionUtil;
import app.util4.WorkflowUtil;

/**
 * Chat screen fragment: hosts the message list, the compose box with mentions and voice notes, and
 * opens page, to-do, transaction and e-sign views from feed items.
 */
public class ChatFragment extends PresenterFragment<ChatPresenter>
    implements ChatView, View.OnClickListener,
    View.OnFocusChangeListener,
    ApiHelper.FeedActionListener,
    View.OnTouchListener,
    AudioMessagePlayer.PlaybackListener,
    MentionHelper.MentionListener,
    InputHelper.InputListener,
    InputHelperView.InputHelperListener,
    AppSession.DialogListener {

    private static final String TAG = "ChatFragment";

    /**
     * Target view for openPageAction; each value maps to one Navigator call.
     */
    private enum PageMode {
        NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE, EDIT_PAGE
    }

    private static final String REQUEST_FROM = "REQUEST_FROM";
    private static final String CHAT = "CHAT";

    private AudioMessagePlayer attachmentMenu;
    private LinkPreviewUtil.Preview cachedLink;

    private OptionAdapter chatInfo;
    /**
     * Compose mode read by sendMessage: 0 sends through showTags, 1 and 2 create a post, any other
     * value sends nothing. It is reset to 2 after every send.
     */
    private int inputMode = 2;
    private long lastRefreshTime = 0;

    private FileImportFragment2 importFragment;
    private UserBinder binder;
    private String binderId;

    private EmojiconAutoMentionedTextView messageInput;
    private MentionAdapter mentionAdapter;

    private ChatController chatController;

    ChatFeedAdapter chatAdapter2;

    private LinearLayout newMessagesLayout;
    private LinearLayout optionsLayout;

    private RelativeLayout avatarLayout;

    //Hint
    private View hintView;
    //Number of unread messages
    private TextView hintText;

    private Button sendButton;
    private ChatConfig chatStyle;
    private DecoratedFeed pendingItem;
    private boolean hasPendingEdit;
    private ProgressBar progressBar;
    private TextView titleText2;
    private View dimView;
    private Handler uiHandler;

    private int lastPosition = 0;

    private Feed editingItem = null;

    private boolean chatEnabled = true;

    private boolean canSend = false;

    ListView listView;

    /**
     * Runs only when a recording path exists and both pendingItem and the activity are present.
     * Any failure reading the file's metadata logs the error and returns without forwarding or
     * discarding the recording.
     */
    private void uploadRecording2() {
        String audioPath = VoiceRecorder.getInstance().getOutputPath();
        if (TextUtils.isEmpty(audioPath)) {
            return;
        }
        if (pendingItem != null && getActivity() != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            FileInputStream inputStream = null;
            long duration = 0L;
            try {
                // The retriever is fed a file descriptor from a stream opened here, so the stream
                // must stay open until extraction finishes; the finally block closes it
                // afterwards.
                inputStream = new FileInputStream(audioPath);
                retriever.setDataSource(inputStream.getFD());
                String time = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing duration tag leaves duration at 0, so the recording is later discarded
                // as too short.
                if (!TextUtils.isEmpty(time)) {
                    duration = Long.parseLong(time);
                }
            } catch (Throwable th) {
                Log.e(TAG, "uploadRecording()", th);
                return;
            } finally {
                IOUtilsCompat.closeQuietly(inputStream);
                try {
                    // close() only exists from API 29 (Q); older releases need release().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        retriever.close();
                    } else {
                        retriever.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // duration is in milliseconds and the division is integer, so this passes only for
            // 1000 ms or more. For example, 1999 / 1000 = 1 is sent, while 999 / 1000 = 0 is
            // discarded.
            if (duration / 1000 > 0.8) {
                if (presenter != null) {
                    presenter.forwardItem(pendingItem.getFeed(), audioPath, duration,
                        getActivity().getString(StringRes.voice_message_title));
                }
                // The item is marked NORMAL even when presenter is null and nothing was forwarded.
                addItemAction(pendingItem, MediaState.NORMAL);
            } else {
                discardRecording();
            }
        }
    }

    private void initMentionHelper(){
        if(attachmentMenu == null){
            attachmentMenu = new AudioMessagePlayer(this);
        }
    }

    /**
     * The output file is prepared before its path is read. If the path is null, the call only
     * logs, and the placeholder and showMessage still go ahead with null.
     */
    private void preStartRecording() {
        final String METHOD = "preStartRecording";
        Log.d(TAG, METHOD);
        VoiceRecorder.getInstance().prepareOutputFile();
        String voiceFile = VoiceRecorder.getInstance().getOutputPath();
        if (voiceFile == null) {
            Log.e(TAG, "getRecordAbsPath() returns null");
        }
        setPlaceholderVisible(true);
        if (presenter != null) {
            presenter.showMessage(voiceFile);
        }
    }

    private void insertMention(final Feed item) {
        if (messageInput == null) {
            return;
        }
        if (item == null) {
            return;
        }
        if (TextUtils.isEmpty(StatusMessages.getDisplayName(item))) {
            return;
        }
        clearSelection();

        // In an inbox binder, when the actor exists and is available, the mention uses the session
        // owner's name instead of the item's display name.
        final String mentionName = String.format("@%s",
            (item.getActor2() != null && binder.isInbox() && item.getActor2().isAvailable())
                ? SessionManager.getInstance().getMessageCache().getOwner().getName()
                : StatusMessages.getDisplayName(item).trim());

        int insertPos = messageInput.getSelectionStart();
        Editable editable = messageInput.getText();
        // A leading space is added only when the caret is past the start, so a mention at position
        // 0 has no space before it. The trailing space separates it from whatever is typed next.
        editable.insert(insertPos, insertPos > 0
            ? String.format(" %s ", mentionName) : String.format("%s ", mentionName));
        // Moves the caret to the end of the whole text, not just after the inserted mention.
        if (!TextUtils.isEmpty(editable)) {
            Selection.setSelection(editable, editable.length());
        }

        // Delay moving focus and opening the keyboard.
        messageInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageInput.requestFocus();
                UiUtils.showKeyboard(messageInput.getContext(), messageInput);
            }
        }, 200L);
    }

    private void clearInputFocus() {
        messageInput.clearFocus();
        UiUtils.hideKeyboardForView(getActivity(), messageInput);
    }

    /**
     * With saved state, any import fragment the FragmentManager restored is removed and a fresh
     * one is added, so it gets a live listener and args. Without saved state, an existing field is
     * only re-found and gets a new listener. The parent fragment must implement
     * FileImportListener, or the cast throws.
     */
    private void setupActionFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            int containerId = IdRes.action_fragment_container;
            importFragment = (FileImportFragment2) FragmentUtil
                .findFragmentById(childFragmentManager, containerId);
            if (importFragment != null) {
                FragmentUtil.removeFragmentById(getChildFragmentManager(), containerId);
            }
            Bundle args = new Bundle();
            args.putString(REQUEST_FROM, CHAT);
            importFragment = FileImportFragment2.newInstance(
                (FileImportFragment2.FileImportListener) getParentFragment(),
                getBinderId(), false, args);
            FragmentUtil.addFragmentWithBundle(getChildFragmentManager(), importFragment,
                null, containerId);
        } else if (importFragment == null) {
            Bundle args = new Bundle();
            args.putString(REQUEST_FROM, CHAT);
            importFragment = FileImportFragment2.newInstance(
                (FileImportFragment2.FileImportListener) getParentFragment(),
                getBinderId(), false, args);
            FragmentUtil.addFragmentWithBundle(getChildFragmentManager(), importFragment,
                null, IdRes.action_fragment_container);
        } else {
            importFragment = (FileImportFragment2) FragmentUtil
                .findFragmentById(getChildFragmentManager(), IdRes.action_fragment_container);
            if (importFragment != null) {
                importFragment.setListener((FileImportFragment2.FileImportListener) getParentFragment());
            }
        }

    }

    /**
     * True for type 200 when any page is still uploading, and for type 260 when the comment
     * carries media with a positive duration. All other types return false.
     */
    private boolean hasPendingUpload(Feed item) {
        if (item == null) {
            return false;
        }
        int feedType = item.getType();
        if (feedType == 200) {
            List<Page> pages = item.getPages();
            if (pages != null) {
                for (Page page : pages) {
                    if (page != null && page.isUploading()) {
                        return true;
                    }
                }
            }
        } else if (feedType == 260) {
            MessageEntity comment = item.getComment();
            // Assumes getComment() is non-null for type 260.
            if (comment.isHasMedia() && comment.getMediaDuration() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The draft key is "C_" plus the binder id, the same key saveDraft writes. The key is removed
     * even when nothing was restored, so a draft is read at most once.
     */
    private void restoreDraft() {
        String binderId = getBinderId();
        if (TextUtils.isEmpty(binderId)) {
            return;
        }

        final String key = String.format("C_%s", binderId);
        String value = PrefsHelper.getString(key, null);
        if (messageInput != null && !TextUtils.isEmpty(value)) {
            messageInput.setText(value);
        }

        PrefsHelper.remove(key);
    }

    /**
     * Only a Page or Binder3 entity on an item with a room is opened. Playback is stopped before
     * leaving the screen.
     */
    private void openPageAction(Feed item, PageMode pageMode, BinderEntity binderEntity) {
        if (item == null || pageMode == null || binderEntity == null) {
            return;
        }
        if (!(binderEntity instanceof Page || binderEntity instanceof Binder3)) {
            return;
        }

        Board board = item.getRoom();
        if (board == null) {
            return;
        }

        stopPlaybackAndHide();

        switch (pageMode) {
        case NORMAL_PAGE:
            Navigator.navigateToPageViewDefault(getActivity(), board, binderEntity);
            break;

        case COMMENT_PAGE:
            Navigator.navigateToCommentAtPageViewDefault(getActivity(), board, null, binderEntity);
            break;

        case ANNOTATE_PAGE:
            Navigator.navigateToAnnotationPager(getActivity(), board, binderEntity, false);
            break;

        case EDIT_PAGE:
            Navigator.navigateToEditAtPageView2(getActivity(), board, binderEntity, false);
            break;

        case RECORDING_PAGE:
            Navigator.navigateToAutoRecordingAtPageView2(getActivity(), board, binderEntity);
            break;

        default:
            break;
        }
    }

    /**
     * No draft is saved while an existing message is being edited, so the edited text never
     * overwrites the draft. Empty input also leaves any earlier draft untouched.
     */
    private void saveDraft() {
        String binderId = getBinderId();
        if (TextUtils.isEmpty(binderId)) {
            return;
        }

        if (messageInput != null && !TextUtils.isEmpty(messageInput.getText())
            && editingItem == null) {
            final String key = String.format("C_%s", binderId);
            CharSequence value = messageInput.getText();
            PrefsHelper.putString(key, value.toString());
        }
    }

    /**
     * Dialog callback. Action type 75 goes through DocuSignUtil before the item is unpinned. A
     * missing or already deleted to-do only logs.
     */
    private void onTodoDeleteConfirmed(Feed feed, DialogInterface dialog, int which) {
        WorkflowTask todo = feed.getTodo();
        if (todo != null && !todo.isDeleted()) {
            BinderTransaction transaction = feed.getTransaction();
            if (transaction != null
                && transaction.getActionType() == 75) {
                DocuSignUtil.handleTransaction(null, transaction);
            }
            presenter.setItemPinned(feed, false);
        } else {
            Log.w(TAG, "MENU_ID_TODO_DELETE: click positive button, invalid to-do object!");
        }
    }

    /**
     * The validity check uses the feed's own transaction, but deletability is judged on the
     * passed-in transaction. A non-deletable one shows an error alert naming the actor instead of
     * dismissing.
     */
    private void onTransactionDeleteConfirmed(final Feed feed, final BinderTransaction transaction,
                                              DialogInterface dialog, int which) {
        BinderTransaction transcation = feed.getTransaction();
        if (transcation != null && !transcation.isDeleted()) {
            if (!transaction.isDeletable()) {
                BinderActionUtil.showErrorAlert(requireContext(),
                    StatusMessages.getActorLabel(feed));
            } else {
                presenter.dismissItem(feed);
            }
        } else {
            Log.w(TAG, "MENU_ID_TRANSACTION_DELETE: click positive button, "
                + "invalid transaction object!");
        }
    }

    /**
     * The list's index order is the reverse of the caller's position, so the target is total count
     * minus position. For example, with 50 items, position 3 scrolls to 47. The scroll waits for
     * the next layout pass, which the notifyDataSetChanged below triggers.
     */
    private void scrollToPosition(int position) {
        if (position < 0) {
            return;
        }

        final int reversedPosition = getTotalItemCount() - position;
        listView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ScrollOnLayoutListener(this, reversedPosition));

        chatAdapter2.notifyDataSetChanged();
    }

    /**
     * Same pattern as the transaction case: the feed's signature file must exist and not be
     * deleted, and esignFile decides whether an error alert or onItemClick follows.
     */
    private void onSignatureDeleteConfirmed(Feed feed, final Document2 esignFile,
                                            DialogInterface dialog, int which) {
        Document2 eSignObj = feed.getSignatureFile();
        if (eSignObj != null && !eSignObj.isDeleted()) {
            if (!esignFile.isDeletable()) {
                BinderActionUtil.showErrorAlert(requireContext(),
                    StatusMessages.getActorLabel(feed));
            } else {
                presenter.onItemClick(feed);
            }
        } else {
            Log.d(TAG, "MENU_ID_SIGNATURE_FILE_DELETE: click positive button, "
                + "invalid e-sign object!");
        }
    }

    /**
     * text overrides the input box when non-empty. Whitespace-only content is dropped. isFile
     * means an edit of editingItem, which must be non-null then: type 260 updates recipients, 605
     * replies to all, and anything else is edited in place with a link payload.
     */
    private void sendMessage(String text, boolean isFile) {

        if (messageInput == null) {
            return;
        }
        String content = TextUtils.isEmpty(text) ? messageInput.getText().toString() : text;
        if (TextUtils.isEmpty(content.trim())) {
            return;
        }
        if (chatController != null && chatController.getPresenter() != null) {
            content = chatController.getPresenter().format(content);
        }
        if (presenter != null) {

            // Check if we are editing an existing message.
            if (isFile) {
                // Check the feed and the type to update it.
                int type = editingItem.getType();
                if (type == 260) {
                    presenter.updateRecipients(editingItem,
                        content, MentionUtil.extractMentions(content, mentionAdapter
                        .getItems(), binder));
                } else if (type == 605) {
                    presenter.replyToAll(editingItem,
                        content, MentionUtil.extractMentions(content, mentionAdapter
                        .getItems(), binder));
                } else {
                    String msgUrl = buildUrlPayload(content, editingItem.getMessage());
                    presenter.editMessage(editingItem,
                        content, MentionUtil.extractMentions(content, mentionAdapter
                        .getItems(), binder), true, msgUrl);
                    cachedLink = null;
                }
            } else {
                // Only non-edit sends hide the keyboard.
                if (inputMode != 0) {
                    if (inputMode == 1 || inputMode == 2) {
                        String url = buildUrlPayload(content, null);
                        presenter.createPost(content, null, 0L, null,
                            MentionUtil.extractMentions(content, mentionAdapter
                                .getItems(), binder), url);
                        cachedLink = null;
                    }
                } else {
                    presenter.showTags(content, MentionUtil.extractMentions(content, mentionAdapter
                        .getItems(), binder));
                }
                setKeyboardVisible(false);
            }
        }
        // After any send that passes the empty check, the box is cleared, the mode goes back to 2,
        // the hint is refreshed, and lastRefreshTime is reset.
        if (messageInput != null) {
            messageInput.setText("");
        }
        // reset input mode to default value.
        inputMode = 2;
        updateInputHint();
        lastRefreshTime = 0;
        // Scroll to bottom.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (chatAdapter2 != null) {
                    listView.setSelection(chatAdapter2.getCount() - 1);
                }
            }
        });
    }

    private void hideHintView() {
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * The button starts disabled and is shown only when canSendMessage holds. When messages can't
     * be edited, the click first asks for a 2FA check through the controller's loading handler,
     * unless the button is already selected, and toggles the toolbar only on a true result.
     */
    private void setupSendButton(View view, boolean chatEnabled) {
        sendButton = view.findViewById(IdRes.btn_send);
        sendButton.setEnabled(false);
        setSendButtonActive(chatEnabled);
        sendButton.setVisibility(canSendMessage() ? View.VISIBLE : View.GONE);
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_sharing_tips)
            && canSendMessage()) {
            ((Boolean) SharedPrefsUtil.get(ApplicationDelegate.getContext(),
                "sharing_content_tips", Boolean.TRUE)).booleanValue();
        }
        View.OnClickListener listener;
        if (presenter.canEditMessages()) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatController != null && chatController.getOnRefresh() != null) {
                        chatController.getOnRefresh().handle(v, null);
                    }
                }
            };
        } else {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatController != null && chatController.getLoading() != null
                        && !sendButton.isSelected()) {
                        chatController.getLoading().verify(sendButton, new ResultCallback<Boolean>() {
                            @Override
                            public void onCompleted(Boolean result) {
                                Log.i(TAG, "ChatFragment add file 2FA: onCompleted() called with: "
                                    + "result = {}", result);
                                if (result) {
                                    toggleToolbar();
                                    updateComposeBar();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                Log.e(TAG, "ChatFragment add file 2FA: onError() called with: "
                                        + "errorCode = {}, errorMsg = {}",
                                    errorCode, errorMsg);
                            }
                        });
                    } else {
                        Log.i(TAG, "ChatFragment add file 2FA: no 2FA required");
                        toggleToolbar();
                        updateComposeBar();
                    }
                }
            };
            updateComposeBar();
        }
        sendButton.setOnClickListener(listener);
    }

    /**
     * Selected state and accessibility description are kept in step.
     */
    private void setSendButtonActive(boolean active) {
        if (sendButton != null) {
            sendButton.setSelected(active);

            if (active) {
                sendButton.setContentDescription(getResources().getString(StringRes.cd_send_button_selected));
            } else {
                sendButton.setContentDescription(getResources().getString(StringRes.cd_send_button));
            }
        }
    }

    /**
     * Maps the selected input option label to a chat type: primary or no adapter gives 10,
     * secondary gives 20, tertiary gives 30. An unknown label also falls back to 10.
     */
    private int getChatType() {
        int chatType = 10;
        if (chatInfo != null) {
            final String label = chatInfo.getSelectedOption();
            if (!TextUtils.equals(label, getString(StringRes.chat_input_option_primary))) {
                if (TextUtils.equals(label, getString(StringRes.chat_input_option_secondary))) {
                    chatType = 20;
                } else if (TextUtils.equals(label, getString(StringRes.chat_input_option_tertiary))) {
                    chatType = 30;
                }
            }
        }
        return chatType;
    }

    /**
     * Only the "REMIND_DATE_PICKER" tag clears the reminder, by passing 0.
     */
    private void onRemindDatePickerClick(BinderTransaction transaction,
                                         String tag, View view) {
        if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                presenter.onAudioProgress(transaction, 0L);
            }
        }
    }

    /**
     * A new Board holding only this binder's id is used to look up the step position. A completed
     * last workflow gives position 0.
     */
    private void openTransactionDetails(WorkflowStep step, BinderTransaction transaction) {
        if (transaction == null) {
            return;
        }
        Bundle extras = new Bundle();
        BinderTransactionVO transactionVO = new BinderTransactionVO();
        transactionVO.copyFrom(transaction);
        extras.putParcelable("BinderTransactionVO",
            Parcels.wrap(transactionVO));
        extras.putString("binderId", transaction.getDisplayId());
        extras.putBoolean("show_toolbar", true);
        extras.putBoolean("extra_need_clear_focus_for_edittext", true);
        extras.putBoolean("workflow_step_object_mock", true);
        extras.putString("workflow_step_temp_binder_view_token", step.getTmpBoardViewToken());
        extras.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setBoardId(binder.getBoardId());
        extras.putInt("workflow_step_position", board.getLastWorkflow().isCompleted() ? 0
            : WorkflowUtil.getStepOrdinal(board, transaction));
        UiUtils.startStackActivityWithName(getActivity(), MXStackActivity.class,
            ActionDetailsFragment.class.getName(), extras,
            "ActionDetailsFragment");
    }

    private void setRemindTime(BinderTransaction transaction, long remindTime) {
        if (presenter != null) {
            presenter.onAudioProgress(transaction, remindTime);
        }
    }

    /**
     * Returns early unless the presenter is loading more. The banner is hidden when the unread
     * marker is on screen, the list is at its top, there is no unread count, or canSend is set.
     * Otherwise it shows lastPosition as the count and stores it in the text's tag.
     */
    private void updateUnreadIndicator2() {
        if (presenter != null && !presenter.isLoadingMore()) {
            return;
        }
        if (listView != null
            && newMessagesLayout != null && chatAdapter2 != null) {
            int markerPosition = chatAdapter2.indexOfMarker();
            boolean unreadVisible = (markerPosition >= listView.getFirstVisiblePosition()
                && markerPosition <= listView.getLastVisiblePosition());
            if (unreadVisible
                || (listView.getFirstVisiblePosition() == 0)
                || lastPosition <= 0 || canSend) {
                newMessagesLayout.setVisibility(View.GONE);
                return;
            }
            newMessagesLayout.setVisibility(View.VISIBLE);
            final int unreadCount = lastPosition;
            hintText.setText(getResources().getQuantityString(PluralRes.new_messages_count,
                unreadCount, unreadCount));
            hintText.setTag(unreadCount);
        } else {
            Log.e(TAG, "updateUnreadIndicator(), no instances");
        }
    }

    /**
     * A missing chat style counts as file sharing allowed. The presenter must also report the list
     * at bottom, and chat must be enabled.
     */
    private boolean canSendMessage() {
        boolean canShareFile = (chatStyle != null)
            ? chatStyle.isAddFileEnabledValue()
            : true;
        return (presenter != null && presenter.isAtBottom() && canShareFile && chatEnabled);
    }

    /**
     * Each missing source counts as allowed, but the meet fallback flag must always be on.
     */
    private boolean canStartVoiceNote() {
        boolean closed = true;
        if (SessionManager.getInstance().getMessageManager() != null) {
            closed = SessionManager.getInstance().getMessageManager().isRecordingAllowed();
        }
        boolean isDisable = true;
        if (chatStyle != null) {
            isDisable = chatStyle.isVoiceMessageEnabled();
        }
        return isDisable && closed && MeetFeatureConfig.isFallbackEnabled();
    }

    private void onTodoRemindDatePickerClick(WorkflowTask todo,
                                             String tag, View view) {
        if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                presenter.onTimeUpdated(todo, 0L);
            }
        }
    }

    /**
     * Deleted, team and bot members are skipped, as are guests in meet channels and agents in ACD
     * binders. The feature flag and block check come next, and the profile is then requested by a
     * local broadcast.
     */
    private void openMemberProfile(DecoratedFeed feedWrapper) {
        if (feedWrapper == null) {
            return;
        }
        final Feed item = feedWrapper.getFeed();
        final GroupMembership member = item.getActor2();
        if (member == null || member.isDeleted() || member.isTeam()
            || member.isBot()
            || (member.isGuest() && BinderUtil2.isMeetChannelType(binder))
            || (member.isAgent() && binder.isAcd())) {
            Log.w(TAG, "openMemberProfile: invalid member!");
            return;
        }
        if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_member_profile)) {
            return;
        }
        if (presenter != null && presenter.isBlocked(member)) {
            return;
        }
        final Intent intent = new Intent(IntentActions.ACTION_SHOW_USER_PROFILE);
        BinderMemberVO memberVO = new BinderMemberVO();
        memberVO.copyFrom(member);
        intent.putExtra("BinderMemberVO",
            Parcels.wrap(memberVO));
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Opens the signature view for a workflow step item. Every signee is copied into a value
     * object so the full list can be passed as a parcelable.
     */
    private void openEsignDetails(WorkflowStep step, Document2 eSignObj) {
        Bundle extras = new Bundle();
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.copyFrom(eSignObj);
        extras.putParcelable("BinderFileVO", Parcels
            .wrap(binderFileVO));
        extras.putString("binderId", binder.getBoardId());
        extras.putString("workflow_binder_id", binder.getBoardId());
        extras.putString("workflow_not_started_step_item_id", eSignObj.getId());
        extras.putString("workflow_step_id", step.getId());
        extras.putBoolean("extra_need_clear_focus_for_edittext", true);
        extras.putBoolean("workflow_step_object_mock", true);
        extras.putString("workflow_step_temp_binder_view_token", step.getTmpBoardViewToken());
        extras.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setBoardId(binder.getBoardId());
        extras.putInt("workflow_step_position", board.getLastWorkflow().isCompleted() ? 0 :
            WorkflowUtil.getStepOrdinal(board, eSignObj));
        List<BinderSigneeVO> realSignees = new ArrayList<>();
        for (SignatureRequest signee : eSignObj.getSignees()) {
            BinderSigneeVO signeeVO = new BinderSigneeVO();
            signeeVO.copyFrom(signee);
            realSignees.add(signeeVO);
        }
        extras.putParcelable("workflow_esign_real_signees",
            Parcels.wrap(realSignees));
        UiUtils.startStackActivityWithName(getActivity(), MXStackActivity.class,
            SignatureFragment.class.getName(), extras, SignatureFragment.TAG);
    }

    /**
     * Same step-preview extras as the transaction and e-sign views, opening to-do details.
     */
    private void openTodoDetails(WorkflowStep step, WorkflowTask todo) {
        Bundle extras = new Bundle();
        BinderTodoVO todoVO = new BinderTodoVO();
        todoVO.copyFrom(todo);
        extras.putParcelable("BinderTodoVO", Parcels.wrap(todoVO));
        extras.putBoolean("extra_need_clear_focus_for_edittext", true);
        extras.putBoolean("workflow_step_object_mock", true);
        extras.putString("workflow_step_temp_binder_view_token", step.getTmpBoardViewToken());
        extras.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setBoardId(binder.getBoardId());
        extras.putInt("workflow_step_position", board.getLastWorkflow().isCompleted() ? 0 :
            WorkflowUtil.getStepOrdinal(board, todo));
        UiUtils.startStackActivityWithName(getActivity(), MXStackActivity.class,
            TodoDetailsFragment.class.getName(), extras, "TodoDetailsFragment");
    }

}
