package com.belrazo.binder.ui.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;
import androidx.databinding.Observable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.TipPopup;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.TimerDialog;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.actionobject.AudioMessagePlayer;
import addfile.FileImportFragment2;
import app.ui.base.PresenterFragment;
import bus.MessageBus;
import app.chatconfig.ChatConfig;
import app.chat.item.DecoratedFeed;
import app.chat3.ChatController;
import app.meetings.model.BusEvent;
import com.belrazo.binder.ui.chat.ChatFeedViewModel;
import input.InputHelper;
import input.MentionHelper;
import app.kit.ApplicationDelegate;
import app.core.UserItem;
import app.model.BinderEntity;
import app.model.Binder3;
import app.model.BinderTransaction;
import app.model.Document2;
import app.model.Feed;
import model.MeetBroadcast;
import app.model.Page;
import model.User;
import app.model.UserBinder;
import app.model.WorkflowTask;
import observer.ChatStateObserver;
import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.StringRes;
import theme.ThemeUtils;
import time.TimeFormat;
import app.util4.LinkPreviewUtil;
import com.belrazo.binder.ui.chat.BinderViewModel;

public class ChatFragment extends PresenterFragment<ChatPresenter> implements ChatView,
        View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.OnItemActionListener, View.OnTouchListener,
        AudioMessagePlayer.PlaybackListener, MentionHelper.MentionListener, InputHelper.InputListener, InputHelperView.InputHelperListener ,ChatRoutingStatusPanel.RoutingActionListener{

    private static int sPageSize = 20;

    private static final String TAG = "ChatFragment";
    private static final String DLG_TAG_DEL_MESSAGE = "delete_chat_message_dlg";
    private static final String DLG_CANCEL_UPLOADING = "cancel_uploading_dlg";

    private FileImportFragment2 adapter;
    ListView listView;
    ChatFeedAdapter chatAdapter;
    private SwipeRefreshLayout refreshLayout;
    private BinderViewModel binderViewModel;
    private ChatFeedViewModel feedViewModel;
    private AlertDialogFragment dialogFragment;
    private String binderId;
    private UserBinder binder;
    private ChatController chatController;
    private ChatConfig chatConfig;
    private ChatStateObserver stateObserver;
    private InputHelper inputHelper;
    private InputHelperView inputHelperView;
    private ChatMenuHelper menuHelper;
    private ChatScrollHelper scrollHelper;
    private TipPopup tipPopup;
    private TimerDialog recordingPopup;
    private DecoratedFeed selectedFeed;
    private ContextThemeWrapper themeContext;
    private Handler uiHandler;

    private View loadingView;
    private LinearLayout newMessagesLayout;
    private TextView errorText;
    private Button retryButton;
    private MXActionBanner actionBanner;
    private MXBinderArchiveBanner archiveBanner;
    private View emptyView;
    private View emptyActionView;
    private FlexibleRichTextView emptyText;
    private LinearLayout bannerContainer;
    private ChatRoutingStatusPanel acdBanner;

    private LinearLayout bottomBarLayout;
    private LinearLayout emojiPanel;
    private LinearLayout attachPanel;
    private CheckableImageButton emojiToggle;
    private Button moreButton;
    private View inputDivider;
    private View inputShadow;
    private View contentView;
    private View inputLayout;
    private ImageView attachIcon;
    private View toolbarView;
    private View maskView;
    private MaterialCardView pinnedCard;
    private FlexibleRichTextView pinnedText;
    private View pinnedDivider;
    private Button sendButton;
    private MaterialButton textOrVoiceButton;
    private LinearLayout actionsLayout;
    private EmojiconAutoMentionedTextView messageInput;
    private TextView hintText;
    private TextView unreadCountText;
    private TextView statusText;
    private LinearLayout statusLayout;
    private TextView bannerText;
    private LinearLayout replyLayout;
    private float downX;
    private LinearLayout labelLayout;
    private TextView titleText;
    private float downY;
    private RelativeLayout recordingLayout;
    private TextView titleText2;
    private boolean isFirstLoad;
    private ImageView recordIcon;
    private View overlayView;
    private RelativeLayout avatarLayout;
    private boolean hasPendingEdit;
    private ImageView closeButton;
    private ProgressBar progressBar;
    private boolean isPaused;
    private TextView cancelHintText;
    private Button holdToTalkButton;
    private TextView archiveText;
    private View bannerLayout;
    private Button joinButton;

    private int inputMode = 2;
    private Map<User, Long> readTimestamps = new HashMap<User, Long>();
    private long lastRefreshTime = 0;
    private DecoratedFeed pendingFeed = null;
    private Binder3 pendingFile = null;
    private Page pendingLink = null;
    private Feed editingItem = null;
    private String draftText = null;
    private boolean hasMore = false;

    private float fraction = 0.0F;
    private float cancelX = 0.0F;
    private int[] screenLocation = new int[2];
    private int keyboardHeight = 0;
    private int scrollOffset = 0;

    private AlphaAnimation fadeAnimation;
    private View headerView;
    private boolean headerAdded = false;

    private boolean chatEnabled = true;
    private boolean canSend = false;

    private boolean hasRecording = false;
    private boolean isLoadingMore = false;
    private Feed replyingFeed = null;
    private boolean isScrolling = false;
    private int unreadCount = 0;
    private boolean isFirstVisible = false;
    private int lastVisiblePosition = 0;

    /**
     * Reacts only to the application's status observable; other observables sharing this callback
     * are ignored.
     */
    private Observable.OnPropertyChangedCallback officeStatusListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            if (observable == ApplicationDelegate.getInstance().getStatusObservable()) {

                if (acdBanner != null) {
                    acdBanner.refreshStatus();
                }
                Log.d(TAG, "Office status changed");
                if (presenter != null) {
                    presenter.scrollToBottom();
                }

            }
        }
    };

    private void handleDialogAction(int statusCode, Feed feed, DialogInterface dialog, int which) {
        if (statusCode == 163) {
            Document2 esignFile = feed.getOriginalSignatureFile();
            if (esignFile != null) {
                if (!esignFile.isFinalized()) {
                    Intent intent = ESignActivity.createEditIntent(requireContext(), esignFile.getObjectId(), esignFile,
                            null, null, 4, true, null);
                    startActivity(intent);
                }
            }
        } else if (statusCode == 162) {
            BinderTransaction transaction = feed.getTransaction();
            if (transaction != null && !transaction.isPastDraft()) {
                Intent intent = NewActionActivity.intentForTransaction(requireContext(), transaction.getObjectId(), transaction, -1);
                startActivity(intent);
            }
        } else if (statusCode == 151) {
            WorkflowTask todo = feed.getTodo();
            if (todo != null && !todo.isCompleted()) {
                Intent intent = NewActionActivity.intentForTodo(requireContext(), todo.getObjectId(), todo, 0);
                startActivity(intent);
            }
        }
    }

    private long lastClickTime = 0L;

    private void showItemMenu(DecoratedFeed decoratedFeed, boolean isApp) {
        if (decoratedFeed != null) {
            // Types 10 and 20 do not navigate to a flow.
            if (!decoratedFeed.isType10Or20()) {
                Feed feed = decoratedFeed.getFeed();
                Navigator.navigateToFlowFromFeed(getHostActivity(), feed, isApp);
            }
        }
    }

    private boolean keyboardOpen = false;

    private boolean isRecordingNow = false;
    /**
     * The presenter is marked busy while the keyboard is open.
     */
    private void setKeyboardVisible(boolean open) {
        this.keyboardOpen = open;
        if (presenter != null) {
            presenter.setBusy(open);
        }
    }

    private void bindTextOrVoiceButton(View view, boolean allowVoice) {
        textOrVoiceButton= view.findViewById(IdRes.btn_text_or_voice);
        if (!canStartVoiceNote()){
            textOrVoiceButton.setVisibility(View.GONE);
        }
        // Outside the default style the button only toggles between text and voice; none of the
        // gesture or hold-to-talk handling below is installed.
        if (!isDefaultStyle()){
            textOrVoiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setRecordingMode(!isRecordingNow);
                }
            });
            return;
        }

        final TextView textView = view.findViewById(IdRes.tv_hold_to_talk);
        setRecordingMode(false);
        if (textView != null) {
            // Tinting the compound drawable is applied on API 29 and above only; passing null
            // removes a tint left over from dark mode.
            if(Build.VERSION.SDK_INT >= 29){
                if(AndroidUtils.isDarkMode(ApplicationDelegate.getContext())){
                    TextViewCompat.setCompoundDrawableTintList(textView, ColorStateList.valueOf(Color.WHITE));
                }else{
                    TextViewCompat.setCompoundDrawableTintList(textView, null);
                }
            }
            textView.setOnTouchListener(new View.OnTouchListener() {
                float lastX = 0f;
                float touchX = 0f;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastX = event.getRawX();
                            // touchX keeps the position of the first press until it is cleared, so
                            // the cancel distance is measured from where the gesture began, not
                            // from the last move.
                            if (touchX == 0) {
                                touchX = lastX;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:

                            if (recording && hasRecording) {
                                float offset = lastX - event.getRawX(); // 手指位移
                                animateSlide(offset);
                                lastX = event.getRawX();
                                // sliding a third of the screen width away cancels the recording
                                boolean cancel = event.getRawX() - touchX < -(UiUtils.getScreenSize(getHostActivity()).width / 3.0f);
                                if(getPageStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC) {
                                    cancel = event.getRawX() - touchX > (UiUtils.getScreenSize(getHostActivity()).width / 3.0f);
                                }
                                if (cancel) {
                                    discardRecording();
                                    if (touchX != 0) {
                                        touchX = 0;
                                        animateHideInput();
                                    }
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (touchX != 0) {
                                touchX = 0;
                                animateHideInput();
                            }
                            break;
                    }
                    return true;
                }
            });
        }

        if (textOrVoiceButton != null) {
            final GestureDetectorCompat detector = new GestureDetectorCompat(getHostActivity(),
                    new GestureDetector.OnGestureListener() {
                        @Override
                        public boolean onDown(MotionEvent e) {
                            return false;
                        }

                        @Override
                        public void onShowPress(MotionEvent e) {

                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            return false;
                        }

                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                            return false;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            // While a locked recording is running, a long press must not start a
                            // second, hold-to-talk recording on top of it.
                            if (hasRecording) {
                                return;
                            }
                            if (!checkRecordAudioPermission()) {
                                return;
                            }

                            // A queued reset from an earlier gesture would otherwise fire
                            // mid-recording and switch the input back to text mode.
                            timerHandler.removeMessages(MSG_TIMER_RESET_RECORDING);
                            // hasPendingEdit marks a hold-to-talk recording: only with it set do
                            // MOVE events drive the slide-to-cancel overlay and UP schedule the
                            // stop.
                            hasPendingEdit = true;
                            hasRecording = false;
                            isLoadingMore = false;
                            if (!isRecordingNow) {
                                setRecordingMode(true);
                            }
                            updateSendIcon(103);
                            preStartRecording();
                            alignOverlayToButton();
                            closeButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                            return false;
                        }
                    });
            detector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // isLoadingMore acts as a re-entry guard here: a second confirmed tap is
                    // ignored until one of the recording paths clears it.
                    if(isLoadingMore) {
                        return false;
                    }
                    isLoadingMore = true;
                    if (hasRecording) {
                        if (recording) {
                            stopRecording();
                        }
                        hasPendingEdit = false;
                        hasRecording = false;
                        isLoadingMore = false;
                        setRecordingMode(false);
                    }else {
                        setRecordingMode(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!checkRecordAudioPermission()) {
                        return false;
                    }
                    if (recording) {
                        stopRecording();
                        hasPendingEdit = false;
                        hasRecording = false;
                        isLoadingMore = false;
                        setRecordingMode(false);
                        return true;
                    }

                    // Double tap starts a locked recording: hasRecording is set and hasPendingEdit
                    // cleared, so lifting the finger does not end it.
                    timerHandler.removeMessages(MSG_TIMER_RESET_RECORDING);
                    hasPendingEdit = false;
                    hasRecording = true;
                    isLoadingMore = false;
                    if (!isRecordingNow) {
                        setRecordingMode(true);
                    }
                    updateSendIcon(104);
                    preStartRecording();
                    return true;
                }


                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            textOrVoiceButton.setOnTouchListener(new View.OnTouchListener() {
                float lastX = 0f;
                float touchX = 0f;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // The button and avatar positions are captured once, on the first touch after
                    // layout, and kept as the resting positions for the slide animation; a value
                    // of exactly 0 is treated as not yet captured.
                    if(fraction == 0){
                        fraction =  textOrVoiceButton.getX();
                    }
                    if(cancelX== 0){
                        cancelX = avatarLayout.getX();
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (!recording) {
                                lastX = event.getRawX();
                                if (touchX == 0) {
                                    touchX = lastX;
                                }
                                if(presenter != null) {
                                    presenter.setTypingIndicator(true);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (recording) {
                                if (hasPendingEdit) {
                                    float offset = lastX - event.getRawX(); // 手指位移
                                    showOverlay(offset);
                                    lastX = event.getRawX();
                                    // Cancelling needs a slide of more than a third of the screen
                                    // width; for a 1080 px wide screen that is 360 px. The default
                                    // style cancels sliding left, the classic style sliding right.
                                    boolean cancel = event.getRawX() - touchX < -(UiUtils.getScreenSize(getHostActivity()).width / 3.0f);
                                    if(getPageStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC) {
                                        cancel = event.getRawX() - touchX > (UiUtils.getScreenSize(getHostActivity()).width / 3.0f);
                                    }
                                    if (cancel) {
                                        discardRecording();
                                        // touchX is reset to 0 so the hide animation runs only
                                        // once, even if later MOVE or UP events arrive.
                                        if (touchX != 0) {
                                            touchX = 0;
                                            animateHideInput();
                                        }
                                    }
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (hasPendingEdit) {
                                // Release is handled 300 ms later instead of immediately, so a
                                // double tap that locks recording (hasRecording set in
                                // onDoubleTap) can arrive first and make the delayed message
                                // return early without stopping.
                                timerHandler.sendEmptyMessageDelayed(MSG_TIMER_RECORD_AUDIO_TOUCH_UP, 300);
                                if (touchX != 0) {
                                    touchX = 0;
                                    animateHideInput();
                                }
                            }
                            if (!recording) {
                                if(presenter != null) {
                                    presenter.setTypingIndicator(false);
                                }
                            }
                            closeButton.setVisibility(View.GONE);
                            break;
                    }
                    // Every event is also fed to the gesture detector after the manual handling,
                    // so long press, tap and double tap are recognised from the same stream;
                    // returning true keeps this view receiving the rest of the gesture.
                    detector.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d(TAG, "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }

        // The close button is added directly to the window's decor view at 88 dp square, so it can
        // be drawn over the whole chat layout while recording; it starts hidden and is shown on
        // long press.
        closeButton = new ImageView(this.getContext());
        closeButton.setImageResource(DrawableResources.ic_clear_white_40dp);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        final Drawable upArrow = ResourcesCompat.getDrawable(getResources(), DrawableResources.icon_layer, null);
        // LightingColorFilter multiplies by black and adds the themed button colour, so the layer
        // drawable ends up as a flat fill of that colour.
        upArrow.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeUtils.resolveColor(getContext(), ColorRes.colorButtonNormal, 0)));
        closeButton.setBackground(upArrow);
        closeButton.setColorFilter(ThemeUtils.resolveColor(getContext(), ColorRes.colorTextNormal, 0));
        ViewGroup viewGroup = (ViewGroup) getHostActivity().getWindow().getDecorView();
        viewGroup.addView(closeButton, UiUtils.dpToPx(getHostActivity(), 88.0F), UiUtils.dpToPx(getHostActivity(), 88.0F));
        closeButton.setVisibility(View.GONE);
    }

    private static final int MSG_TIMER_SET_READONLY = 2;
    private static final int MSG_TIMER_RESET_RECORDING = 3;
    private static final int MSG_TIMER_RECORD_AUDIO_TOUCH_UP = 4;
    private static final int MSG_TIMER_PREFETCH_LINK_PREVIEW = 5;

    private Handler timerHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // recording timer tick; stops the recording once the time limit is reached
                    long nowMS = System.currentTimeMillis();
                    // The start time is taken lazily on the first tick, so whoever begins a
                    // recording must reset lastClickTime to 0 beforehand, or the elapsed time
                    // carries over from the previous recording.
                    if (lastClickTime == 0) {
                        lastClickTime = nowMS;
                    }
                    long delta = nowMS - lastClickTime;
                    // The limit is 59.8 seconds measured from the first tick, not a full minute;
                    // with ticks every 200 ms, the last tick that still updates the label lands
                    // just under 59.8 s, so the recording stops before the minute display would
                    // roll over.
                    if (delta >= (59 * 1000 + 800)) {
                        if(!isDefaultStyle()) {
                            // In the non-default input style the popup's start is triggered at the
                            // time limit, right before the recording is stopped.
                            recordingPopup.start();
                        }
                        stopRecording();
                    } else if (recording) {
                        if(isDefaultStyle() && titleText2 != null) {
                            titleText2.setText(TimeFormat.format(delta, "m:ss"));
                        }
                        // Re-posts itself only while recording is still true; once stopRecording
                        // clears that flag, the tick loop ends without needing removeMessages.
                        sendMessageDelayed(obtainMessage(0), 200);
                    }
                }
                break;
                case MSG_TIMER_SET_READONLY:
                   presenter.setReadOnly(true);
                    break;
                case MSG_TIMER_RESET_RECORDING:
                    // Drops any duplicate reset still queued so the mode switch runs once; the
                    // condition below is always true because both flags were just cleared.
                    timerHandler.removeMessages(MSG_TIMER_RESET_RECORDING);
                    hasPendingEdit = false;
                    hasRecording = false;
                    isLoadingMore = false;
                    if (!(hasPendingEdit || hasRecording)) {
                        setRecordingMode(false);
                    }
                    break;
                case MSG_TIMER_RECORD_AUDIO_TOUCH_UP:
                    timerHandler.removeMessages(MSG_TIMER_RECORD_AUDIO_TOUCH_UP);
                    // A locked recording, started by double tap, survives the finger lifting; only
                    // the press-and-hold recording is stopped here.
                    if (hasRecording) {
                        return;
                    }
                    if (recording) {
                        stopRecording();
                    }
                    hasPendingEdit = false;
                    hasRecording = false;
                    isLoadingMore = false;
                    setRecordingMode(false);
                    break;
                case MSG_TIMER_PREFETCH_LINK_PREVIEW:
                    // Runs on the main looper, so reading the input text here is on the UI thread;
                    // only the first URL in the text is previewed, and empty text or no URL skips
                    // the fetch.
                    String content = messageInput.getText().toString();
                    String firstUrl = LinkPreviewUtil.findFirstUrl(content);
                    if (!TextUtils.isEmpty(firstUrl)) {
                        LinkPreviewUtil.fetchPreview(firstUrl, new LinkPreviewUtil.Callback() {
                        @Override
                        public void onLoaded(LinkPreviewUtil.Preview preview) {
                            // The result replaces any earlier preview; errors leave the previous
                            // cached preview in place.
                            cachedLink = preview;
                        }
                        @Override
                        public void onError() { }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private LinkPreviewUtil.Preview cachedLink;

    private void updateComposeBar() {
        if (actionsLayout == null || sendButton == null) {
            return;
        }
        // The keyboard is hidden first in both branches; the selected state of the send button
        // decides whether the action row is shown or the attachment list scrolls back to the top.
        UiUtils.hideKeyboardForView(messageInput.getContext(), messageInput);
        if (sendButton.isSelected()) {
            messageInput.requestFocus();
            actionsLayout.setVisibility(View.VISIBLE);
            if (emojiPanel != null && emojiToggle != null) {
                // Opening the action row closes the emoji panel so the two are never shown
                // together.
                if (emojiToggle.isChecked()) {
                    emojiToggle.setChecked(false);
                    emojiPanel.setVisibility(View.GONE);
                }
            }
        } else {
            actionsLayout.setVisibility(View.GONE);

            if (adapter != null) {
                adapter.scrollToTop();
            }
        }
    }

    private void postUiEvent() {
        BusEvent event = new BusEvent(215);
        MessageBus.getDefault().post(event);
    }

    private AudioMessagePlayer attachmentMenu;
    private void showAttachmentMenu(DecoratedFeed decoratedFeed) {
        // The player is created on first use; if creation still leaves it null, the toggle is
        // skipped.
        if (attachmentMenu == null) {
            initMentionHelper();
        }
        if (attachmentMenu != null) {
            attachmentMenu.toggle(decoratedFeed);
        }
    }

    private boolean recording;
    private void showItemAction(DecoratedFeed decoratedFeed, View view) {
        // Item actions are ignored while a recording is in progress.
        if (decoratedFeed != null && !recording) {
            // When a pinned controller exists, the tap goes to its avatar handling and the mention
            // and label changes below are skipped.
            if (chatController != null && chatController.getPinned() != null) {
                Feed feed = decoratedFeed.getFeed();
                User actor = feed.getActor2();
                UserItem item = new UserItem(actor);
                chatController.getPinned().onAvatarClick(view, item);
                return;
            }
            // Restricted feeds are not inserted as mentions, but the label row is still shown.
            if(!decoratedFeed.isRestricted()){
                insertMention(decoratedFeed.getFeed());
            }
            labelLayout.setVisibility(View.VISIBLE);
             if(!isDefaultStyle() && canStartVoiceNote()){
                bannerLayout.setVisibility(View.VISIBLE);
                holdToTalkButton.setVisibility(View.INVISIBLE);
                textOrVoiceButton.setIconResource(DrawableResources.ic_clear_white_40dp);
            }
        }
    }

    private void showCancelUploadDialog(Feed feed) {
        if (feed == null) {
            return;
        }
        AlertDialogFragment.Builder fragmntBuilder = new AlertDialogFragment.Builder(requireContext());

        String message = ApplicationDelegate.getStringResource(StringRes.cancel_uploading_message);
        fragmntBuilder.setMessage(message);
        fragmntBuilder.setPositiveButton(StringRes.cancel_uploading_confirm, this);
        fragmntBuilder.setNegativeButton(StringRes.cancel, this);

        // The object and item ids travel in the dialog arguments so the click callback on this
        // fragment can tell which feed the choice applies to.
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        fragmntBuilder.setArguments(args);
        dialogFragment = fragmntBuilder.build();
        super.showDialogFragment(dialogFragment, DLG_CANCEL_UPLOADING);
    }
    private void showDeleteChatMessageDialog(Feed feed) {
        if (feed == null) {
            return;
        }
        AlertDialogFragment.Builder fragmntBuilder = new AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getStringResource(StringRes.delete_chat_message_title);
        String message = ApplicationDelegate.getStringResource(StringRes.delete_chat_message_content);
        fragmntBuilder.setTitle(title);
        fragmntBuilder.setMessage(message);
        fragmntBuilder.setPositiveButton(StringRes.delete, this);
        fragmntBuilder.setNegativeButton(StringRes.cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        fragmntBuilder.setArguments(args);
        super.showDialogFragment(fragmntBuilder.build(), DLG_TAG_DEL_MESSAGE);
    }

    private void showDeleteMessageAlert(Feed feed) {
        if (feed == null) {
            return;
        }
        AlertDialogFragment.Builder fragmntBuilder = new AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getStringResource(StringRes.delete_message_title);
        String message = ApplicationDelegate.getStringResource(StringRes.delete_message_content);
        fragmntBuilder.setTitle(title);
        fragmntBuilder.setMessage(message);
        fragmntBuilder.setPositiveButton(ApplicationDelegate.getStringResource(StringRes.delete), this);
        fragmntBuilder.setNegativeButton(ApplicationDelegate.getStringResource(StringRes.cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        fragmntBuilder.setArguments(args);
        super.showDialogFragment(fragmntBuilder.build(), DLG_TAG_DEL_MESSAGE);
    }

    private void showConfirmDialog(Feed feed, String dialogTag) {
        if (feed == null) {
            return;
        }
        AlertDialogFragment.Builder fragmntBuilder = new AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getStringResource(StringRes.confirm_title);
        String message = ApplicationDelegate.getStringResource(StringRes.confirm_message);
        fragmntBuilder.setTitle(title);
        fragmntBuilder.setMessage(message);
        fragmntBuilder.setPositiveButton(ApplicationDelegate.getStringResource(StringRes.delete), this);
        fragmntBuilder.setNegativeButton(ApplicationDelegate.getStringResource(StringRes.cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        fragmntBuilder.setArguments(args);
        super.showDialogFragment(fragmntBuilder.build(), dialogTag);
    }


    private void setPendingItems(MeetBroadcast meetProxy) {
        List<Binder3> binderList = new ArrayList<>();
        List<Page> pageList = new ArrayList<>();
        for (BinderEntity entity : meetProxy.getEntities()) {
            if (entity instanceof Binder3) {
                binderList.add((Binder3) entity);
            } else if (entity instanceof Page) {
                pageList.add((Page) entity);
            }
        }
        // Only the first file is kept; a page is used only when the broadcast holds no file, and
        // entities of other types are ignored. Any pending feed is dropped before the options are
        // shown.
        if (!binderList.isEmpty()) {
            pendingFile = (Binder3) binderList.get(0);
        } else if (!pageList.isEmpty()) {
            pendingLink = (Page) pageList.get(0);
        }
        pendingFeed = null;
        showMoreOptions();
    }

}
