package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.TimerDialog;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.meet3.ApiClient;
import app.meet3.ResultListener;
import app.actionobject.AudioItemHolder;
import app.actionobject.AudioMessagePlayer;
import app.ui.base.PresenterFragment;
import app.binder.file.Lifecycle;
import app.chat.item.DecoratedFeed;
import app.chatconfig.ChatConfig;
import app.chat3.ChatController;
import app.kit.ApplicationDelegate;
import input.Emoji;
import input.InputHelper;
import input.MentionHelper;
import app.mention2.MentionAdapter;
import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.Page;
import model.PageItem;
import app.model.Task;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.WorkflowTask;
import navigation.BinderNavigation;
import permission.PermissionRequester;
import resourceids.DimenIds;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.sync.SessionManager;
import share.ExportManager;
import util.AdapterUtil;
import app.util4.ChatFileUtils;
import app.util4.DownloadHelper;
import app.util4.FragmentUtil;
import app.util4.SharedPrefsUtil;
import app.util4.UserCapUtil;

/**
 * A fragment of chat.
 */
public class ChatFragment extends PresenterFragment<ChatPresenter> implements ChatView,
        View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.OnItemActionListener, View.OnTouchListener,
        AudioMessagePlayer.PlaybackListener, MentionHelper.MentionListener, InputHelper.InputListener,
        ActionStatusController.ActionListener, AppSession.DialogListener {
    private static final String TAG = "ChatFragment";

    // Refresh minimal Interval
    private static final long REFRESH_MIN_TIME_INTERVAL = 4 * 1000;

    ChatFeedAdapter chatAdapter2;

    private MentionAdapter mentionAdapter;

    private UserBinder binder;

    private InputHelper action;

    private ActionStatusController attachmentHelper;

    private int inputMode = 2;

    private long lastRefreshTime = 0;

    ListView listView;
    private LinearLayout actionsLayout;
    private LinearLayout emojiPanel;

    private Button actionButton;
    private CheckableImageButton emojiToggle;

    private DecoratedFeed pendingItem;

    private AudioMessagePlayer audioPlayer;

    private LinearLayout actionLayout;

    private EmojiconAutoMentionedTextView messageInput;

    private Button sendButton;

    private DecoratedFeed pendingFeed = null;

    private BinderFile pendingFile = null;

    private Page pendingLink = null;

    private Handler uiHandler;

    private RelativeLayout bannerLayout;

    private View emptyView;
    private View emptyView2;

    private View headerView2;
    private View anchorView;

    private MXActionBanner actionBanner;

    private PingUserAlertsManager chatAdapter;

    private BinderViewModel chatViewModel;

    private MaterialButton overlayButton;
    private View loadingView;
    private View hintView;
    private TextView hintText;
    private LinearLayout selectionBar;
    private TextView titleText2;
    private ImageView closeButton;
    private ProgressBar progressBar;
    private Button actionButton2;
    private Feed editingItem = null;
    private Button retryButton;

    private RelativeLayout avatarLayout;

    private ChatFeedViewModel binderViewModel;

    private TimerDialog recordingPopup;
    private boolean hasMore = false;

    private LinearLayout contentLayout;
    private View cancelView;

    private float fraction = 0.0f;
    private int[] locationBuffer = new int[2];
    private boolean headerAdded = false;
    private boolean chatEnabled = true;
    private boolean hasPendingEdit;
    private boolean hasRecording = false;

    private FlexibleRichTextView richTextView;
    private Feed feedItem = null;
    private long lastClickTime = 0;
    private ChatController chatController;

    /**
     * Showing the input area hides the send, retry, banner and overlay controls and leaves
     * recording mode. Hiding it restores them and sets the content margin by page style.
     */
    private void setInputAreaVisible(boolean visible) {
        if (visible) {
            setRecordingMode(false);
            cancelView.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.INVISIBLE);
            sendButton.setVisibility(View.INVISIBLE);
            if (bannerLayout != null) {
                bannerLayout.setVisibility(View.INVISIBLE);
            }
            overlayButton.setVisibility(View.INVISIBLE);
        } else {
            cancelView.setVisibility(View.GONE);
            sendButton.setVisibility((canSendMessage()) ? View.VISIBLE : View.INVISIBLE);
            if (bannerLayout != null) {
                bannerLayout.setVisibility(View.VISIBLE);
            }
            overlayButton.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                    contentLayout.getLayoutParams();
            // The default style puts the side margin on the right; other styles put it on the
            // left.
            if (getPageStyle() == ChatConfig.InputLayoutStyle.STYLE_DEFAULT) {
                lp.setMargins(0, 0, getResources().getDimensionPixelSize(DimenIds.input_side_margin), 0);
            } else {
                lp.setMargins(getResources().getDimensionPixelSize(DimenIds.input_side_margin), 0, 0, 0);
            }
            contentLayout.setLayoutParams(lp);
        }
    }

    private int dragDirection = 0;

    private void onMessageSelected(WorkflowTask message, long pageId) {
        if (presenter != null) {
            presenter.selectWorkflowTask(message, pageId);
        }
    }

    private void setupControlBar(View root, Bundle savedState) {
        actionLayout = (LinearLayout) root.findViewById(IdRes.layout_input_bar);
        messageInput = (EmojiconAutoMentionedTextView) root.findViewById(IdRes.input_message);
        if (!presenter.isPreviewMode()) {
            messageInput.setAdapter(mentionAdapter);
        }
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoMentionListener() {
            @Override
            public void onMention(CharSequence mention) {
                if (mentionAdapter != null) {
                    mentionAdapter.filter(mention.toString());
                }
            }

            @Override
            public void onMentionCleared() {
                if (mentionAdapter != null) {
                    AdapterUtil.reset(mentionAdapter);
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isFilled = !TextUtils.isEmpty(s);
                if (retryButton != null) {
                    boolean retryEnabled = true;
                    if (SessionManager.getInstance().getCurrentUser() != null) {
                        retryEnabled = SessionManager.getInstance().getCurrentUser().canChat();
                    }

                    // && binds tighter than ||. Retry shows only when nothing is being edited,
                    // chat is allowed, and the text is filled or voice notes cannot start. In the
                    // classic style without voice notes, it also needs sending to be disallowed.
                    retryButton.setVisibility(
                            (editingItem == null && (isFilled || !canStartVoiceNote() && (getPageStyle() != ChatConfig.InputLayoutStyle.STYLE_CLASSIC) ||
                                    !canStartVoiceNote() && getPageStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC && !canSendMessage())) && retryEnabled ? View.VISIBLE : View.GONE);
                    // Retry is enabled for any non-empty text, including whitespace only. The
                    // action button below uses the trimmed text, so whitespace alone enables retry
                    // but not the action button.
                    retryButton.setEnabled(retryEnabled && !TextUtils.isEmpty(s));

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                            contentLayout.getLayoutParams();
                    // Typed text, an edit in progress, or no voice-note button all remove the side
                    // margin. Otherwise the margin goes on the side where the voice button sits
                    // for the page style.
                    if (isFilled || editingItem != null || !canStartVoiceNote()) {
                        lp.setMargins(0, 0, 0, 0);
                    } else {
                        if (getPageStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC) {
                            lp.setMargins(getResources().getDimensionPixelSize(DimenIds.input_side_margin), 0, 0, 0);
                        } else {
                            lp.setMargins(0, 0, getResources().getDimensionPixelSize(DimenIds.input_side_margin), 0);
                        }
                    }
                    contentLayout.setLayoutParams(lp);
                }

                if (!isFilled) {
                    hasMore = false;
                }
                if (overlayButton != null && canStartVoiceNote()) {
                    overlayButton.setVisibility((isFilled) ? View.GONE : View.VISIBLE);
                }

                if (sendButton != null && canSendMessage()) {
                    sendButton.setVisibility((editingItem == null && !isFilled) ? View.VISIBLE : View.GONE);
                }

                // Sends the typing notice at most once every REFRESH_MIN_TIME_INTERVAL. For
                // example, after a notice at 10000 ms the next one goes out only once the clock
                // passes 14000 ms, however many keystrokes come in between.
                if (System.currentTimeMillis() - REFRESH_MIN_TIME_INTERVAL > lastRefreshTime) {
                    lastRefreshTime = System.currentTimeMillis();
                    if (presenter != null) {
                        presenter.notifyTyping();
                    }
                }

                // hasMore makes the first "@" load mention candidates once. It is reset above only
                // when the input becomes empty, so typing more text with "@" does not reload them.
                if (!hasMore && s.toString().contains("@")) {
                    if (presenter != null) {
                        hasMore = true;
                        presenter.loadMentionCandidates();
                    }
                }

                if (actionButton != null) {
                    boolean isFilled2 = !TextUtils.isEmpty(s.toString().trim());
                    actionButton.setEnabled(isFilled2);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (SessionManager.getInstance().getCurrentGroup().getSettings().isTypingIndicatorEnabled()) {
                    // Debounces message 5: each edit removes the queued message and requeues it,
                    // so it fires one second after the last keystroke. When typing indicators are
                    // off, any queued message is dropped instead.
                    timerHandler.removeMessages(5);
                    timerHandler.sendEmptyMessageDelayed(5, 1000);
                } else {
                    if (timerHandler.hasMessages(5)) {
                        timerHandler.removeMessages(5);
                    }
                }
            }
        });
        messageInput.setOnFocusChangeListener(this);
        messageInput.setOnClickListener(this);
        messageInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                UiUtils.handleInputLongClick(messageInput.getContext(), messageInput);
                // Returning false lets the view's default long-click handling run after the
                // helper.
                return false;
            }
        });
        messageInput.setDelKeyEventListener(new EmojiconAutoMentionedTextView.DelKeyListener() {
            @Override
            public void onDelKey() {
                // A delete key press on an already empty input resets paging, but only in input
                // mode 0.
                if (inputMode == 0 && TextUtils.isEmpty(messageInput.getText().toString())) {
                    resetPaging();
                }
            }
        });

        View rootView = root.getRootView();
        // A null root view counts as having the anchor, so the drop-down anchor is still set in
        // that case.
        boolean hasAnchorView = rootView == null || rootView.findViewById(IdRes.input_dropdown_anchor) != null;
        if (!hasAnchorView) {
            Log.w(TAG, "setControlBar: id <input_dropdown_anchor> not existing");
        }
        Log.d(TAG, "setControlBar: anchorViewExists={}", hasAnchorView);
        if (hasAnchorView) {
            messageInput.setDropDownAnchor(IdRes.input_dropdown_anchor);
        }

        if (savedState != null) {
            // Restores the toolbar state from the saved bundle. A fresh start uses false.
            setupSendButton(root, savedState.getBoolean("ToolbarState"));
        } else {
            setupSendButton(root, false);
        }
    }

    private void onBinderSelected(UserBinder binder, int position) {
        if (presenter != null) {
            presenter.openBinder(binder);
        }
    }

    private void initActionFragment(Bundle savedState) {
        // After recreation the child fragment manager already holds the helper, so it is looked up
        // instead of added again. This avoids a second instance in the emoji container.
        if (savedState == null && action == null) {
            action = InputHelper.newInstance();
            FragmentUtil.addFragment(
                    getChildFragmentManager(),
                    action,
                    null,
                    IdRes.emoji_container);
        } else {
            action = (InputHelper)FragmentUtil.findFragment(
                    getChildFragmentManager(),
                    IdRes.emoji_container);
        }
    }

    // centers closeButton over the middle of overlayButton
    private void alignOverlayToButton() {
        overlayButton.getLocationInWindow(locationBuffer);
        // Centres closeButton on overlayButton. For example, the button at x=100 with width 40 has
        // its centre at 120; a close button 20 wide is then translated to x=110.
        int buttonX = locationBuffer[0] + overlayButton.getWidth() / 2;
        int buttonY = locationBuffer[1] + overlayButton.getHeight() / 2;
        float targetX = buttonX - closeButton.getWidth() / 2.0f;
        float targetY = buttonY - closeButton.getHeight() / 2.0f;
        closeButton.setTranslationX(targetX);
        closeButton.setTranslationY(targetY);
    }

    @Override
    public void showEmptyView() {
        if (chatAdapter2 != null) {
            if (presenter.isPreviewMode()) {
                chatAdapter2.refresh();
            }
            chatAdapter2.notifyDataSetChanged();
        }
    }

    @Override
    public void updateFolder(BinderEntity binderEntity, boolean scroll) {
        if (binderEntity == null) {
            return;
        }
        final String binder;
        int position = 0;
        if (binderEntity instanceof Feed) {
            final Feed feed = (Feed) binderEntity;
            binder = feed.getBinderId();
            position = chatAdapter2.findPosition(feed.getId());
        } else {
            binder = "";
        }
        // Only feeds from the binder shown here are scrolled to. A non-Feed entity takes no
        // position from the adapter.
        if (!binder.equals(getUserBinder().getBoardId())) {
            Log.w("ChatFragment", "scrollToFeed: not this binder, skip!");
            return;
        }
        // The adapter returns -1 when the feed is not loaded. With scroll set, the feed is kept
        // and the list reloads anchored at its sequence, so a later call can find it.
        if (position != -1) {
            if (chatAdapter2 != null) {
                chatAdapter2.setHighlightedItem(binderEntity);
            }
            scrollToPosition(position);
            // The feed was found, so no deferred scroll target remains.
            feedItem = null;

            Intent intent = new Intent("action_open_binder_file");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else if (scroll) {
            feedItem = (Feed) binderEntity;
            presenter.setScrollAnchor(null, feedItem.getSequence());
            presenter.reload();
        }
    }

    @Override
    public void hideLoading() {
        setButtonsEnabled(false);
        updateComposeBar();
    }

    @Override
    public void updateItems(List<Feed> items, boolean scrollToEnd) {
        Log.i("ChatFragment", "notifyItemsAdded {}", items);
        if (chatAdapter2 == null) {
            return;
        }
        if (items == null || items.isEmpty()) {
            return;
        }
        for (Feed item : items) {
            // Matches by reference, not by id, so only the very feed object held as pending
            // counts.
            if (pendingItem != null && pendingItem.getFeed() == item) {
                if (timerHandler != null) {
                    timerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after the current message loop pass, when the adapter has taken
                            // the new item. Recording restarts only if an edit or recording was
                            // pending.
                            if (hasPendingEdit || hasRecording) {
                                preStartRecording();
                            }
                        }
                    });
                }
                // The pending item is matched once, then dropped.
                pendingItem = null;
            }
        }
        if (scrollToEnd) {
            // When the newest feeds are not on screen, items are inserted rather than appended.
            if (presenter != null && !presenter.isShowingLatest()) {
                chatAdapter2.insertItems(items);
            } else {
                chatAdapter2.addItems(items);
            }
            chatAdapter2.notifyDataSetChanged();
        }
        // Base objects are passed to uiHandler as message 1 with arg1 1. Nothing is posted in
        // preview mode or for an empty list.
        List list = new ArrayList<>();
        for (Feed item : items) {
            list.add(item.getBaseObject());
        }
        if (!list.isEmpty()) {
            if (presenter == null || !presenter.isPreviewMode()) {
                Message msg = uiHandler.obtainMessage(1, 1, 0, list);
                Bundle b = new Bundle();
                msg.setData(b);
                uiHandler.sendMessage(msg);
            }
        }
    }

    public void setSendButtonVisible(boolean visible) {
        this.chatEnabled = visible;
        if (sendButton != null) {
            // Visibility follows canSendMessage(), which may depend on chatEnabled set just above.
            sendButton.setVisibility(canSendMessage() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showTitleMessage(int code, String message) {
        // A toast shows only when the presenter exists and does not handle the error itself.
        if (presenter != null && !presenter.handleError(code, message)) {
            UiUtils.showToast(ApplicationDelegate.getAppContext(),
                    StringRes.error_title_message);
        }
    }

    // handle back press
    public boolean handleBackPressed() {
        // if the actions layout is shown and the send button is selected, click it
        if (actionsLayout != null && actionsLayout.getVisibility() == View.VISIBLE && sendButton != null && sendButton.isSelected()) {
            sendButton.performClick();
            return true;
        }

        // if emoji panel is shown, hide the emoji panel
        if (emojiPanel != null && emojiPanel.getVisibility() == View.VISIBLE &&
                emojiToggle != null && emojiToggle.isChecked()) {
            emojiToggle.performClick();
            return true;
        }

        return false;
    }

    @Override
    public void setRemainingTime(long timeLeft) {
        if (chatAdapter2 != null) {
            chatAdapter2.setRemainingTime(timeLeft);
        }
    }

    /**
     * Requests the permission, then opens the pending feed, file or page.
     */
    public void showMoreOptions() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        PermissionRequester.PermissionCallback callback = new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int code) {
                // Only one pending target is opened, in this order: feed, then file, then page
                // link. Each is cleared only when a link callback fires.
                if (pendingFeed != null) {
                    DownloadHelper.openChatItem(getActivity(),
                            (Lifecycle) presenter,
                            pendingFeed.getFeed(),
                            new DownloadHelper.DownloadCallback() {
                                @Override
                                public void onBinderLink(String bid, PageItem page) {
                                    if (presenter != null) {
                                        presenter.openPage(bid, page);
                                    }
                                    pendingFeed = null;
                                }

                                @Override
                                public void onPagesLink(String bid, List<Page> pageList, boolean isMultiple) {
                                    if (presenter != null) {
                                        presenter.openPages(bid, pageList, isMultiple);
                                    }
                                    pendingFeed = null;
                                }
                            });
                } else if (pendingFile != null) {
                    DownloadHelper.openFile(getActivity(),
                            (Lifecycle) presenter,
                            pendingFile,
                            new DownloadHelper.DownloadCallback() {
                                @Override
                                public void onBinderLink(String bid, PageItem page) {
                                    if (presenter != null) {
                                        presenter.openPage(bid, page);
                                    }
                                    pendingFile = null;
                                }

                                @Override
                                public void onPagesLink(String bid, List<Page> pageList, boolean isMultiple) {
                                    if (presenter != null) {
                                        presenter.openPages(bid, pageList, isMultiple);
                                    }
                                    pendingFile = null;
                                }
                            });
                } else if (pendingLink != null) {
                    DownloadHelper.openItem(getActivity(),
                            (Lifecycle) presenter,
                            pendingLink,
                            new DownloadHelper.DownloadCallback() {
                                @Override
                                public void onBinderLink(String bid, PageItem page) {
                                    if (presenter != null) {
                                        presenter.openPage(bid, page);
                                    }
                                    pendingLink = null;
                                }

                                @Override
                                public void onPagesLink(String bid, List<Page> pageList, boolean isMultiple) {
                                    if (presenter != null) {
                                        presenter.openPages(bid, pageList, isMultiple);
                                    }
                                    pendingLink = null;
                                }
                            });
                }
            }
        };
        // The callback runs with the result code; the pending targets stay set until it opens one.
        permissionRequester.requestForCode(activity, 20160, callback);
    }

    @Override
    public void checkAvailability(ResultListener<Void> l) {
        if (presenter != null) {
            presenter.checkAvailability(l);
        }
    }

    @Override
    public void setCount(int total) {
        if (hintView != null) {
            hintView.setVisibility((total > 0) ? View.VISIBLE : View.GONE);
        }
        if (richTextView != null && total > 0) {
            if (total == 1) {
                // The colour goes in as "#" plus dragDirection in hex. For example, 255 becomes
                // "#ff", with no zero padding.
                richTextView.setText(String.format(getResources().getString(StringRes.format_single_count), "#" + Integer.toHexString(dragDirection)));
            } else {
                String binderCountStr = String.format(getResources().getString(StringRes.format_count),
                        "#" + Integer.toHexString(dragDirection),
                        total);
                richTextView.setText(binderCountStr);
            }
        }
    }

    @Override
    public void showShareDialog(BinderFile file,
            List<Page> pages, String bid,
            String pid, String title) {
        if (presenter != null && !presenter.handleShare(bid, pid, title)) {
            ExportManager.getInstance().reset();
            ExportManager.getInstance().setLifecycle((Lifecycle) presenter);
            ExportManager.getInstance().setActivity(getActivity());
            ChatFileUtils.shareFile((Lifecycle) presenter, file, bid);
        }
    }

    @Override
    public void onProgress(DecoratedFeed chatMessage) {
        AudioItemHolder audioItemView = null;
        if (!(listView == null || chatAdapter2 == null || chatMessage.getFeed() == null)) {
            int pos = chatAdapter2.getItemPosition(chatMessage.getFeed().getId());
            // A header view shifts list positions by one relative to adapter positions.
            if (listView.getHeaderViewsCount() > 0) {
                pos++;
            }
            if (pos >= listView.getFirstVisiblePosition() && pos <= listView.getLastVisiblePosition()) {
                // getChildAt takes an index among visible children, so the first visible position
                // is subtracted.
                View view = listView.getChildAt(pos - listView.getFirstVisiblePosition());
                Object object = view.getTag(IdRes.tag_view_holder);
                if (object != null) {
                    ChatListViewAdapter.ViewHolder holder = (ChatListViewAdapter.ViewHolder)object;
                    audioItemView = holder.detailsPanel;
                }
            }
        }
        // Rows are recycled, so the icon tag must still be this message before its progress is
        // drawn.
        if (audioItemView != null && audioItemView.iconView.getTag() == chatMessage && chatMessage.getFeed() != null) {
            audioItemView.updateProgress(chatMessage);
        }
    }

    // Stores the action items of this binder; a hidden action bar is shown again when new items appear.
    @Override
    public void onActionItemsChanged(List<String> items, boolean forceShow) {
        // Restricted binders keep no stored action items and leave the banner count unchanged.
        if (binder.isRestricted()) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            // Every item gets a trailing comma, e.g. "a,b,". When split, the trailing empty entry
            // is dropped, giving [a, b].
            buffer.append((String) iterator.next() + ",");
        }
        Context context = getContext();
        String hiddenKey = "key_actions_binder_bar_is_hide" + binder.getBoardId();
        Boolean defaultHidden = Boolean.FALSE;
        if ((Boolean) SharedPrefsUtil.get(context, hiddenKey, defaultHidden)) {
            // The previous list is read before the new one overwrites it below.
            String saved = (String) SharedPrefsUtil.get(getContext(), "key_actions_binder_bar" + binder.getBoardId(), "");
            List savedItems = Arrays.asList(saved.split(","));
            SharedPrefsUtil.put(getContext(), "key_actions_binder_bar" + binder.getBoardId(), buffer);
            // The hidden bar is shown again in three cases: the new list strictly grows from the
            // saved one, forceShow is set, or items appear where none were saved.
            if (items.containsAll(savedItems) && !items.equals(savedItems) || forceShow
                    || !TextUtils.isEmpty(buffer) && TextUtils.isEmpty(saved)) {
                SharedPrefsUtil.put(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), defaultHidden);
            } else {
                // While the bar stays hidden, the caller's list is emptied so the banner shows a
                // count of 0.
                items.clear();
            }
        } else {
            SharedPrefsUtil.put(getContext(), "key_actions_binder_bar" + binder.getBoardId(), buffer);
        }
        if (actionBanner != null) {
            actionBanner.setActionItemsNum(items.size());
        }
    }

    public void openTaskBinder(Feed feed, int position) {
        if (feed == null) {
            return;
        }
        Task task = feed.getTask();
        if (task == null) {
            return;
        }
        BinderEntity entity = task.getReferencedEntity();
        if (entity instanceof UserBinder) {
            if (chatController != null && chatController.getNavigator() != null) {
                BinderNavigation navigation = new BinderNavigation((UserBinder) entity);
                navigation.setPosition(position);
                chatController.getNavigator().navigate(null, navigation);
            }
        }
    }

    @Override
    public void setRecipients(List<String> set, List<GroupMembership> a) {
        if (chatAdapter == null) {
            chatAdapter = new PingUserAlertsManager(getActivity(), anchorView);
        }
        chatAdapter.show(binder, set, a, new PingUserAlertsManager.OnBackupUserClickListener() {
            @Override
            public void onBackupUserSelected(UserProfile userProfile) {
                // The invite is checked against the current recipient count, the size of a.
                if (!UserCapUtil.isLimitReached(getContext(), a.size())) {
                    chatViewModel.inviteUser(userProfile.getUserId());
                }
            }
        }, false);
    }

    @Override
    public void setEmojiSet(Emoji emojiset) {
        if (messageInput != null) {
            InputHelper.insert(messageInput, emojiset);
        }
    }

    @Override
    public void setSendEnabled(boolean enabled) {
        if (emptyView2 != null) {
            boolean canShow = presenter.canShowRelationPending();
            Log.i(TAG, "onUserRelationPending: canShow={}", canShow);

            emptyView2.setVisibility(enabled && canShow ? View.VISIBLE : View.GONE);
        }

        if (enabled) {
            if (!presenter.hasEmptyView()) {
                if (headerView2 == null) {
                    headerView2 = LayoutInflater.from(requireContext()).inflate(LayoutRes.header_relation_pending, null);
                }
                // headerAdded keeps the same header from being added to the list twice.
                if (!headerAdded) {
                    listView.addHeaderView(headerView2);
                    headerAdded = true;
                }
            } else {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (!presenter.hasEmptyView()) {
                if (headerView2 != null) {
                    listView.removeHeaderView(headerView2);
                    headerAdded = false;
                }
            } else if (emptyView != null && !binder.isRestricted()) {
                emptyView.setVisibility(View.GONE);
            }
        }
        if (enabled) {
            if (attachmentHelper != null) {
                attachmentHelper.refresh();
            }
        } else {
            // Disabling resets the pending state to 0.
            binderViewModel.getPendingState().setValue(0);
        }
    }

    @Override
    public void showNotice(int code, String message) {
        if (presenter != null && !presenter.handleError(code, message)) {
            UiUtils.showToast(ApplicationDelegate.getAppContext(),
                    StringRes.error_notice);
        }
    }

    @Override
    public void updateParticipantRow(ApiClient.ItemRecord item) {
        if (chatAdapter2 != null) {
            chatAdapter2.updateParticipant(item);
        }
    }
}
