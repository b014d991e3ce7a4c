package com.belrazo.binder.ui.chat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.actionobject.AudioMessagePlayer;
import app.ui.base.PresenterFragment;
import org.greenrobot.eventbus.Subscribe;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.util.Log;
import app.chatconfig.ChatConfig;
import app.chat3.Chat;
import app.chat3.ChatController;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import event.BinderEvent;
import feature.FeatureToggles;
import input.InputHelper;
import input.MentionHelper;
import app.invite.ui.InviteActionView;
import app.chat.item.DecoratedFeed;
import java.util.ArrayList;
import java.util.List;
import app.kit.ApplicationDelegate;
import app.mention2.MentionAdapter;
import app.model.Bot;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.res.FeatureFlags;
import app.res.PluralRes;
import app.res.StringRes;
import util.MentionAdapterUtils;
import app.util4.SharedPrefsUtil;
import app.util4.SnackbarUtils;

/**
 * <p> chat feed view. </p>
 */
public class ChatFragment extends PresenterFragment<ChatPresenter> implements ChatView, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.OnItemActionListener, View.OnTouchListener, AudioMessagePlayer.PlaybackListener, MentionHelper.MentionListener, InputHelper.InputListener, ActionStatusController.ActionListener, ChatRoutingStatusPanel.RoutingActionListener {

    // the item selection bar
    private LinearLayout selectionBar;
    private TextView errorText;
    private InviteActionView actionHandler;

    private MentionAdapter mentionAdapter;
    private ChatController chatController;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout avatarLayout;
    private View dimView;
    private Button retryButton;
    private LinearLayout actionsLayout;
    private MXBinderArchiveBanner archiveBanner;

    private enum PageMode {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    private int selectedCount = 0;
    private DecoratedFeed pendingItem;
    private boolean canceled = false;

    /**
     * Shows the selection bar and adds count to a running total of selected items; hiding resets
     * the total. The total is only kept while errorText exists.
     */
    @Override
    public void setTabVisible(boolean visible, int count) {
        if (selectionBar != null) {
            selectionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (errorText != null) {
            if (visible) {
                // Counts accumulate, e.g. calls with count 2 then 3 show a quantity string for 5.
                selectedCount += count;
                errorText.setText(getResources().getQuantityString(PluralRes.selectedItemsCount, selectedCount, selectedCount));
            } else {
                selectedCount = 0;
            }
        }
    }

    public void setDelegate(InviteActionView delegate) {
        Log.i("ChatFragment", "setDelegate delegate={}", delegate);
        actionHandler = delegate;
    }

    @Override
    public void updateUserTime(GroupMembership member, long timestamp) {

        // Hosts never get a timestamp update, and a null member is ignored.
        if (member == null || member.isHost()) {
            return;
        }
        ChatPresenter p = presenter;
        // Skips the update while the presenter reports it is available; the handler only gets work
        // when no usable presenter is present.
        if (p != null && p.isAvailable()) {
            return;
        }

        List<GroupMembership> users = new ArrayList<>();
        users.add(member);

        // The member goes into a single-element list as the message object, with what 1 and arg1
        // 2; the timestamp travels separately in the message data.
        Message msg = uiHandler.obtainMessage(1, 2, 0, users);

        Bundle data = new Bundle();
        data.putLong("chat_feed_timestamp", timestamp);
        msg.setData(data);

        uiHandler.sendMessage(msg);
    }

    @Override
    public void setMessageSelected(UserBinder message, boolean selected) {
        UiUtils.showShortToastRes(ApplicationDelegate.getContext(), StringRes.messageSelectedToast);
        // Only a deselection is forwarded. A chat subject on the controller takes precedence; the
        // delegate is used only when there is none and the feature flag is on.
        if (!selected) {
            if (chatController != null && chatController.getChatSubject() != null) {
                chatController.getChatSubject().onSelected(new Chat(message));
            } else if (actionHandler != null && FeatureToggles.getInstance().isEnabled(FeatureFlags.delegateActionFeature)) {
                actionHandler.onResult(message);
            }
        }
    }


    /**
     * The progress indicator is hidden before any dialog appears. Only the value 3000 gets the
     * dialog whose positive button reloads members; every other value gets a generic retry dialog.
     */
    @Override
    public void setProgressValue(int value) {
        hideProgress();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        if (value == 3000) {

            builder.setTitle(StringRes.errorDialogTitle)
                    .setMessage(StringRes.errorDialogMessage);
            builder.setNegativeButton(StringRes.dialogNegativeButton,
                    null);
            builder.setPositiveButton(StringRes.dialogPositiveButton,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (presenter != null) presenter.refreshMembers();
                        }
                    }).show();
        } else {
            AndroidUtils.showRetryDialog(requireContext(), null);
        }
    }

    /**
     * Stops the pull-to-refresh spinner, then hands the new feeds to the adapter with a timestamp
     * used as the unread reference.
     */
    @Override
    public void setListItems(List<Feed> items) {
        refreshLayout.setRefreshing(false);
        if (chatAdapter2 != null) {
            chatAdapter2.updateNextItem();
            UserBinder binder = getUserBinder();
            if (binder != null) {
                long lastTimestamp = binder.getFirstUnreadFeedTimestamp();
                // Falls back from the first unread feed time to the last accessed time. If both
                // are zero or negative, the saved list position is reset to the top.
                if (lastTimestamp <= 0) {
                    lastTimestamp = binder.getAccessedTime();
                }
                if (lastTimestamp <= 0) {
                    lastPosition = 0;
                }

                chatAdapter2.setFeedList(items, lastTimestamp);
            }
            chatAdapter2.notifyDataSetChanged();
        }
        // The unread indicator is refreshed one second later, after the list has had time to lay
        // out the new items.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator2();
            }
        }, 1000);

        // A feed queued by removeItemView is handled first. Otherwise a pending cancel scrolls to
        // the bottom and clears its flag so it fires once.
        if (feedItem != null) {
            updateFolder(feedItem, false);
        } else if (canceled) {
            hideDialogs();
            canceled = false;
        }
        checkOpenIn();
    }

    @Override
    public void showItemDetail(Feed itemView) {
        Log.d("ChatFragment", "startRecording");
        if (itemView == null) {
            Log.e("ChatFragment", "startRecording recordingFeed = null");
            return;
        }

        // Starting a recording first stops any audio playback and locks the screen orientation. It
        // also resets the click time and starts the timer handler with message 0.
        pendingItem = DecoratedFeed.wrap(itemView);
        if (pendingItem != null) {
            recording = true;
            if (null != attachmentMenu) {
                attachmentMenu.stopPlaying();
            }
            AndroidUtils.lockOrientation(true, getHostActivity());
            VoiceRecorder.getInstance().startRecording();
            lastClickTime = 0;
            timerHandler.sendEmptyMessage(0);
            // The blink effect runs only for the default input layout style.
            if (isDefaultStyle()) {
                startBlink();
            }
        }
    }

    @Override
    public void removeItemView(Feed item) {
        // Only records the feed; it is acted on during the next setListItems.
        feedItem = item;
    }

    @Override
    public void hideDialogs() {
        if (listView != null && chatAdapter2 != null) {
            // Scrolls to the last item; this needs both the list and the adapter.
            listView.smoothScrollToPosition(getTotalItemCount() - 1);
        }
    }

    @Override
    public void setMessageRead(UserBinder itemView, boolean success) {
        if (null != attachmentHelper) {
            // Progress is set to 200 on success and 0 on failure before the helper refreshes.
            attachmentHelper.setProgress(success ? 200 : 0);
            attachmentHelper.refresh();
        }
    }

    @Override
    public void setUsers(List<GroupMembership> users) {
        MentionAdapterUtils.setUsers(mentionAdapter, users);
    }

    @Override
    public void setGroups(List<Bot> groups) {
        MentionAdapterUtils.setGroups(mentionAdapter, groups);
    }

    @Override
    public void setItemStatus(int status, UserBinder itemView, boolean isGlobal) {
        showConfirmRemoveDialog(itemView, status, isGlobal);
    }

    @Override
    public void setButtonsEnabled(boolean isMove, boolean enable) {
        if (archiveBanner == null) {
            return;
        }
        // The banner is shown when either flag is true; only enable controls the auto-archived
        // state.
        archiveBanner.setVisibility((isMove || enable) ? View.VISIBLE : View.GONE);
        archiveBanner.setAutoArchived(enable);
    }

    @Override
    public void clearMessages() {
        SnackbarUtils.showStringResAtBottom(contentView, StringRes.messagesClearedNotice, 0);
    }

    @Override
    public void setMessageState(UserBinder messageView) {
        UiUtils.showShortToastRes(ApplicationDelegate.getContext(), StringRes.messageStateToast);
    }

    /**
     * Removes each given feed from the adapter, then notifies the adapter once. A null or empty
     * list, or no adapter, does nothing.
     */
    @Override
    public void showItems(List<Feed> items) {
        Log.i("ChatFragment", "notifyItemsDeleted {}", items);
        if (chatAdapter2 == null) {
            return;
        }

        if (items == null || items.isEmpty()) {
            return;
        }

        for (Feed item : items) {
            // Playback of a feed is stopped before that feed is removed, so the player is not left
            // attached to a missing item.
            if (attachmentMenu != null && attachmentMenu.isPlayingIn(item)) {
                stopPlaybackAndHide();
            }
            chatAdapter2.removeFeed(item);
        }

        chatAdapter2.notifyDataSetChanged();
    }

    @Override
    public void showStatus(String status) {

    }

    @Override
    public void setLoading(boolean cancelable) {
        // The notice text depends on whether the load can be cancelled.
        int msgId = cancelable ? StringRes.cancelableLoadingNotice
                : StringRes.loadingNotice;

        SnackbarUtils.showStringResAtBottom(contentView, msgId, 0);
    }

    @Subscribe
    public void processEvents(BinderEvent event) {
        // Every binder event is passed on as a binder update, whatever its type.
        onBinderUpdated(event.getBinder());
    }

    @Override
    public void setLoadingMore(boolean isLoading) {
        if (binderViewModel != null) {
            binderViewModel.setFlag(isLoading);
        }
    }

    @Override
    public void hideRefreshIndicator() {
        UiUtils.showShortToastRes(ApplicationDelegate.getContext(), StringRes.refreshToast);
    }

    @Override
    public void showWarning(int errorCode, String errorMessage) {

    }

    @Override
    public void hideEmptyState() {
        UiUtils.showShortToastRes(ApplicationDelegate.getContext(), StringRes.emptyStateToast);
    }


    private void showRecordingPage(Feed recordingFeed) {
        if (recordingFeed == null) {
            return;
        }
        openMessagePage(recordingFeed, PageMode.RECORDING_PAGE);
    }

    private void openChatDetail() {
        UiUtils.startStackActivityWithFragmentClass(getContext(), Navigator.getActivityClass(8), CollectionUtils.class, super.getArguments());
    }

    /**
     * Only feed types 200, 201 and 606 count as failed; every other type does not.
     */
    private boolean isFailedStatus(DecoratedFeed item) {
        switch (item.getFeedType()) {
            case 200:
            case 201:
            case 606:
                return true;
        }
        return false;
    }

    private boolean isDefaultStyle() {
        return ChatConfig.InputLayoutStyle.STYLE_DEFAULT == getPageStyle();
    }

    private void hideActionsBar(View view) {
        // The hidden flag is stored per board, by appending the board id to the key, so hiding the
        // bar in one binder does not hide it in others.
        SharedPrefsUtil.putValue(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), true);
    }

    private boolean onMenuItemClicked(DecoratedFeed item, MenuItem menu) {
        // Always reports the click as consumed.
        handleMenuItem(menu, item);
        return true;
    }

    private ListView listView;

    ListView listView;
    private Handler uiHandler;
    private LinearLayout selectionPanel;
    /**
     * Starts at 2; the meaning of each mode value is given by the code that reads it.
     */
    private int inputMode = 2;
    private boolean keyboardOpen = false;
    private float fraction = 0f;

    private int lastPosition = 0;

    ChatFeedAdapter chatAdapter2;
    // feed revealed again after the next list update
    private Feed feedItem = null;
    private long lastClickTime = 0;
    private boolean recording;
    private AudioMessagePlayer attachmentMenu;
    private ActionStatusController attachmentHelper;

    private ChatFeedViewModel binderViewModel;

    private UserBinder binder;
}
