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
import addfile.FileImportOptionsFragment;
import app.ui.base.PresenterFragment;
import org.greenrobot.eventbus.EventBus;
import app.chatconfig.ChatConfig;
import app.chat.item.DecoratedFeed;
import app.chat3.ChatController;
import app.meetings.model.BusEvent;
import com.belrazo.binder.ui.chat.ChatFeedViewModel;
import input.InputHelper;
import input.MentionHelper;
import input.Emoji;
import app.kit.ApplicationDelegate;
import app.core.UserItem;
import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.BinderTransaction;
import app.model.SignDocument;
import app.model.Feed;
import app.model.Page;
import app.model.UserBinder;
import app.model.WorkflowTask;
import observer.ChatStateObserver;
import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.StringRes;
import theme.ThemeUtils;
import app.time.TimeFormat;
import app.util4.LinkPreviewUtil;
import com.belrazo.binder.ui.chat.BinderViewModel;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import com.talmelor.service.docusign.NewEnvelopeActivity;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import feature.FeatureToggles;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.model.BinderFile;
import app.model.FeedItem;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.Resource;
import org.parceler.Parcels;
import app.res.FeatureFlags;
import app.res.LayoutRes;
import app.boardlist.SelectBinderFragment;
import binder.folder.select.SelectFolderFragment;
import app.util4.ActorNameUtils;
import app.util4.BinderUtil;
import android.Manifest;
import android.view.MenuItem;
import androidx.fragment.app.FragmentActivity;
import com.belrazo.binder.ui.common.ViewHelper;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import app.core.KeyValueCache;
import app.ui.listener.ResultCallback;
import app.util6.CollectionUtils;
import app.conversation.settings.ConversationSettingsFragment;
import extension.ChatExtension;
import app.link.LinkUtils;
import app.meet.config.MeetFeatureConfig;
import app.model.Board;
import app.model.SignatureFile;
import app.model.Task;
import app.meet.ui.OptionAdapter;
import permission.PermissionRequester;
import app.todo.ui.ReminderDialogs;
import app.sync.SessionManager;
import share.TextShareHelper;
import app.util4.PageDrawUtils;
import app.util4.StatusMessages;
import app.util4.ToastUtils;
import app.util4.BinderActionUtil;
import android.net.Uri;
import androidx.lifecycle.ViewModelProvider;
import com.google.gson.Gson;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;
import java.io.File;
import app.chat.callback.ChatCallback;
import app.chat.item.MediaState;
import app.invite.ui.InviteActionView;
import app.conversation.ResendInviteFragment;
import app.model.Base;
import app.model.BinderReference;
import app.model.PositionComment;
import app.model.UserBoard;
import app.ui.base.Presenter;
import app.util4.AppViewModelFactory;
import app.util4.FileUriUtils;
import app.util4.ItemLookup;
import android.view.Menu;
import androidx.appcompat.widget.PopupMenu;
import app.meet3.MyProfileInteractorImpl;
import app.model.ReferenceEntry;
import panel.ChatPanel;
import app.util4.BoardMeetUtil;
import app.util4.ChatFileUtils;
import util.FeedPermissionChecker;
import com.belrazo.binder.ui.util.FeedUtil;
import util.ObjectUtil;
import app.util4.PageListUtils;
import util.PermissionUtil;
import app.util4.WorkflowUtil;
import android.media.MediaMetadataRetriever;
import android.text.Editable;
import android.text.Selection;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.PrefsHelper;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.util.IOUtilsCompat;
import java.io.FileInputStream;
import java.io.IOException;
import docusign.DocuSignUtil;
import app.esign.SignatureFragment;
import app.kit.IntentActions;
import app.mention2.MentionAdapter;
import app.model.SignatureRequest;
import app.model.WorkflowStep;
import app.res.PluralRes;
import todo2.TodoDetailsFragment;
import app.util4.FragmentUtil;
import util.MentionUtils;
import app.util4.SharedPrefsUtil;
import android.text.TextWatcher;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import java.util.Arrays;
import java.util.Iterator;
import app.meet3.ApiClient;
import app.meet3.ResultListener;
import app.actionobject.AudioItemHolder;
import app.binder.file.Lifecycle;
import app.overview.adapter.PageItem;
import app.model.UserProfile;
import navigation.BinderNavigation;
import resourceids.DimenIds;
import share.ExportManager;
import app.util4.DownloadHelper;
import app.util4.PostActivityUtil;
import app.util4.UserCapUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.belrazo.binder.ui.page.ContactCardFragment;
import ezvcard.VCard;
import java.net.MalformedURLException;
import java.net.URL;
import app.chat3.Chat;
import meet.join2.MeetJoiner;
import app.meet.impl.MeetSessionInfo;
import app.chat.live.MEPChat;
import app.chat.live.MepClientDelegate;
import res.ClientDelegate;
import app.res.MepClient;
import com.talmelor.pestdaily.R;
import util.BinderUtils;
import app.util4.VCardExporter;
import android.widget.AutoCompleteTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import com.belrazo.binder.ui.common.MemberProfileView;
import org.greenrobot.eventbus.EventBus;
import media.MediaCache;
import app.model.BinderMember;
import res.Ids;
import res.Layouts;
import res.Strings;
import app.resource.LoadResult;
import app.branding.OrgBranding;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.CheckBox;
import com.bumptech.glide.Glide;
import insets.WindowInsetsUtils;
import res.ColorValues;
import app.richtext.ContentItem;
import app.util4.DateTimeUtils;
import org.greenrobot.eventbus.Subscribe;
import app.event.UserBinderEvent;
import app.model.Bot;
import app.util4.SnackbarUtils;

/**
 * The fragment implements the listener interfaces of the adapter, the input helpers, the routing
 * panel and the action controller itself, so each of them calls straight back into it. The
 * presenter field comes from PresenterFragment and is replaced at runtime by setUserBinder, which
 * is why most methods check it for null before use.
 */
public class ChatFragment extends PresenterFragment<ChatPresenter> implements ChatView,
        View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.OnItemActionListener, View.OnTouchListener,
        AudioMessagePlayer.PlaybackListener, MentionHelper.MentionListener, InputHelper.InputListener, ChatRoutingStatusPanel.RoutingActionListener,
        ActionStatusController.ActionListener {

    private static int sPageSize = 20;

    private static final String TAG = "ChatFragment";
    /**
     * Both tag values are compared again as string literals in onPositiveButtonClick, so renaming
     * a constant without changing the literal there breaks the matching confirmation branch.
     */
    private static final String DLG_TAG_DEL_MESSAGE = "delete_chat_message_dlg";
    private static final String DLG_CANCEL_UPLOADING = "cancel_uploading_dlg";

    private FileImportOptionsFragment adapter;
    ListView listView;
    /**
     * Created in onViewCreated and set to null in onDestroy after its listener, playback and
     * resources are released; presenter callbacks can arrive outside that window, so they check it
     * for null first.
     */
    ChatFeedAdapter chatAdapter;
    private SwipeRefreshLayout refreshLayout;
    private ChatFeedViewModel feedViewModel;
    private AlertDialogFragment dialogFragment;
    private String binderId;
    private UserBinder binder;
    private ChatController chatController;
    private ChatConfig chatConfig;
    private ChatStateObserver stateObserver;
    private InputHelper inputHelper;
    private ActionStatusController inputHelperView;
    private ChatMenuHelper menuHelper;
    private ChatScrollHelper scrollHelper;
    private TipPopup tipPopup;
    private TimerDialog recordingPopup;
    private DecoratedFeed selectedFeed;
    /**
     * Built in onCreateView from the organisation branding theme. Once it is set, the getContext
     * override returns it, so inflation and colour lookups made after that point use the branded
     * theme instead of the host's.
     */
    private ContextThemeWrapper themeContext;
    /**
     * Main-looper handler created in onViewCreated. Message 1 carries a member list and updates
     * the reader status bar: arg1 2 adds the members, any other value only removes them. Message 2
     * hides the bar and empties readTimestamps.
     */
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
    private Button joinButton;

    /**
     * Composer mode read by updateInputHint and sendMessage: 0 shows the text-message hint and
     * sends through presenter.showTags, 1 shows the page-comment hint and 2 the annotation hint,
     * and both of those send through createPost. The value is reset to 2 after each send and saved
     * as "chat_option" across recreation.
     */
    private int inputMode = 2;
    /**
     * Maps each member shown in the status bar to the time they were added. It is shared between
     * uiHandler and onDestroy, and both touch it only inside synchronized (this). Entries older
     * than 7000 ms are dropped lazily, at most one per incoming member.
     */
    private Map<GroupMembership, Long> readTimestamps = new HashMap<GroupMembership, Long>();
    /**
     * Time of the last presenter.setBusy(true) sent from typing; onTextChanged sends it again only
     * after REFRESH_MIN_TIME_INTERVAL has passed. sendMessage resets it to 0, so the first
     * keystroke after a send notifies at once.
     */
    private long lastRefreshTime = 0;
    /**
     * pendingFeed, pendingFile and pendingLink hold what showMoreOptions opens once permission is
     * granted. The callers set one of them and clear the others, the callback opens the first
     * non-null one in that order, and each download callback clears its own field when it
     * finishes.
     */
    private DecoratedFeed pendingFeed = null;
    private BinderItem pendingFile = null;
    private Page pendingLink = null;
    /**
     * Non-null while an existing message is being edited. In that state the compose bar shows the
     * cancel view instead of send and voice, sendMessage takes its edit path, and saveDraft skips
     * saving so edited text does not become the draft.
     */
    private Feed editingItem = null;
    /**
     * Text of the message when editing began; the submit click compares the input against it and
     * just ends the edit when nothing changed.
     */
    private String draftText = null;
    /**
     * Becomes true the first time the input contains "@", so presenter.dismissDialog runs once; it
     * is cleared again only when the input becomes empty.
     */
    private boolean hasMore = false;

    /**
     * fraction and cancelX store the rest x of textOrVoiceButton and avatarLayout, captured on the
     * first touch of the voice button while they are still 0. animateHideInput uses them to put
     * the views back after a slide; a stored x of exactly 0 is captured again on the next touch.
     */
    private float fraction = 0.0F;
    private float cancelX = 0.0F;
    private int[] screenLocation = new int[2];
    private int keyboardHeight = 0;
    private int scrollOffset = 0;

    /**
     * Blinking alpha animation started by startBlink on the recording avatar; stopRecording and
     * discardRecording cancel it.
     */
    private AlphaAnimation fadeAnimation;
    private View headerView;
    /**
     * Tracks whether setHeaderVisible has already added headerView, so repeated calls with true do
     * not add the same header twice.
     */
    private boolean headerAdded = false;

    /**
     * Set by setSendButtonVisible and read by canSendMessage; false keeps the send button hidden
     * whatever the other conditions are.
     */
    private boolean chatEnabled = true;
    /**
     * Becomes true once the new-messages banner has been dismissed or its marker has scrolled into
     * view; updateUnreadIndicator2 then keeps the banner hidden.
     */
    private boolean canSend = false;

    /**
     * True in hands-free recording, which a double tap on the voice button starts. The long-press
     * path sets it false, and the touch-up timer leaves a recording alone while it is true.
     */
    private boolean hasRecording = false;
    /**
     * Used by the voice-button gestures as a guard: onSingleTapConfirmed returns at once while it
     * is true. It is cleared by long press, double tap, the reset and touch-up timer messages, and
     * the single-tap branch that ends hands-free mode.
     */
    private boolean isLoadingMore = false;
    /**
     * Feed the user is replying to; startReply sets it together with the reply bar.
     */
    private Feed replyingFeed = null;
    private boolean isScrolling = false;
    private int unreadCount = 0;
    private boolean isFirstVisible = false;
    private int lastVisiblePosition = 0;

    /**
     * Registered in onViewCreated only for ACD binders and removed in onDestroyView. The identity
     * check skips callbacks from any other observable; a status change refreshes the routing
     * banner and asks the presenter to scroll to the bottom.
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

    /**
     * statusCode is the menu id that led to showSignDialog: 163 opens the e-sign editor for a
     * document not yet finalized, 162 opens the transaction action for one not past draft, and 151
     * opens the to-do action for an unfinished to-do. Each branch checks the object's state again
     * before starting the activity; any other code does nothing.
     */
    private void handleDialogAction(int statusCode, Feed feed, DialogInterface dialog, int which) {
        if (statusCode == 163) {
            SignDocument esignFile = feed.getOriginalSignatureFile();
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
                Intent intent = NewActionActivity.createTransactionActionIntent(requireContext(), transaction.getObjectId(), transaction, -1);
                startActivity(intent);
            }
        } else if (statusCode == 151) {
            WorkflowTask todo = feed.getTodo();
            if (todo != null && !todo.isCompleted()) {
                Intent intent = NewActionActivity.createTodoActionIntent(requireContext(), todo.getObjectId(), todo, 0);
                startActivity(intent);
            }
        }
    }

    /**
     * Start time of the recording timer. showItemDetail resets it to 0 and the first tick of
     * timerHandler message 0 replaces the 0 with the current time; the elapsed time is measured
     * from there.
     */
    private long lastClickTime = 0L;

    /**
     * Opens the feed's flow through Navigator unless the wrapper reports isType10Or20, in which
     * case nothing happens; isApp is passed through, and the FLOW_SHOW_KEYBOARD action passes
     * true.
     */
    private void showItemMenu(DecoratedFeed decoratedFeed, boolean isApp) {
        if (decoratedFeed != null) {
            if (!decoratedFeed.isType10Or20()) {
                Feed feed = decoratedFeed.getFeed();
                Navigator.navigateToFlowFromFeed(getHostActivity(), feed, isApp);
            }
        }
    }

    private boolean keyboardOpen = false;

    /**
     * True while the compose bar is in voice mode. setRecordingMode and the hold-to-talk listener
     * set it, and the voice-button click toggles against it.
     */
    private boolean isRecordingNow = false;
    /**
     * Stores the keyboard flag and forwards it to presenter.setBusy; sendMessage calls it with
     * false after a send.
     */
    private void setKeyboardVisible(boolean open) {
        this.keyboardOpen = open;
        if (presenter != null) {
            presenter.setBusy(open);
        }
    }

    /**
     * Wires the text/voice toggle. In non-default styles a click toggles voice mode and the method
     * returns early, so the close overlay below is created only for the default style. In the
     * default style a long press records while the finger is held, a double tap starts hands-free
     * recording, a single tap toggles the mode, and the raw touch listener handles slide-to-cancel
     * and release before passing every event on to the detector.
     */
    private void bindTextOrVoiceButton(View view, boolean allowVoice) {
        textOrVoiceButton= view.findViewById(IdRes.btn_text_or_voice);
        // setRecordingMode does nothing while micButton is null, so this alias is what lets it act
        // on the button.
        micButton = textOrVoiceButton;
        // canStartVoiceNote requires the message manager to allow recording, the chat style to
        // enable voice messages and the meet fallback config; if any is false the toggle is
        // hidden.
        if (!canStartVoiceNote()){
            textOrVoiceButton.setVisibility(View.GONE);
        }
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
            // From API 29 on, dark mode tints the hint's compound drawables white; otherwise any
            // tint is cleared so the drawable keeps its own colours.
            if(Build.VERSION.SDK_INT >= 29){
                if(AndroidUtils.isDarkMode(ApplicationDelegate.getContext())){
                    TextViewCompat.setCompoundDrawableTintList(textView, ColorStateList.valueOf(Color.WHITE));
                }else{
                    TextViewCompat.setCompoundDrawableTintList(textView, null);
                }
            }
            // touchX holds the raw x where this gesture first went down and lastX the previous
            // move position. touchX goes back to 0 after a cancel or a release, so the next down
            // records a new start.
            textView.setOnTouchListener(new View.OnTouchListener() {
                float lastX = 0f;
                float touchX = 0f;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastX = event.getRawX();
                            if (touchX == 0) {
                                touchX = lastX;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:

                            // Only a running hands-free recording (recording with hasRecording)
                            // follows the finger. offset is positive when the finger moves left,
                            // and animateSlide moves avatarLayout by that amount.
                            if (recording && hasRecording) {
                                float offset = lastX - event.getRawX(); // 手指位移
                                animateSlide(offset);
                                lastX = event.getRawX();
                                // sliding a third of the screen width away cancels the recording
                                boolean cancel = event.getRawX() - touchX < -(UiUtils.getScreenSize(getHostActivity()).first / 3.0f);
                                // In STYLE_CLASSIC the direction flips and a rightward slide
                                // cancels. With a 1080 px wide screen the threshold is 360 px: the
                                // default style cancels when the finger goes from x 900 to 500,
                                // since 500 − 900 = −400 < −360, while the classic style needs,
                                // for example, 300 to 700.
                                if(getPageStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC) {
                                    cancel = event.getRawX() - touchX > (UiUtils.getScreenSize(getHostActivity()).first / 3.0f);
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
                    // Returning true consumes every event, so the hint text receives no click or
                    // long click of its own.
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

                        // Starts a recording held under the finger. It is ignored while hands-free
                        // mode is flagged or when the audio permission is not granted. The pending
                        // reset is cancelled so voice mode is not dropped mid-recording;
                        // hasPendingEdit marks the held mode, the send icon (103) is shown, the
                        // output file is prepared and the close overlay is centred on the button.
                        @Override
                        public void onLongPress(MotionEvent e) {
                            if (hasRecording) {
                                return;
                            }
                            if (!checkRecordAudioPermission()) {
                                return;
                            }

                            // setRecordingMode(true) can post message 3, the same value as this
                            // constant, to fall back to text mode after three seconds; removing it
                            // here keeps that from ending the recording that is about to start.
                            timerHandler.removeMessages(MSG_TIMER_RESET_RECORDING);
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

            // This raw listener runs before the gesture detector on the same event and returns
            // true, so the button's own click handling never sees the events.
            textOrVoiceButton.setOnTouchListener(new View.OnTouchListener() {
                float lastX = 0f;
                float touchX = 0f;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Captures the rest positions used by animateHideInput on the first touch
                    // while they are still unset.
                    if(fraction == 0){
                        fraction =  textOrVoiceButton.getX();
                    }
                    if(cancelX== 0){
                        cancelX = avatarLayout.getX();
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A touch that starts while nothing is recording remembers where it
                            // began and turns the typing indicator on through the presenter.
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
                                // Only the held recording follows the finger. showOverlay moves
                                // sendButton and avatarLayout by the same offset and re-centres
                                // the close overlay; the cancel test matches the one on the
                                // hold-to-talk text.
                                if (hasPendingEdit) {
                                    float offset = lastX - event.getRawX(); // 手指位移
                                    showOverlay(offset);
                                    lastX = event.getRawX();
                                    boolean cancel = event.getRawX() - touchX < -(UiUtils.getScreenSize(getHostActivity()).first / 3.0f);
                                    if(getPageStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC) {
                                        cancel = event.getRawX() - touchX > (UiUtils.getScreenSize(getHostActivity()).first / 3.0f);
                                    }
                                    if (cancel) {
                                        discardRecording();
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
                            // A release during a held recording does not stop it at once: message
                            // 4 fires after 300 ms, and its handler leaves the recording alone if
                            // hasRecording has become true by then, as a double tap sets it.
                            if (hasPendingEdit) {
                                timerHandler.sendEmptyMessageDelayed(MSG_TIMER_RECORD_AUDIO_TOUCH_UP, 300);
                                if (touchX != 0) {
                                    touchX = 0;
                                    animateHideInput();
                                }
                            }
                            // When the finger lifts without a recording, the typing indicator
                            // turned on at touch-down is cleared.
                            if (!recording) {
                                if(presenter != null) {
                                    presenter.setTypingIndicator(false);
                                }
                            }
                            closeButton.setVisibility(View.GONE);
                            break;
                    }
                    // Every event reaches the detector after the code above, so long press, single
                    // tap and double tap are recognised from the same stream the slide logic uses.
                    detector.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d(TAG, "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }

        // The overlay is added straight to the activity's decor view, 88 dp square and hidden, so
        // it can float above the compose bar. Because it sits outside the fragment's layout,
        // onDestroyView removes it from its parent itself.
        closeButton = new ImageView(this.getContext());
        closeButton.setImageResource(DrawableResources.ic_clear_white_40dp);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        final Drawable upArrow = ResourcesCompat.getDrawable(getResources(), DrawableResources.icon_layer, null);
        // A LightingColorFilter computes colour × mul + add; multiplying by black zeroes the
        // drawable's RGB, so the background layer is drawn in the theme's colorButtonNormal.
        upArrow.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeUtils.resolveColor(getContext(), ColorRes.colorButtonNormal, 0)));
        closeButton.setBackground(upArrow);
        closeButton.setColorFilter(ThemeUtils.resolveColor(getContext(), ColorRes.colorTextNormal, 0));
        ViewGroup viewGroup = (ViewGroup) getHostActivity().getWindow().getDecorView();
        viewGroup.addView(closeButton, UiUtils.dpToPx(getHostActivity(), 88.0F), UiUtils.dpToPx(getHostActivity(), 88.0F));
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Message codes for timerHandler. Code 0, the recording tick, is used as a bare number, and
     * setRecordingMode, afterTextChanged and onDestroyView use the literals 3, 5 and 2, which
     * equal these constants.
     */
    private static final int MSG_TIMER_SET_READONLY = 2;
    private static final int MSG_TIMER_RESET_RECORDING = 3;
    private static final int MSG_TIMER_RECORD_AUDIO_TOUCH_UP = 4;
    private static final int MSG_TIMER_PREFETCH_LINK_PREVIEW = 5;

    /**
     * All recording timing runs through this main-looper handler, so the touch listeners, the
     * gesture callbacks and the delayed messages change the recording flags on a single thread.
     */
    private Handler timerHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // recording timer tick; stops the recording once the time limit is reached
                    long nowMS = System.currentTimeMillis();
                    if (lastClickTime == 0) {
                        lastClickTime = nowMS;
                    }
                    long delta = nowMS - lastClickTime;
                    // The limit is 59 × 1000 + 800 = 59,800 ms. Ticks come every 200 ms, so a tick
                    // at 59,700 ms reschedules itself and the next one, at about 59,900 ms, stops
                    // and uploads the recording.
                    if (delta >= (59 * 1000 + 800)) {
                        if(!isDefaultStyle()) {
                            recordingPopup.start();
                        }
                        stopRecording();
                    } else if (recording) {
                        if(isDefaultStyle() && titleText2 != null) {
                            titleText2.setText(TimeFormat.format(delta, "m:ss"));
                        }
                        sendMessageDelayed(obtainMessage(0), 200);
                    }
                }
                break;
                // Sent by the swipe-to-refresh listener; it puts the presenter into read-only
                // mode, and the scroll listener turns that off again when the footer comes into
                // view.
                case MSG_TIMER_SET_READONLY:
                   presenter.setReadOnly(true);
                    break;
                // Clears all three recording flags, so the check that follows is true every time
                // and the compose bar returns to text mode.
                case MSG_TIMER_RESET_RECORDING:
                    timerHandler.removeMessages(MSG_TIMER_RESET_RECORDING);
                    hasPendingEdit = false;
                    hasRecording = false;
                    isLoadingMore = false;
                    if (!(hasPendingEdit || hasRecording)) {
                        setRecordingMode(false);
                    }
                    break;
                // Fires 300 ms after a held recording is released. A return here leaves
                // handleMessage entirely while hands-free mode is flagged; otherwise a running
                // recording is stopped and uploaded and text mode comes back.
                case MSG_TIMER_RECORD_AUDIO_TOUCH_UP:
                    timerHandler.removeMessages(MSG_TIMER_RECORD_AUDIO_TOUCH_UP);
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
                // Posted one second after the last edit when the typing-indicator setting is on.
                // It fetches a preview for the first URL in the input and keeps it in cachedLink
                // for buildUrlPayload; an error leaves the earlier value in place.
                case MSG_TIMER_PREFETCH_LINK_PREVIEW:
                    String content = messageInput.getText().toString();
                    String firstUrl = LinkPreviewUtil.findFirstUrl(content);
                    if (!TextUtils.isEmpty(firstUrl)) {
                        LinkPreviewUtil.fetchPreview(firstUrl, new LinkPreviewUtil.Callback() {
                        @Override
                        public void onLoaded(LinkPreviewUtil.Preview preview) {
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
    /**
     * Last fetched link preview. buildUrlPayload uses it only when its URL equals the https form
     * of the message's first URL, and every send clears it.
     */
    private LinkPreviewUtil.Preview cachedLink;

    /**
     * The keyboard is hidden first, then the bar follows the send button's selected state, which
     * doubles as the add-file toolbar state: selected shows actionsLayout, focuses the input and
     * closes the emoji panel; unselected hides the toolbar and scrolls the import options back to
     * the top.
     */
    private void updateComposeBar() {
        if (actionsLayout == null || sendButton == null) {
            return;
        }
        UiUtils.hideKeyboardForView(messageInput.getContext(), messageInput);
        if (sendButton.isSelected()) {
            messageInput.requestFocus();
            actionsLayout.setVisibility(View.VISIBLE);
            if (emojiPanel != null && emojiToggle != null) {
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
        EventBus.getDefault().post(event);
    }

    /**
     * AudioMessagePlayer that plays voice messages in the list. initMentionHelper creates it on
     * first use, onPause stops it, and onDestroy releases it and sets it to null.
     */
    private AudioMessagePlayer attachmentMenu;
    /**
     * Toggles playback of the given audio row, creating the player first if needed;
     * updateItemIfSame calls it again when a message finishes, to continue with the next one.
     */
    private void showAttachmentMenu(DecoratedFeed decoratedFeed) {
        if (attachmentMenu == null) {
            initMentionHelper();
        }
        if (attachmentMenu != null) {
            attachmentMenu.toggle(decoratedFeed);
        }
    }

    /**
     * True from showItemDetail starting VoiceRecorder until stopRecording or discardRecording; the
     * touch handlers, onPause and showItemAction check it.
     */
    private boolean recording;
    private static final String TAG_DELETE_POSITION_COMMENT = "tag_delete_position_comment";

    public static final String TAG_CONFIRM_EDIT_RECURRING_MEET_DLG = "edit_recurring_meet_confirm_dlg";
    public static final String TAG_CONFIRM_EDIT_EXTERNAL_MEET_DLG = "edit_external_meet_confirm_dlg";
    public static final String TAG_CONFIRM_MISSED_CALL_DLG = "dial_missed_call_dlg";

    /**
     * ActionStatusController created in onViewCreated and bound only when a presenter exists;
     * invitation results and relation-pending changes refresh it.
     */
    private ActionStatusController attachmentHelper;
    private MaterialButton mainButton;
    private LinearLayout selectionBar;
    private ImageView avatarView;

    private boolean headerAdded2 = false;

    private FlexibleRichTextView richTextView;
    private RelativeLayout bannerLayout;
    private TextView subtitleText2;
    private View footerView, cancelView, dimView;
    private PingUserAlertsManager pingUserAlertsManager;
    private ChatFeedViewModel binderViewModel;
    private TextView bottomTitleText;
    private LinearLayout attachmentLayout;
    private Button actionButton2;

    private LinearLayout backgroundLayout;

    private ChatConfig chatStyle;
    private OptionAdapter chatInfo;

    private View footerView2;

    private ViewHelper viewHelper;

    private ChatExtension chatExtension;
    private int lastPosition = 0;

    private int selectedCount = 0;
    private MaterialButton micButton;
    private LinearLayout contentLayout;
    private TextView voiceHintText;
    private InviteActionView actionHandler;
    private AudioMessagePlayer audioPlayer;
    private boolean showRecordingHint = false;
    private DecoratedFeed pendingItem;

    private BinderViewModel chatViewModel;
    private LinearLayout selectionLayout;
    private View inputContainer;
    private LinearLayout actionLayout;
    private EmojiconAutoMentionedTextView inputEditField;
    ListView chatListView;
    private TextView recordingMessageTextView;
    private LinearLayout bottomLayout;
    private ChatPanel chatPanel;
    private TextView titleTextView;
    private TextView recordingDurationTextView;
    private boolean autoScroll;
    private ImageView iconImageView;
    private RelativeLayout recordingDurationLayout;
    private boolean isViewCreated;
    private Button actionButton;
    private ImageView arrowImageView;
    private View replyView;
    private boolean isKeyboardShown = false;

    private static final String REQUEST_FROM = "REQUEST_FROM";
    private static final String CHAT = "CHAT";

    private FileImportOptionsFragment importFragment;
    private MentionAdapter mentionAdapter;
    private LinearLayout optionsLayout;

    //Hint
    private View hintView;

    // Refresh minimal Interval
    private static final long REFRESH_MIN_TIME_INTERVAL = 4 * 1000;

    private InputHelper action;
    private View emptyView2;

    private View headerView2;
    private View anchorView;

    private int[] locationBuffer = new int[2];
    private Feed feedItem = null;

    private int dragDirection = 0;
    private static int sFeedPageSize = 20;
    private TextView subtitleText;

    private OptionAdapter optionAdapter;

    private LinearLayout bottomBar;

    private boolean needsScrollToTop = false;
    private LinearLayout moreLayout;
    private View descriptionIndicator;
    private View descriptionHeaderView;
    private View descriptionContainer;
    private View statusPanel;
    private MaterialCardView descriptionCard;
    private ChatRoutingStatusPanel routingPanel;
    private MemberProfileView memberProfileView;
    private BinderViewModel membersViewModel;
    private String initMessage;
    private DecoratedFeed playingItem;
    private LinearLayout titleLayout;
    private View inputPanel;
    private ProgressBar loadingProgress;
    private boolean dataLoaded;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button statusButton;
    private static int TOUCH_SLOP = 20;
    private View routingPanelView;
    private ImageView infoIcon;
    private View bottomContainer;
    private FlexibleRichTextView descriptionView;
    private Button panelToggleButton;
    private LinearLayout searchBar;
    private TextView bottomBarTitle;
    private TextView bottomBarMessage;
    private float startX;
    private float startY;
    private View emptyStateView;
    private TextView previewText;
    private int horizontalPadding = 0;
    private boolean canceled = false;
    private int accentColor = 0;
    private LinearLayout selectionPanel;
    /**
     * Avatar long press, ignored while recording. A pinned listener from the chat controller takes
     * the actor and ends handling. Otherwise the actor is mentioned in the input unless the row is
     * restricted, the label row is shown, and in non-default styles with voice notes the
     * hold-to-talk button is hidden and the toggle shows the clear icon.
     */
    private void showItemAction(DecoratedFeed decoratedFeed, View view) {
        if (decoratedFeed != null && !recording) {
            if (chatController != null && chatController.getPinned() != null) {
                Feed feed = decoratedFeed.getFeed();
                GroupMembership actor = feed.getActor();
                UserItem item = new UserItem(actor);
                chatController.getPinned().onEvent(view, item);
                return;
            }
            if(!decoratedFeed.isRestricted()){
                insertMention(decoratedFeed.getFeed());
            }
            if (labelLayout != null) {
                labelLayout.setVisibility(View.VISIBLE);
            }
             if(!isDefaultStyle() && canStartVoiceNote()){
                bannerLayout.setVisibility(View.VISIBLE);
                holdToTalkButton.setVisibility(View.INVISIBLE);
                textOrVoiceButton.setIconResource(DrawableResources.ic_clear_white_40dp);
            }
        }
    }

    /**
     * The dialog is also kept in dialogFragment so notifyItemsUpdated can close it if the
     * uploading item is deleted meanwhile. objectId and itemId are the only data passed;
     * onPositiveButtonClick rebuilds a bare Feed from them for cancelUploading.
     */
    private void showCancelUploadDialog(Feed feed) {
        if (feed == null) {
            return;
        }
        AlertDialogFragment.Builder fragmntBuilder = new AlertDialogFragment.Builder(requireContext());

        String message = ApplicationDelegate.getStringResource(StringRes.cancel_uploading_message);
        fragmntBuilder.setMessage(message);
        fragmntBuilder.setPositiveButton(StringRes.cancel_uploading_confirm, this);
        fragmntBuilder.setNegativeButton(StringRes.cancel, this);

        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        fragmntBuilder.setArguments(args);
        dialogFragment = fragmntBuilder.build();
        super.showDialogFragment(dialogFragment, DLG_CANCEL_UPLOADING);
    }
    /**
     * Confirmation used when the alert flag is off and StatusMessages.getCount reports more than 0
     * for the feed; it shares its tag with showDeleteMessageAlert, so both end in
     * presenter.deleteFeed.
     */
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

    /**
     * Used by the delete menu items when DELETE_WITH_ALERT is enabled; its confirm button runs the
     * same "delete_chat_message_dlg" branch, which also stops playback if the deleted message is
     * playing.
     */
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

    /**
     * Generic delete confirmation: the dialogTag passed in picks the branch in
     * onPositiveButtonClick, for example "delete_pages_dlg" leads to deletePageReply and
     * "delete_esign_attachment_dlg" to deleteEsignAttachment.
     */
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


    /**
     * Splits the reference's files by type, then prefers the first BinderItem over the first Page
     * whatever their order: [Page p, BinderItem f] gives pendingFile = f. pendingFeed is cleared
     * so showMoreOptions opens the file or page; with no entities both stay null and the
     * permission callback opens nothing.
     */
    private void setPendingItems(BinderReference meetProxy) {
        List<BinderItem> binderList = new ArrayList<>();
        List<Page> pageList = new ArrayList<>();
        for (BinderEntity entity : meetProxy.fetchReferenceFiles()) {
            if (entity instanceof BinderItem) {
                binderList.add((BinderItem) entity);
            } else if (entity instanceof Page) {
                pageList.add((Page) entity);
            }
        }
        pendingFile = null;
        pendingLink = null;
        if (!binderList.isEmpty()) {
            pendingFile = binderList.get(0);
        } else if (!pageList.isEmpty()) {
            pendingLink = pageList.get(0);
        }
        pendingFeed = null;
        showMoreOptions();
    }

    /**
     * Selects the Navigator call openPageAction makes: page view, comment, annotation,
     * auto-recording or edit.
     */
    private enum PageMode {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    /**
     * Unlike the other delete dialogs, the whole feed goes along as a BinderFeedVO under
     * "BinderFeedVO", the key the TAG_DELETE_POSITION_COMMENT branch unwraps; the negative button
     * is given no listener.
     */
    private void showDeleteCommentDialog(final Feed feed) {
        com.belrazo.binder.ui.common.AlertDialogFragment.Builder builder =
                new com.belrazo.binder.ui.common.AlertDialogFragment.Builder(requireContext());
        builder.setTitle(getResources().getString(StringRes.delete_comment_title));
        builder.setMessage(getResources().getString(StringRes.delete_comment_message));
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(StringRes.cancel);
        Bundle bundle = new Bundle();
        BinderFeedVO binderFeedVO = new BinderFeedVO();
        binderFeedVO.copyFrom(feed);
        bundle.putParcelable("BinderFeedVO", Parcels.wrap(binderFeedVO));
        builder.setExtras(bundle);
        super.showDialogFragment(builder.build(), TAG_DELETE_POSITION_COMMENT);
    }

    /**
     * Used for e-sign attachment taps; the feed's own reference decides which attachment screen
     * opens.
     */
    private void openFeedPage(Feed feed, PageMode pageMode) {
        if (feed == null) {
            return;
        }
        BinderReference feedItem = feed.getFeedItem();
        openAttachmentCards(feed, feedItem, pageMode);
    }

    /**
     * Confirmation for reply deletions when DELETE_WITH_ALERT is on; confirmTag is one of the
     * "delete_*_reply_dlg" tags handled in onPositiveButtonClick.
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
        builder.setPositiveButton(ApplicationDelegate.getString(StringRes.delete), this);
        builder.setNegativeButton(ApplicationDelegate.getString(StringRes.cancel), this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", feed.getObjectId());
        bundle.putString("itemId", feed.getId());
        builder.setExtras(bundle);
        super.showDialogFragment(builder.build(), confirmTag);
    }

    /**
     * clearSelection first ends any earlier edit, and mode 0 falls back to mode 2. The input area
     * is switched to edit layout even when resource is null, but only a non-null resource fills
     * the input and moves the caret to its end. draftText keeps the original so an unchanged
     * submit just cancels; focus and keyboard are requested after a 200 ms delay.
     */
    private void startEditing(DecoratedFeed item, MessageEntity resource) {
        clearSelection();
        editingItem = item.getFeed();
        if (inputMode == 0) resetPaging();
        setInputAreaVisible(true);
        if (editingItem != null && messageInput != null) {
            if (resource != null) {
                draftText = BinderUtil.getTitle(resource);
                setInputVisible(true);
                messageInput.setText(draftText);
                messageInput.setSelection(draftText.length());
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
     * Calls from yourself are ignored. Only the member ids travel in the extras; the
     * "dial_missed_call_dlg" branch rebuilds a GroupMembership from them.
     */
    private void showMissedCallDialog(final GroupMembership gm) {
        if (gm == null) {
            return;
        }
        if (gm.isSelf()) {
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
     * Transactions of type 75 skip the dialog and open NewEnvelopeActivity unless already
     * completed. Other items get a confirmation whose continue button passes feedItemId, the menu
     * id, to handleDialogAction as its status code.
     */
    private void showSignDialog(final int feedItemId, final Feed feed) {

        BinderTransaction transaction = feed.getTransaction();
        if (transaction != null && transaction.getType() == 75) {
            if (transaction.isCompleted()) {
                return;
            }

            startActivity(NewEnvelopeActivity.createFromAction(requireContext(), transaction.getObjectId(), transaction));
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
     * position indexes the feed's email attachment files; getPageAt returns null outside 0 to size
     * − 1, which is only logged.
     */
    private void openResource(Feed feed, Integer position) {
        Resource item = getPageAt(feed, position);
        if (item == null) {
            Log.e(TAG, "No resource");
            return;
        }

        BinderFile resourceFile = item.getResourceFile();
        if (resourceFile != null) {
            Navigator.navigateToPageViewDefault(getHostActivity(), new Board(feed.getBoardId()), resourceFile);
        }
    }

    /**
     * setListener(this) makes the dialog ask onCreateCustomView for its content, the list of
     * recurring options; the confirm branch turns the selected option into a save type with
     * getChatType.
     */
    private void confirmEditRecurringMeet(Feed feed) {
        com.belrazo.binder.ui.common.AlertDialogFragment.Builder builder =
                new com.belrazo.binder.ui.common.AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getString(StringRes.edit_recurring_meet_title);
        builder.setTitle(title);
        builder.setListener(this);
        builder.setPositiveButton(ApplicationDelegate.getString(StringRes.edit_recurring_meet_confirm), this);
        builder.setNegativeButton(ApplicationDelegate.getString(StringRes.cancel), this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", feed.getObjectId());
        bundle.putString("itemId", feed.getId());
        builder.setExtras(bundle);
        super.showDialogFragment(builder.build(), TAG_CONFIRM_EDIT_RECURRING_MEET_DLG);
    }

    /**
     * The header is inflated once and reused. Removing it clears headerAdded so a later call with
     * true can add it again.
     */
    private void setHeaderVisible(boolean visible) {
        if (visible) {
            if (headerView == null) {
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
     * A null feed is logged and a feed without a feed type is ignored. Otherwise the attachment at
     * resourceIndex, possibly null when the index is out of range, goes to presenter.attachFile.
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
     * Status 3000 selects the alternate wording. On confirm, isShowAnchorMenu true calls
     * presenter.showPopup and false calls showAnchorMenu, both anchored on
     * attachmentHelper.actionButton.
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
                                if (isShowAnchorMenu) {
                                    presenter.showPopup(attachmentHelper.actionButton);
                                } else {
                                    presenter.showAnchorMenu(attachmentHelper.actionButton);
                                }
                            }
                        })
                .show();
    }

    private void animateHideInput() {
        // Buttons slide back by the stored offsets, e.g. textOrVoiceButton at x=300 with fraction 40
        // moves to 260.
        animateButtons(textOrVoiceButton.getX() - fraction, avatarLayout.getX() - cancelX);
        // Animating scale from 1 to 1 puts textOrVoiceButton back at normal size over 500 ms
        // whatever scale it had.
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(textOrVoiceButton, "scaleX", 1f, 1f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(textOrVoiceButton, "scaleY", 1f, 1f);
        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.playTogether(scaleDownX, scaleDownY);
        scaleDown.setDuration(500);
        scaleDown.start();
        alignOverlayToButton();
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Runs after the toggle has flipped its checked state. Checked hides the keyboard, shows the
     * emoji panel and closes the add-file toolbar if it was open; unchecked shows the keyboard and
     * hides the panel.
     */
    private void updateEmojiPanel() {
        if (emojiPanel == null || emojiToggle == null) return;

        if (emojiToggle.isChecked()) {
            UiUtils.hideKeyboardForView(messageInput.getContext(), messageInput);
            messageInput.requestFocus();
            emojiPanel.setVisibility(View.VISIBLE);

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

    /**
     * The confirm branch for this tag edits the meet with save type 10.
     */
    private void confirmEditExternalMeet(Feed feed) {
        com.belrazo.binder.ui.common.AlertDialogFragment.Builder builder =
                new com.belrazo.binder.ui.common.AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getString(StringRes.edit_external_meet_title);
        builder.setTitle(title);
        String message = ApplicationDelegate.getString(StringRes.edit_external_meet_message);
        builder.setMessage(message);
        builder.setListener(this);
        builder.setPositiveButton(ApplicationDelegate.getString(StringRes.edit_external_meet_confirm), this);
        builder.setNegativeButton(ApplicationDelegate.getString(StringRes.cancel), this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", feed.getObjectId());
        bundle.putString("itemId", feed.getId());
        builder.setExtras(bundle);
        super.showDialogFragment(builder.build(), TAG_CONFIRM_EDIT_EXTERNAL_MEET_DLG);
    }

    /**
     * Starts a picker to copy the feed's files. Action type and id 124 are set only when files is
     * non-empty, in which case the presenter also receives them. A muted presenter opens
     * SelectBinderFragment; otherwise the picker jumps straight to SelectFolderFragment. The
     * fragment arguments must be present, since they are read without a check.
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
                    presenter.showFiles(files);
                }
            }
        }
        bundle.putBoolean("only_show_folders", true);
        bundle.putBoolean(
                "show_create_binder",
                FeatureToggles.getInstance().isEnabled(FeatureFlags.create_binder));
        bundle.putBoolean("show_current_binder", canShowBinderOptions());
        bundle.putParcelable(
                "UserBinderVO",
                super.getArguments().getParcelable("UserBinderVO"));

        if (presenter != null && presenter.isMuted()) {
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
     * Pages contribute their underlying file, so every entry ends up in files and the page list
     * passed on stays empty.
     */
    private void copyFeedResources(Feed feed, BinderReference feedItem) {
        List<BinderFile> files = new ArrayList<>();
        List<Page> binderFiles = new ArrayList<>();
        for (BinderEntity entity : feedItem.fetchReferenceFiles()) {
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
     * Title and message depend on whether the binder is an inbox; the dialog only has a dismiss
     * button.
     */
    private void showPermissionDialog() {
        String title =
                ApplicationDelegate.getString(
                        binder.isInbox() ? StringRes.inbox_permission_title : StringRes.binder_permission_title);
        String msg =
                ApplicationDelegate.getString(
                        binder.isInbox() ? StringRes.inbox_permission_message : StringRes.binder_permission_message);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setMessage(msg)
                .setNegativeButton(StringRes.dismiss, null)
                .show();
    }

    /**
     * Returns presenter.isConnected(), or false with no presenter; many menu entries such as edit
     * and the copy targets depend on it.
     */
    private boolean canShowBinderOptions() {
        if (presenter != null) {
            return presenter.isConnected();
        }

        return false;
    }

    /**
     * Only the file's id and object id are wrapped in a BinderFileVO; action id 126 with
     * arg_jump_to_select_folder_fragment opens the folder picker directly.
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
     * Codes: 101 and 102 drop the background and show the send icon (text mode and entering voice
     * mode in the default style), 103 shows send for a held recording, 104 shows the record icon
     * for hands-free recording. Other codes, or a null mainButton, change nothing.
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
     * Does nothing unless an edit is active. It restores the compose buttons, empties the input
     * and hides the keyboard using the window token of the activity's content view.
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
        InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getHostActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    private void openFile(final BinderFile file) {
        if (presenter != null) {
            presenter.showAttachments(file, null);
        }
    }

    /**
     * Fades the avatar from opaque to clear in 500 ms and back, repeating, so one full blink takes
     * 1 s until stopRecording or discardRecording cancels it.
     */
    private void startBlink() {
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(500);
        fadeAnimation.setRepeatCount(Animation.INFINITE);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        avatarView.startAnimation(fadeAnimation);
    }

    /**
     * Runs the popup item chosen in showChatItemMenu; each case reads the data it needs from the
     * row's feed. A null row is logged and ignored, and ids with no case do nothing.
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
                // Rows of type 7 show the reason text; other rows show the name of the detail
                // entity.
                if (feedItem.getType() == 7) {
                    info = StatusMessages.getReason(feed);
                } else {
                    info = BinderUtil.getName(StatusMessages.getDetail(feed));
                }
                ToastUtils.showToast(getActivity(), info);
                break;
            }
            // With the alert flag the alert is shown; otherwise a confirmation appears only when
            // StatusMessages.getCount is above 0, and with a count of 0 the feed is deleted at
            // once.
            case 101: {
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_WITH_ALERT)) {
                    showDeleteMessageAlert(feed);
                } else {
                    if (StatusMessages.getCount(feed) > 0) {
                        showDeleteChatMessageDialog(feed);
                    } else {
                        if (presenter != null)
                            presenter.deleteFeed(feed, false);
                    }
                }
                break;
            }
            case 141:
                startReply(feedItem, true);
                break;
            // Forwards the comment to another binder: rich text is preferred over plain text, and
            // the stored URL preview is included only while the link-preview setting is on; action
            // id 114 and the old custom info go to SelectBinderFragment.
            case 103: {
                MessageEntity me = feed.getBoardComment();
                if (me == null)
                    break;

                String s = !TextUtils.isEmpty(me.getRichText()) ? me.getRichText() : me.getText();
                Bundle args = new Bundle();
                args.putBoolean("show_create_binder", FeatureToggles.getInstance().isEnabled(FeatureFlags.CREATE_BINDER));
                args.putBoolean("show_current_binder", false);
                args.putString("data", s);
                if (SessionManager.getInstance().getMessageCache().getSettings().isLinkPreviewShown()) {
                    args.putString("url_preview", me.getUrlPreview());
                }
                args.putInt("action_id", 114);
                args.putString("old_custom_info", me.getCustomInfo());
                UiUtils.startStackActivityWithName(getActivity(), Navigator.getActivityClass(8),
                        SelectBinderFragment.class.getName(), args, "forward_binder_fragment");
                break;
            }
            case 104:
            case 139:
                startActivity(NewActionActivity.createFeedIntent(requireContext(), binder.getBoardId(), 79, feed));
                break;
            // Without the alert flag the feed is deleted at once, and if the player's current item
            // is this row, playback stops and orientation is unlocked.
            case 105: {
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_WITH_ALERT)) {
                    showDeleteMessageAlert(feed);
                } else {
                    if (feed != null && presenter != null)
                        presenter.deleteFeed(feed, false);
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
                ToastUtils.showToast(getActivity(), todoItem.getName());
                break;
            }
            case 107: {
                if (feed == null) break;
                WorkflowTask todo = feed.getTodo();
                if (todo != null) {
                    forwardItem(todo);
                }
                break;
            }
            // A missing or already deleted to-do is logged; otherwise a discard alert is shown and
            // its confirm runs onTodoDeleteConfirmed.
            case 108: {
                // Get target todo object
                WorkflowTask workflowTask = feed.getTodo();
                if (workflowTask == null || workflowTask.isDeleted()) {
                    Log.w("ChatFragment", "chatMenuHandler: MENU_ID_TODO_DELETE, invalid to-do object!");
                    break;
                }

                BinderActionUtil.showDiscardAlert(requireContext(), workflowTask.getName(),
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
            // Meet rows (type 9) either report a recording feed of type 804 to the presenter or
            // share a meet URL built from the session key, secure when the app config is
            // universal. Other rows attach the resource when the name is invalid and open the file
            // otherwise.
            case 113: {
                if (feedItem.getType() == 9) {
                    UserBinder meet = feed.getMeet();
                    if ((feedItem.getFeed()).getType() == 804) {
                        presenter.onItemUpdated(feedItem.getFeed(), meet, feed.getSessionRecordingSequence());
                    } else {
                        if (meet != null) {
                            boolean isSecure = SessionManager.getInstance().getMessageCache().getAppConfig().isUniversal();
                            String url = LinkUtils.buildMeetUrl(meet.getMeetSessionKey(), isSecure);
                            if (!TextUtils.isEmpty(url)) {
                                TextShareHelper.shareText(url);
                            }
                        }
                    }
                } else {
                    if (feedItem.hasInvalidName()) {
                        showMessageOnView(feed, feed.getResource());
                    } else {
                        openFile(feed.getFile());
                    }
                }
                break;
            }
            // Save: the row becomes the pending item with file and link cleared, and
            // showMoreOptions opens it once permission is granted.
            case 114: {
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
            // Copy: with no pages the resource file is used, or all the feed's files when there is
            // no resource; otherwise only the first page's file is copied.
            case 117: {
                List<BinderFile> files = new ArrayList<>();
                List<Page> pages = feed.fetchPages();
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
            // An ended meet opens its recording page; one not started and without a host opens the
            // meet editor with save type 10; anything else joins.
            case 118: {
                UserBinder meet = feed.getMeet();
                if (meet.isMeetEnded()) {
                    showRecordingPage(feed);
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
                    binderFile = (resource != null) ? resource.getResourceFile() : feed.getFiles().get(0);
                } else {
                    binderFile = pages.get(0).getFile();
                }
                moveFile(binderFile);
                break;
            }
            case 102: {
                if (feed == null)
                    break;
                if (newMessagesLayout != null) {
                    newMessagesLayout.setVisibility(View.GONE);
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
                String objectType = "";
                String objectId;
                boolean unpin = true;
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
                if (!transaction.isBeforeCompletion()) {
                    BinderActionUtil.showErrorAlert(requireContext(), StatusMessages.getActorLabel(feed));
                } else {
                    BinderActionUtil.showDiscardAlert(requireContext(), transaction.getTitle(),
                            (dialog, which) -> onTransactionDeleteConfirmed(feed, transaction, dialog, which));
                }
                break;
            }
            // Ids 147 and 149 open NewActionActivity with 10 and ids 148 and 150 with 20, so, for
            // example, the link-to-files entry of a text row (148) opens with 20.
            case 147:
            case 148:
            case 149:
            case 150:
                startActivity(itemId != 147 && itemId != 149
                        ? NewActionActivity.createFeedIntent(requireContext(), binder.getBoardId(), 20, feed)
                        : NewActionActivity.createFeedIntent(requireContext(), binder.getBoardId(), 10, feed));
                break;
            case 151:
                if (feed == null || feed.getTodo() == null) break;
                showSignDialog(151, feed);
                break;
            // Reminders apply only to unfinished to-dos. Clearing in the picker reaches
            // onTodoRemindDatePickerClick, which sends 0, and choosing a time sends that value
            // through onMessageSelected; both end in presenter.onTimeUpdated.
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
                        startActivity(NoteAutoSaveSettingsActivity.createIntent(getContext(), firstPage));
                    } else {
                        Log.w("ChatFragment", "MENU_ID_AUTO_SAVE: invalid page!");
                    }
                }
                break;
            }
            // Transactions whose status is 30 get no picker; clearing and choosing go through
            // onRemindDatePickerClick and setRemindTime to presenter.onAudioProgress.
            case 165: {
                if (feed == null) break;
                BinderTransaction transaction = feed.getTransaction();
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

    /**
     * Collects files from the reference, turning pages into their files, and opens the first one;
     * the reference must hold at least one file or page, since files.get(0) runs unchecked.
     */
    private void openFirstFile(ReferenceEntry frectr) {
        List<BinderFile> files = new ArrayList<>();
        for (BinderEntity ft : frectr.fetchReferenceFiles()) {
            if (ft instanceof BinderFile)
                files.add((BinderFile) ft);
            else if (ft instanceof Page)
                files.add(((Page) ft).getFile());
        }
        openFile(files.get(0));
    }

    /**
     * true shows the recording avatar and hides titleText2; false does the reverse. Each view is
     * skipped while still null.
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
        // The 2FA controller is looked up under the feed's own board id. The check runs only for
        // feed types 200, 201 and 606 (isFailedStatus); the menu then opens only when the check
        // reports true, and an error is just logged.
        ChatController ctrl = (ChatController) KeyValueCache.getInstance().get(binderId, "ChatController");

        if (ctrl != null && ctrl.getLoading() != null && isFailedStatus(feed)) {
            ctrl.getLoading().onEvent(anchorView, new ResultCallback<Boolean>() {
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

    private void showChatMode() {
        if (chatAdapter != null) {
            chatAdapter.setMode(ChatListViewAdapter.ChatMode.CHAT);
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks for the permission under code 20190 and returns the current grant state without waiting
     * for the answer, so the first gesture after the request returns false and the user has to try
     * again once permission is granted.
     */
    private boolean checkRecordAudioPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        permissionHelper.requestPermission(activity, 20190, null);

        return PermissionRequester.hasPermissions(activity, Manifest.permission.RECORD_AUDIO);
    }

    private void showNoneMode() {
        if (chatAdapter != null) {
            chatAdapter.setMode(ChatListViewAdapter.ChatMode.NONE);
            chatAdapter.notifyDataSetChanged();
        }
    }

    private void showOverlay(float avatarOffset) {
        animateButtons(avatarOffset, avatarOffset);
        alignOverlayToButton();
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * true shows the input and attachment row. false, only while a presenter exists, derives their
     * visibility from the message manager's canShareScreen and the send button's from
     * canSendInvite plus the meet fallback config; a missing manager counts as allowed.
     */
    private void setInputVisible(boolean visible) {
        if (visible) {
            if (messageInput != null)
                messageInput.setVisibility(View.VISIBLE);
            if (attachmentLayout != null)
                attachmentLayout.setVisibility(View.VISIBLE);
        } else {
            if (presenter != null) {
                boolean visible2 = SessionManager.getInstance().getMessageManager() != null ? SessionManager.getInstance().getMessageManager().canShareScreen() : true;
                if (messageInput != null)
                    messageInput.setVisibility(visible2 ? View.VISIBLE : View.GONE);
                if (dimView != null)
                    dimView.setVisibility(visible2 ? View.VISIBLE : View.GONE);
                if (attachmentLayout != null)
                    attachmentLayout.setVisibility(visible2 ? View.VISIBLE : View.GONE);

                visible2 = SessionManager.getInstance().getMessageManager() == null
                        || (SessionManager.getInstance().getMessageManager().canSendInvite() && MeetFeatureConfig.isFallbackEnabled());

                if (sendButton != null)
                    sendButton.setVisibility(visible2 ? View.VISIBLE : View.GONE);
            }
        }

    }

    /**
     * Opens the object behind the feed's flow: a page that is not deleted goes to openPageAction,
     * a signature file that is not deleted to the signing screen, and a BinderFile to
     * openPageAction. Any missing link in the chain returns silently.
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
     * Moves sendButton left by x, clamped to the screen: at x 800, 100 px wide on a 1080 px
     * screen, an offset of −300 gives 1100, which is clamped to 980. avatarLayout moves by x1
     * without a clamp. A duration of 0 makes both jumps immediate.
     */
    private void animateButtons(float x, float x1) {
        x = sendButton.getX() - x;
        if (x < 0)
            x = 0;
        else if (x > UiUtils.getScreenSize(getActivity()).first - sendButton.getWidth()) {
            x = UiUtils.getScreenSize(getActivity()).first - sendButton.getWidth();
        }
        x1 = avatarLayout.getX() - x1;

        ObjectAnimator aa = ObjectAnimator.ofFloat(avatarLayout, "x", avatarLayout.getX(), x1);
        ObjectAnimator sa = ObjectAnimator.ofFloat(sendButton, "x", sendButton.getX(), x);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(sa, aa);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * Moves only avatarLayout by delta, at once; the hands-free slide uses it because sendButton
     * stays put there.
     */
    private void animateSlide(float delta) {
        delta = avatarLayout.getX() - delta;
        ObjectAnimator aa = ObjectAnimator.ofFloat(avatarLayout, "x", avatarLayout.getX(), delta);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(aa);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * Stops the recorder with true passed, clears pendingItem and all recording flags, and
     * restores text mode. Orientation is unlocked unless the audio player is still playing.
     */
    private void discardRecording() {
        Log.d("ChatFragment", "discardRecording");
        VoiceRecorder.getInstance().stopRecording(true);
        if (attachmentMenu == null || !attachmentMenu.isPlaying()) {
            AndroidUtils.lockOrientation(false, getActivity());
        }
        recording = false;
        pendingItem = null;
        hasPendingEdit = false;
        hasRecording = false;
        showRecordingHint = false;
        setRecordingMode(false);
        setPlaceholderVisible(false);
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }
    }

    /**
     * Chooses the page to open in this order: the page of a page comment, the page of a position
     * comment, the feed's file when it has no first page, and otherwise the first page that is not
     * deleted. If every page is deleted, the loop ends holding the last one.
     */
    private void openMessagePage(Feed feed, PageMode pageMode) {
        if (feed == null) return;
        if (feed.getPageComment() != null) {
            Page page = feed.getPageComment().getPage();
            if (page != null) {
                openPageAction(feed, pageMode, page);
                return;
            }
        }
        if (feed.getFlow() != null && feed.getFlow().getBaseObject() != null && feed.getFlow().getBaseObject() instanceof PositionComment) {
            Page page = ((PositionComment) feed.getFlow().getBaseObject()).getPage();
            if (page != null) {
                openPageAction(feed, pageMode, page);
                return;
            }
        }
        if (feed.getFirstPage() == null) {
            openPageAction(feed, pageMode, feed.getFile());
        } else {
            // Use the first page that is not deleted
            List<Page> pages = feed.fetchPages();
            Page page = null;
            if (pages != null) {
                for (int i = 0; i < pages.size(); i++) {
                    page = pages.get(i);
                    if (page != null && !page.isDeleted()) break;
                }
            }
            openPageAction(feed, pageMode, page);
        }
    }

    /**
     * Stops the recorder with false passed and hands the file to uploadRecording2, unlocking
     * orientation unless audio is playing. The jump to the last row is posted so it runs after the
     * list has laid out the new state.
     */
    private void stopRecording() {
        Log.d("ChatFragment", "stopRecording");
        VoiceRecorder.getInstance().stopRecording(false);
        if (attachmentMenu == null || !attachmentMenu.isPlaying()) {
            AndroidUtils.lockOrientation(false, getActivity());
        }
        recording = false;
        uploadRecording2();
        setPlaceholderVisible(false);
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }

        listView.post(new Runnable() {
            @Override
            public void run() {
                if (chatAdapter != null) {
                    // Select the last row
                    listView.setSelection(chatAdapter.getCount() - 1);
                }
            }
        });
    }

    private void showMessageOnView(Feed f, Resource resource) {
        Presenter presenter = this.presenter;
        if (presenter != null) ((ChatPresenter) presenter).attachFile(f, resource);
    }

    /**
     * Replaces the presenter entirely when another binder arrives over EventBus: the old one is
     * detached and destroyed, the arguments are rewritten so getBinderId and getUserBinder return
     * the new binder, the chat controller is looked up again and both view models switch boards.
     * An ACD binder whose routing channel is not ready gets status 10.
     */
    private void setUserBinder(UserBinder binder) {
        Presenter pre = presenter;
        if (pre != null) {
            ((ChatPresenter) pre).detachView();
            presenter.destroy();
            presenter = null;
        }

        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }

        this.binder = binder;
        presenter = new ChatPresenterImpl();
        presenter.bindModel(binder);
        presenter.setNotificationsEnabled(true);

        String boardId = binder.getBoardId();
        chatController = (ChatController) KeyValueCache.getInstance().get(boardId, "ChatController");
        if (chatController != null) {
            chatStyle = chatController.getHandler();
        }
        ChatViewModelFactory factory = new ChatViewModelFactory(ChatFeedViewModel.getInstance(binder.getBoard()));
        binderViewModel = new ViewModelProvider(requireActivity(), factory).get(ChatFeedViewModel.class);
        binderViewModel.retain();

        if (chatViewModel == null) {
            chatViewModel = new ViewModelProvider(this,
                    AppViewModelFactory.obtainInstance(ApplicationDelegate.getInstance().getApplicationInstance())
            ).get(BinderViewModel.class);
        }
        chatViewModel.switchBinder(binder.getBoardId());

        presenter.attachView(this);

        if (binder.isAcd() && !binder.isLocal()) {
            long channelId = binder.getRoutingChannel();
            UserBoard channel = ItemLookup.findItemById(channelId);

            if ((channel != null && !channel.isReady())) {
                setRoutingStatus(10L);
            }
        }
    }

    private String buildUrlPayload(String originalString, MessageEntity entity) {
        if (SessionManager.getInstance().getMessageCache().getCurrentUser().isExternal()) {
            String url = LinkPreviewUtil.findFirstUrl(originalString);
            if (!TextUtils.isEmpty(url)) {
                if (entity != null && !TextUtils.isEmpty(entity.getUrlPreview())) {
                    try {
                        Gson gson = new Gson();
                        LinkPreviewUtil.Preview preview = gson.fromJson(entity.getUrlPreview(), LinkPreviewUtil.Preview.class);
                        if (TextUtils.equals(preview.getUrl(), LinkPreviewUtil.toHttps(url))) {
                            return entity.getUrlPreview();
                        }
                    } catch (Exception e) {
                        Log.e("ChatFragment", "to json error");
                    }
                }

                if (cachedLink != null && TextUtils.equals(LinkPreviewUtil.toHttps(url), cachedLink.getUrl())) {
                    Gson gson = new Gson();
                    return gson.toJson(cachedLink);
                }

                StringBuilder builder = new StringBuilder();

                builder.append("{");
                builder.append(" \"url\": ");
                builder.append("\"");
                builder.append(url);
                builder.append("\", ");

                builder.append("\"timestamp\": ");
                builder.append(System.currentTimeMillis());
                builder.append("}");
                return builder.toString();
            }
        } else {
            return "";
        }

        return "";
    }


    // Switches the composer between text input and voice input
    private void setRecordingMode(boolean isClicked) {
        // With false, the default style shows the text row again, cancels the pending reset and
        // shows the send icon (101); other styles show dimView and the mic icon. With true, a meet
        // using the audio refuses with a dialog; otherwise voice mode is entered, the hint timer
        // starts only when showRecordingHint is set, and an open emoji panel is closed.
        Log.d("ChatFragment", "onTextOrVoiceButtonClicked isClicked = " + isClicked);

        if (micButton != null) {
            if (!isClicked) {
                isRecordingNow = false;
                if (isDefaultStyle()) {
                    contentLayout.setVisibility(View.VISIBLE);
                    timerHandler.removeMessages(3);
                    updateSendIcon(101);
                } else {
                    dimView.setVisibility(View.VISIBLE);
                    holdToTalkButton.setVisibility(View.INVISIBLE);
                    micButton.setIconResource(DrawableResources.icon_mic);
                }

            } else {
                if (MeetManager.isMeetInProgress() && MeetManager.getInstance().isAudioActive()) {
                    MXAlertDialog.showMessage(ApplicationDelegate.getAppContext(), ApplicationDelegate.getString(StringRes.Audio_in_use_coloaded_text), null);
                    showRecordingHint = false;
                    return;
                }

                isRecordingNow = true;
                if (isDefaultStyle()) {
                    contentLayout.setVisibility(View.INVISIBLE);
                    updateSendIcon(102);
                    if (showRecordingHint) {
                        timerHandler.sendEmptyMessageDelayed(3, 3000L);
                    }
                } else {
                    dimView.setVisibility(View.INVISIBLE);
                    holdToTalkButton.setVisibility(View.VISIBLE);
                    micButton.setIconResource(DrawableResources.hold_to_send);
                }
                if (voiceHintText != null) {
                    voiceHintText.setVisibility(!showRecordingHint ? View.GONE : View.VISIBLE);
                }

                if (emojiPanel != null && emojiToggle != null) {
                    if (emojiToggle.isChecked()) {
                        emojiToggle.performClick();
                    }
                }
            }
        }
    }

    /**
     * Unwraps the "UserBinderVO" argument again on every call, so after setUserBinder it returns
     * the new binder's id.
     */
    private String getBinderId() {
        if (getArguments() == null) return null;

        UserBinderVO userBinderVo = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        return userBinderVo == null ? null : userBinderVo.toUserBinder().getBoardId();
    }

    private void handleNoteMessage(Feed feed, PageMode pageMode) {
        if (feed == null) return;
        BinderReference reference = feed.getTodoReference();
        openAttachmentCards(feed, reference, pageMode);
    }

    /**
     * Flips the starred state: the presenter gets the opposite of feed.isFavorite().
     */
    private void setMessageFlag(Feed feed) {
        Presenter presenter = this.presenter;
        if (null != presenter) ((ChatPresenter) presenter).setItemStarred(feed, !feed.isFavorite());
    }

    /**
     * Adapter rows plus header views, without the footer: 30 feeds and one header give 31, which
     * is also the list position of the footer.
     */
    private int getTotalItemCount() {
        if (chatAdapter == null || listView == null) {
            return 0;
        }
        return chatAdapter.getCount() + listView.getHeaderViewsCount();
    }

    /**
     * Forwards to actionHandler as a ChatCallback; the item must be a Base, since it is cast
     * without a check.
     */
    private void dispatchItemClick(Object item) {
        ChatCallback callback = actionHandler;
        if (callback != null) {
            callback.onChatStateChanged((Base) item, true);
        }
    }

    /**
     * Called when a voice message finishes. If the next row has the same actor it plays that one
     * too; otherwise, or when either row is missing, playback ends and orientation is unlocked
     * unless a recording is running.
     */
    private void updateItemIfSame(DecoratedFeed temp) {
        DecoratedFeed item = chatAdapter.getNextItem(temp);
        if (item == null || temp == null) {
            if (!recording) AndroidUtils.lockOrientation(false, getActivity());
            return;
        }
        Feed feed1 = item.getFeed();
        Feed feed2 = temp.getFeed();
        if (TextUtils.equals(feed1.getActorId(), feed2.getActorId())) {
            showAttachmentMenu(item);
        } else {
            if (!recording) AndroidUtils.lockOrientation(false, getActivity());
        }
    }

    private UserBinder getUserBinder() {
        if (getArguments() == null) return null;
        UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        return userBinderVO == null ? null : userBinderVO.toUserBinder();
    }

    private void handleFileMessage(Feed feed, PageMode pageMode) {
        if (feed == null) return;
        BinderReference reference = feed.getTransactionReference();
        openAttachmentCards(feed, reference, pageMode);
    }

    private void stopPlaybackAndHide() {
        if (attachmentMenu != null) attachmentMenu.stopPlaying();
        AndroidUtils.lockOrientation(false, getActivity());
    }

    /**
     * Without a chat controller style the layout is STYLE_DEFAULT, which selects the default voice
     * gestures and margins.
     */
    private ChatConfig.InputLayoutStyle getPageStyle() {
        ChatConfig.InputLayoutStyle style = ChatConfig.InputLayoutStyle.STYLE_DEFAULT;
        if (chatStyle != null) {
            style = chatStyle.getInputLayout();
        }
        return style;
    }

    /**
     * Only feeds of type 200 with a page still uploading are opened. A local vector path is used
     * when the file exists, otherwise the vector URL. Page types 30 and 70 open as video and 40 in
     * the player; other types open nothing after playback stops.
     */
    private void openMessageAttachment(Feed feed) {
        if (feed == null || !hasPendingUpload(feed) || feed.getType() != 200) return;
        Page page = findFirstAttachment(feed);
        if (page == null) return;
        String uriString = page.getVectorPath();

        Uri uri = null;
        if (TextUtils.isEmpty(uriString)) {
            uriString = page.getVectorUrl();
            uri = Uri.parse(uriString);
        } else {
            File file = new File(uriString);
            if (file.exists())
                uri = FileUriUtils.getFileUri(ApplicationDelegate.getAppContext(), file);
        }
        if (TextUtils.isEmpty(uriString)) return;
        stopPlaybackAndHide();
        switch (page.getPageType()) {
            case 30:
            case 70:
                UiUtils.openVideo(ApplicationDelegate.getAppContext(), uri);
                break;
            case 40:
                UiUtils.openPlayerUri(ApplicationDelegate.getAppContext(), uri);
                break;
        }
    }

    /**
     * Sets the media state on the row and redraws the list; rows without media info are ignored.
     */
    private void addItemAction(DecoratedFeed item, MediaState state) {
        if (item == null || item.getMediaInfo() == null) return;
        item.getMediaInfo().setState(state);
        if (chatAdapter == null) return;
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the first special-type page of a type-200 feed, or null for other types or when none
     * is found.
     */
    private Page findFirstAttachment(Feed feed) {
        if (feed == null) return null;
        if (feed.getType() != 200) return null;

        List<Page> pages = feed.fetchPages();
        if (pages != null) {
            for (Page p : pages) {
                if (p != null && p.isSpecialType()) return p;
            }
        }
        return null;
    }

    /**
     * The reference must exist, not be deleted and hold files. Feed type 606 opens a to-do
     * attachment, 1206 a signature attachment and 1231 a transaction attachment, each using the
     * first entry of the feed's reference objects; other types open nothing.
     */
    private void openAttachmentCards(Feed feed, BinderReference reference, PageMode pageMode) {
        if (feed == null) return;
        if (reference == null || reference.isDeleted()) return;
        List<BinderEntity> pages = reference.fetchReferenceFiles();
        if (pages == null || pages.isEmpty()) return;
        Board currentBoard = new Board();
        currentBoard.setBoardId(this.binder.getBoardId());
        if (feed.getType() == 606) {
            BinderReference todoReference = feed.getTodoReference();
            if (todoReference.isDeleted()) return;
            List<BinderEntity> feedPages = feed.getReferenceObjects();
            if (feedPages == null || feedPages.isEmpty()) return;
            BinderEntity page = feedPages.get(0);
            if (page == null) return;
            Navigator.navigateToTodoAttachment(getContext(), currentBoard, feed.getTodo(), page);
        } else if (feed.getType() == 1206) {
            BinderReference signReference = feed.getSignatureReference();
            if (signReference.isDeleted()) return;
            List<BinderEntity> feedPages = feed.getReferenceObjects();
            if (feedPages == null || feedPages.isEmpty()) return;
            BinderEntity page = feedPages.get(0);
            if (page == null) return;
            Navigator.navigateToSignatureAttachment(getContext(), currentBoard, feed.getOriginalSignatureFile(), page);
        } else if (feed.getType() == 1231) {
            BinderReference transReference = feed.getTransactionReference();
            if (transReference.isDeleted()) return;
            List<BinderEntity> feedPages = feed.getReferenceObjects();
            if (feedPages == null || feedPages.isEmpty()) return;
            BinderEntity page = feedPages.get(0);
            if (page == null) return;
            Navigator.navigateToTransactionAttachment(getContext(), currentBoard, feed.getTransaction(), page);
        }
    }


    /**
     * Mode 0 shows the text-message hint with the chat menu icon and 4 dp padding, mode 1 the
     * page-comment hint with the comment icon, and mode 2 the annotation hint with no icon.
     */
    private void updateInputHint() {
        switch (inputMode) {
            case 0:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.Text_message);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(ApplicationDelegate.getDrawable(DrawableResources.icon_chat_menu), null, null, null);
                    messageInput.setCompoundDrawablePadding(UiUtils.dpToPx(getActivity(), 4.0F));
                }
                break;
            case 1:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.Add_a_comment_to_page);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(ApplicationDelegate.getDrawable(DrawableResources.upload_icon_comment), null, null, null);
                }
                break;
            case 2:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.Add_annotation);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    messageInput.setCompoundDrawablePadding(0);
                }
                break;
        }
    }

    /**
     * Valid positions run from 0 to size − 1; a null feed or any other position gives null.
     */
    private Resource getPageAt(Feed feed, int position) {
        if (feed == null || position < 0) return null;
        List<Resource> pages = feed.getEmailAttachmentFiles();
        if (position >= pages.size()) return null;
        return pages.get(position);
    }

    /**
     * Builds the popup by row type and feed permissions. A touch that moved beyond the slop
     * (autoScroll) suppresses it. All entries use group 1 and the ids handled in handleMenuItem.
     * Several branches return before popup.show(), so some rows open no menu at all.
     */
    private void showChatItemMenu(View anchor, DecoratedFeed item) {
        if (autoScroll) {
            return; // Means is auto scrolling to specific item, don't show menu
        }
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        popup.setOnMenuItemClickListener(menuItem -> onMenuItemClicked(item, menuItem));
        Menu menu = popup.getMenu();
        clearSelection();
        int type = item.getType();
        Feed feed = item.getFeed();
        int feedType = feed.getFeedType();
        Task pTask = feed.getFlow();
        boolean isProcessing = pTask != null ? pTask.isProcessing() : false;
        boolean bFavorite = feed.isFavorite();
        FeedPermissionChecker acl = new FeedPermissionChecker(feed.getRoom(), getUserBinder());
        // Three time windows from the chat style decide whether reminder, link and file-link
        // entries are offered; FeedUtil compares the feed against each limit.
        boolean canEditReminder = FeedUtil.isWithinTimeLimit(feed, BoardMeetUtil.getReminderTimeLimit(chatStyle));
        boolean canPin = FeedUtil.isWithinTimeLimit(feed, BoardMeetUtil.getPinTimeLimit(chatStyle));
        boolean canChangeState = FeedUtil.isWithinTimeLimit(feed, BoardMeetUtil.getStateTimeLimit(chatStyle));
        // The markdown feature flag is only the default; a chat style, when present, decides
        // instead.
        boolean isMarkdownEnabled = FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_markdown);
        if (chatStyle != null) {
            isMarkdownEnabled = chatStyle.isMarkdownEnabled();
        }
        boolean showBinderOptions = canShowBinderOptions();

        // Text rows: resend and favourite come only with a flow task, and edit requires the
        // reminder window, reminder support and permission together.
        if (type == 1) {
            if (!isMarkdownEnabled)
                return;
            if (pTask != null) {
                if (acl.canResendMessage()) {
                    menu.add(1, 102, 0, getString(StringRes.resend));
                }
                if (acl.canPin()) {
                    if (isProcessing) {
                        menu.add(1, 116, 0, getString(StringRes.unfavorite));
                    } else
                        menu.add(1, 112, 0, getString(StringRes.favorite));
                }
            }

            if (acl.canFavorite()) {
                menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
            }

            if (acl.canCopyText()) {
                menu.add(1, 103, 0, getString(StringRes.copy));
            }

            if (acl.canDelete()) {
                menu.add(1, 101, 0, getString(StringRes.delete));
            }

            if (canEditReminder && FeedUtil.supportsReminder(feed) && acl.canAddReminder()) {
                menu.add(1, 111, 0, getString(StringRes.edit));
            }

            if (acl.canReference()) {
                menu.add(1, 104, 0, getString(StringRes.reference));
            }

            if (acl.canLinkTasks()) {
                menu.add(1, 147, 0, getString(StringRes.link_to_tasks));
            }

            if (acl.canLinkFiles()) {
                menu.add(1, 148, 0, getString(StringRes.link_to_files));
            }

            if (acl.canEditNote()) {
                menu.add(1, 143, 0, getString(TextUtils.isEmpty(feed.getBoardComment().getNote()) ? StringRes.add_note : StringRes.edit_note));
            }

            if (acl.canTagUsers(feed.getBoardComment())) {
                menu.add(1, 144, 0, getString(StringRes.tag_users));
            }

            if (canPin && FeedUtil.supportsLink(feed) && acl.canCopyLink()) {
                menu.add(1, 100, 0, getString(FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_share_link) ? StringRes.share_link : StringRes.copy_link));
            }

            if (!feed.isReplyDisabled())
                menu.add(1, 141, 0, getString(StringRes.reply));

        } else if (type == 0) {
            // Type 0 shares the markdown gate with type 1 but offers a smaller set. Its link entry
            // uses id 105, not 100.
            if (!isMarkdownEnabled)
                return;
            if (pTask != null) {
                if (acl.canResendMessage()) {
                    menu.add(1, 102, 0, getString(StringRes.resend));
                }
                if (acl.canPin()) {
                    if (isProcessing) {
                        menu.add(1, 116, 0, getString(StringRes.unfavorite));
                    } else
                        menu.add(1, 112, 0, getString(StringRes.favorite));
                }
            }

            if (acl.canFavorite()) {
                menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
            }

            if (canPin && FeedUtil.supportsLink(feed) && acl.canCopyLink()) {
                menu.add(1, 105, 0, getString(FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_share_link) ? StringRes.share_link : StringRes.copy_link));
            }

            if (!feed.isReplyDisabled())
                menu.add(1, 141, 0, getString(StringRes.reply));

        } else if (type == 24) {
            boolean isLocked = ObjectUtil.isLocked(FeedUtil.getTarget(feed));
            if (feedType == 102) {
                if (acl.canFavorite() && pTask.getStatus() != 80) {
                    menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
                }
                if (!isLocked && acl.canDelete()) {
                    menu.add(1, 100, 0, getString(StringRes.delete));
                }
                if (!isLocked && canEditReminder && FeedUtil.supportsReminder(feed) && acl.canAddReminder()) {
                    menu.add(1, 121, 0, getString(StringRes.remind_me));
                }
                if (canPin && FeedUtil.supportsLink(feed) && acl.canCopyLink()) {
                    menu.add(1, 119, 0, getString(StringRes.copy_link));
                }
            } else if (feedType == 260) {
                if (!item.isDeferred()) {
                    if (acl.canFavorite()) {
                        menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
                    }
                    if (!isLocked && acl.canDelete()) {
                        menu.add(1, 100, 0, getString(StringRes.delete));
                    }
                    if (!isLocked && canEditReminder && FeedUtil.supportsReminder(feed) && acl.canAddReminder()) {
                        menu.add(1, 121, 0, getString(StringRes.remind_me));
                    }
                    if (canPin && FeedUtil.supportsLink(feed) && acl.canCopyLink()) {
                        menu.add(1, 124, 0, getString(StringRes.copy_link));
                    }
                }
            } else if (feedType == 1206) {
                ReferenceEntry page = feed.getPageGroup();
                if (page.isDeleted())
                    return;

                if (acl.canCopy()) {
                    menu.add(1, 154, 0, getString(StringRes.copy));
                }

                if (acl.canShare()) {
                    menu.add(1, 155, 0, getString(StringRes.share));
                }

                if (PageListUtils.isSaveSupported(page) && acl.canSave()) {
                    menu.add(1, 156, 0, getString(StringRes.save));
                }

                // The link is offered only while every attached file is still within the time limit
                boolean allWithinLimit = true;
                List<BinderEntity> pageEntities = page.fetchReferenceFiles();
                long cutoffTime = BoardMeetUtil.getStateTimeLimit(chatStyle);
                if (pageEntities != null) {
                    for (BinderEntity pageEntity : pageEntities) {
                        BinderItem attachEntity = null;
                        if (pageEntity instanceof BinderItem) {
                            attachEntity = (BinderItem) pageEntity;
                        } else if (pageEntity instanceof Page) {
                            attachEntity = ((Page) pageEntity).getFile();
                        }
                        if (!ChatFileUtils.isWithinTimeLimit(attachEntity, cutoffTime)) {
                            allWithinLimit = false;
                            break;
                        }
                    }
                }

                if (allWithinLimit && PageListUtils.isLinkSupported(page) && acl.canCopyLink()) {
                    menu.add(1, 157, 0, getString(StringRes.copy_link));
                }
            } else if (feedType == 1231) {
                ReferenceEntry page = feed.getAudioPageGroup();
                if (page.isDeleted())
                    return;

                if (acl.canCopy()) {
                    menu.add(1, 158, 0, getString(StringRes.copy));
                }

                if (acl.canShare()) {
                    menu.add(1, 159, 0, getString(StringRes.share));
                }

                if (PageListUtils.isSaveSupported(page) && acl.canSave()) {
                    menu.add(1, 160, 0, getString(StringRes.save));
                }

                // The link is offered only while every attached file is still within the time limit
                boolean allWithinLimit = true;
                List<BinderEntity> pageEntities = page.fetchReferenceFiles();
                long cutoffTime = BoardMeetUtil.getStateTimeLimit(chatStyle);
                if (pageEntities != null) {
                    for (BinderEntity pageEntity : pageEntities) {
                        BinderItem attachEntity = null;
                        if (pageEntity instanceof BinderItem) {
                            attachEntity = (BinderItem) pageEntity;
                        } else if (pageEntity instanceof Page) {
                            attachEntity = ((Page) pageEntity).getFile();
                        }
                        if (!ChatFileUtils.isWithinTimeLimit(attachEntity, cutoffTime)) {
                            allWithinLimit = false;
                            break;
                        }
                    }
                }

                if (allWithinLimit && PageListUtils.isLinkSupported(page) && acl.canCopyLink()) {
                    menu.add(1, 161, 0, getString(StringRes.copy_link));
                }
            }
            if (!feed.isReplyDisabled())
                menu.add(1, 141, 0, getString(StringRes.reply));

        } else if (type == 11) {
            // To-do rows. Edit (151) and reminder (152) exclude each other: the reminder entry is
            // added only when edit was not, and neither is offered for a to-do attached to a page.
            if (!item.isDeferred()) {
                WorkflowTask todo = feed.getTodo();
                if (todo != null) {
                    if (acl.canResend()) {
                        menu.add(1, 138, 0, getString(StringRes.resend));
                    }
                    boolean canEdit = false;
                    boolean hasTodoPage = todo.getPage() != null;
                    if (canEditTodo2(todo) && hasTodoPage == false) {
                        menu.add(1, 151, 0, StringRes.edit);
                        canEdit = true;
                    }

                    if (canEditTodoRemind2(todo) && hasTodoPage == false && !canEdit) {
                        if (todo.getReminderTime() > 0) {
                            menu.add(1, 152, 0, StringRes.edit_reminder);
                        } else {
                            menu.add(1, 152, 0, StringRes.add_reminder);
                        }
                    }
                    if ((feedType == 600 || feedType == 601 || feedType == 604) && acl.canFavorite()) {
                        menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
                    }

                    if (!todo.isCancelled() && acl.canCopy()) {
                        menu.add(1, 107, 0, getString(StringRes.copy));
                    }

                    if (acl.canEditNote() && (feedType == 600 || feedType == 604)) {
                        menu.add(1, 143, 0, getString(TextUtils.isEmpty(todo.getNote()) ? StringRes.add_note : StringRes.edit_note));
                    }

                    if ((!todo.isCancelled() || acl.canCopyLink()) && FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_todo_link) && acl.canCopyTodoLink(todo)) {
                        menu.add(1, 108, 0, getString(StringRes.copy_link));
                    }

                    if ((feedType == 600 || feedType == 601 || feedType == 604) && !feed.isReplyDisabled())
                        menu.add(1, 141, 0, getString(StringRes.reply));
                }
            }
        } else if (type != 8 && type != 5 && type != 10 && type != 7 && type != 12 && type != 28) {
            // Meet rows: deleted feeds get no menu, and recording feeds (804) get no share entry
            // but are the only meet rows that can be replied to.
            if (type == 9) {
                if (feed.isDeleted())
                    return;

                if (pTask != null && acl.canResend()) {
                    menu.add(1, 102, 0, getString(StringRes.resend));
                }
                if (feed.getFeedType() == 804) {
                    Log.w("ChatFragment", "onCreateContextMenu: ignore to share meet record resource!");
                } else if (acl.canShareMeetFile()) {
                    menu.add(1, 113, 0, getString(StringRes.share));
                }

                UserBinder userBinder = feed.getUserboard();
                boolean isDisabledUserMeet = BoardMeetUtil.isPrivateReplyAllowed(userBinder);
                boolean isDisabledChats = SessionManager.getInstance().getMessageCache().getGroup().isPrivateChatEnabled();
                if (BoardMeetUtil.isMeetBinder(userBinder) &&
                        acl.canAddReminder() && isDisabledUserMeet && isDisabledChats) {
                    menu.add(1, 118, 0, getString(StringRes.remind_me));
                }

                if (!feed.isReplyDisabled() && feedType == 804) {
                    menu.add(1, 141, 0, getString(StringRes.reply));
                }
            } else if (type == 22) {
                SignDocument sign = feed.getFeedSignatureFile();
                if (sign == null)
                    return;

                int status = sign.getStatus();
                if (status == 40 && pTask != null && acl.canResendSignature()) {
                    menu.add(1, 102, 0, getString(StringRes.resend));
                }

                if (status == 0 || status == 20 || (status == 30 && feed.isMyFeed())) {
                    if (pTask != null) {
                        if (acl.canResendSignature()) {
                            menu.add(1, 102, 0, getString(StringRes.resend));
                        }
                        if (acl.canPin()) {
                            if (isProcessing) {
                                menu.add(1, 116, 0, getString(StringRes.unfavorite));
                            } else
                                menu.add(1, 112, 0, getString(StringRes.favorite));
                        }
                    }

                    if (status != 0 && acl.canFavorite()) {
                        menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
                    }

                    SignDocument signCopy = feed.getOriginalSignatureFile();
                    boolean isIOS = binder.getBinder().isIOS();
                    if (!binder.isArchived() && canShowBinderOptions() && !signCopy.isLocked() && PermissionUtil.canEditSignFile(isIOS, signCopy)
                            && (binder.isOwner() || SessionManager.getInstance().getCurrentUser().isAdmin())) {
                        menu.add(1, 163, 0, StringRes.edit);
                    }

                    if (acl.canEditNote() && (feed.isMyFeed() || status == 20)) {
                        menu.add(1, 143, 0, getString(TextUtils.isEmpty(signCopy.getNote()) ? StringRes.add_note : StringRes.edit_note));
                    }

                    if (!binder.isArchived() && ChatFileUtils.isSignFileLinkSupported(signCopy) && acl.canCopySignLink() && (status == 20 || showBinderOptions)) {
                        menu.add(1, 135, 0, getString(StringRes.copy_link));
                    }
                }

                if ((status == 20 || status == 30) && !feed.isReplyDisabled())
                    menu.add(1, 141, 0, getString(StringRes.reply));
            } else if (type == 15) {
                if (acl.canResend()) {
                    menu.add(1, 102, 0, getString(StringRes.resend));
                }
                if (acl.canFavorite()) {
                    menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
                }
                if (pTask != null && !ObjectUtil.isLocked(pTask.getBaseObject()) && FeedUtil.supportsReminder(feed) && acl.canAddReminder() && canEditReminder) {
                    menu.add(1, 122, 0, getString(StringRes.remind_me));
                }
                if (FeedUtil.supportsLink(feed) && acl.canCopyLink() && canPin) {
                    menu.add(1, 134, 0, getString(StringRes.copy_link));
                }
                if (!feed.isReplyDisabled())
                    menu.add(1, 141, 0, getString(StringRes.reply));
            } else if (type == 2) {
                if (!item.isDeferred()) {
                    boolean isLocked = ObjectUtil.isLocked(FeedUtil.getTarget(feed));
                    if (acl.canFavorite()) {
                        menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
                    }
                    if (!isLocked && acl.canDelete()) {
                        menu.add(1, 100, 0, getString(StringRes.delete));
                    }
                    if (!isLocked && FeedUtil.supportsReminder(feed) && acl.canAddReminder() && canEditReminder) {
                        menu.add(1, 123, 0, getString(StringRes.remind_me));
                    }
                    if (FeedUtil.supportsLink(feed) && acl.canCopyLink() && canPin) {
                        menu.add(1, 124, 0, getString(StringRes.copy_link));
                    }
                    if (!feed.isReplyDisabled())
                        menu.add(1, 141, 0, getString(StringRes.reply));
                }
            } else if (type == 25) {
                if (!item.isDeferred()) {
                    if (acl.canFavorite()) {
                        menu.add(1, 110, 0, getString(item.getFeed().isFavorite() ? StringRes.unfavorite : StringRes.favorite));
                    }
                    if (feed.getFeedType() == 605) {
                        boolean isLocked = ObjectUtil.isLocked(FeedUtil.getTarget(feed));
                        if (!isLocked && acl.canDelete()) {
                            menu.add(1, 100, 0, getString(StringRes.delete));
                        }
                        if (!isLocked && FeedUtil.supportsReminder(feed) && acl.canAddReminder() && canEditReminder) {
                            menu.add(1, 125, 0, getString(StringRes.remind_me));
                        }
                        if (FeedUtil.supportsLink(feed) && acl.canCopyLink() && canPin) {
                            menu.add(1, 126, 0, getString(StringRes.copy_link));
                        }
                        if (!feed.isReplyDisabled())
                            menu.add(1, 141, 0, getString(StringRes.reply));
                    } else {
                        ReferenceEntry page = feed.getNewPageGroup();
                        if (page.isDeleted())
                            return;

                        if (acl.canCopy()) {
                            menu.add(1, 128, 0, getString(StringRes.copy));
                        }

                        if (acl.canShare()) {
                            menu.add(1, 130, 0, getString(StringRes.share));
                        }

                        if (PageListUtils.isSaveSupported(page) && acl.canSave()) {
                            menu.add(1, 132, 0, getString(StringRes.save));
                        }

                        // The link is offered only while every attached file is still within the time limit
                        boolean allWithinLimit = true;
                        List<BinderEntity> pageEntities = page.fetchReferenceFiles();
                        long cutoffTime = BoardMeetUtil.getStateTimeLimit(chatStyle);
                        if (pageEntities != null) {
                            for (BinderEntity pageEntity : pageEntities) {
                                BinderItem attachEntity = null;
                                if (pageEntity instanceof BinderItem) {
                                    attachEntity = (BinderItem) pageEntity;
                                } else if (pageEntity instanceof Page) {
                                    attachEntity = ((Page) pageEntity).getFile();
                                }
                                if (!ChatFileUtils.isWithinTimeLimit(attachEntity, cutoffTime)) {
                                    allWithinLimit = false;
                                    break;
                                }
                            }
                        }

                        if (!feed.getTodo().isCancelled() && allWithinLimit && PageListUtils.isLinkSupported(page) && acl.canCopyLink()) {
                            menu.add(1, 127, 0, getString(StringRes.copy_link));
                        }
                        if (!feed.isReplyDisabled())
                            menu.add(1, 141, 0, getString(StringRes.reply));
                    }
                }
            } else if (type != 29 && type != 32) {
                if (type == 6 && !feed.isReplyDisabled())
                    menu.add(1, 141, 0, getString(StringRes.reply));
            } else {
                BinderTransaction transaction = feed.getTransaction();
                if (acl.canResend()) {
                    menu.add(1, 102, 0, StringRes.resend);
                }

                if (acl.canSetReminder(transaction)) {
                    if (transaction.getMyReminderTime() > 0) {
                        menu.add(1, 165, 0, StringRes.edit_reminder);
                    } else {
                        menu.add(1, 165, 0, StringRes.add_reminder);
                    }
                }

                // Transactions with a non-zero type offer edit, note and link; type 0 offers only
                // reply and note.
                if (transaction != null && transaction.getType() != 0) {
                    boolean isIOS = binder.getBinder().isIOS();
                    if (canShowBinderOptions() && WorkflowUtil.isEditable(transaction)) {
                        menu.add(1, 162, 0, StringRes.edit);
                    }

                    if (acl.canEditNote()) {
                        menu.add(1, 143, 0, !TextUtils.isEmpty(feed.getTransaction().getNote()) ? StringRes.edit_note : StringRes.add_note);
                    }

                    if (transaction.getResult() == null && (!transaction.isRestricted() || showBinderOptions)
                            && PermissionUtil.canCopyTransactionLink(isIOS, transaction) && transaction.isActive()) {
                        menu.add(1, 146, 0, StringRes.copy_link);
                    }
                    if (feed.getFeedType() == 1220 && !feed.isReplyDisabled()) {
                        menu.add(1, 141, 0, StringRes.reply);
                    }
                } else {
                    if (feed.getFeedType() == 1220 && !feed.isReplyDisabled()) {
                        menu.add(1, 141, 0, StringRes.reply);
                    }

                    if (acl.canEditNote()) {
                        BinderTransaction noteTransaction = feed.getTransaction();
                        menu.add(1, 143, 0, noteTransaction != null && !TextUtils.isEmpty(noteTransaction.getNote()) ? StringRes.edit_note : StringRes.add_note);
                    }
                }
            }
        } else {
            // file items
            if (!feed.hasFile())
                return;

            boolean isLinkType = PageDrawUtils.isUrl(feed.getFirstPage());
            boolean isWhiteBoardType = PageDrawUtils.isWhiteboardPage(feed.getFirstPage());

            if (!item.isLocalOnly()) {
                Page fileEntity = feed.getFirstPage();
                if (showBinderOptions && isLinkType && PageDrawUtils.canDownload(fileEntity)) {
                    menu.add(1, 164, 0, getString(StringRes.download));
                }

                if (showBinderOptions && isLinkType && MyProfileInteractorImpl.getInstance().getCurrentUser().isSendEnabled()) {
                    menu.add(1, 142, 0, getString(StringRes.send));
                }

                if (pTask != null) {
                    // A file is treated as non-preview when it has no first page; resend is
                    // offered for it only when the non-preview resend flag is on.
                    boolean isNonPreviewFile = (feed.getFirstPage() == null) ? true : false;
                    Log.d("ChatFragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}", type, isNonPreviewFile);
                    if ((FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_resend_non_preview_file) || !isNonPreviewFile) && acl.canResend()) {
                        menu.add(1, 102, 0, getString(StringRes.resend));
                    }
                    if (acl.canPin()) {
                        if (isProcessing) {
                            menu.add(1, 116, 0, getString(StringRes.unfavorite));
                        } else
                            menu.add(1, 112, 0, getString(StringRes.favorite));
                    }
                }
            }

            if (acl.canFavorite()) {
                menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
            }
            Page fe = null;
            if (feed.fetchPages().size() > 0) {
                fe = feed.fetchPages().get(0);
            }
            if (PageDrawUtils.isRecording(fe) && acl.canViewRecording()) {
                menu.add(1, 115, 0, getString(StringRes.view_recording));
            }
            if (type == 7 && acl.canDelete()) {
                menu.add(1, 100, 0, getString(StringRes.delete));
            }
            if (acl.canEditRecording()) {
                menu.add(1, 140, 0, getString(StringRes.edit_recording));
            }
            if (acl.canCopy()) {
                menu.add(1, 117, 0, getString(StringRes.copy));
            }
            if (acl.canShare()) {
                menu.add(1, 113, 0, getString(StringRes.share));
            }
            if (acl.canReference() && !isLinkType && !isWhiteBoardType) {
                menu.add(1, 139, 0, getString(StringRes.reference));
            }

            if (acl.canLinkTasks() && !isLinkType && !isWhiteBoardType) {
                menu.add(1, 149, 0, getString(StringRes.link_to_tasks));
            }

            if (acl.canLinkFiles() && !isLinkType && !isWhiteBoardType) {
                menu.add(1, 150, 0, getString(StringRes.link_to_files));
            }

            if (!PageDrawUtils.isRecording(fe) && acl.canSave()) {
                menu.add(1, 114, 0, getString(StringRes.save));
            }

            if (acl.canEditNote()) {
                menu.add(1, 143, 0, getString(TextUtils.isEmpty(feed.getFile().getNote()) ? StringRes.add_note : StringRes.edit_note));
            }

            if (canChangeState && ChatFileUtils.isFileLinkSupported(feed.getFile()) && acl.canCopyFileLink()) {
                menu.add(1, 136, 0, getString(StringRes.copy_link));
            }

            if (!feed.isReplyDisabled())
                menu.add(1, 141, 0, getString(StringRes.reply));
        }
        popup.show();
    }

    /**
     * Needs an output path and a pending feed. The duration is read from the file; any failure
     * logs and returns, neither uploading nor discarding. On API 29+ the retriever is closed,
     * earlier it is released. duration / 1000 is integer division, so 950 ms gives 0 and is
     * discarded while 1500 ms gives 1 and is uploaded.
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
                inputStream = new FileInputStream(audioPath);
                retriever.setDataSource(inputStream.getFD());
                String time = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!TextUtils.isEmpty(time)) {
                    duration = Long.parseLong(time);
                }
            } catch (Throwable th) {
                Log.e(TAG, "uploadRecording()", th);
                return;
            } finally {
                IOUtilsCompat.closeQuietly(inputStream);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        retriever.close();
                    } else {
                        retriever.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (duration / 1000 > 0.8) {
                if (presenter != null) {
                    presenter.forwardItem(pendingItem.getFeed(), audioPath, duration,
                        getActivity().getString(StringRes.voice_message_title));
                }
                addItemAction(pendingItem, MediaState.NORMAL);
            } else {
                discardRecording();
            }
        }
    }

    /**
     * Creates the AudioMessagePlayer with this fragment as listener, once.
     */
    private void initMentionHelper(){
        if(attachmentMenu == null){
            attachmentMenu = new AudioMessagePlayer(this);
        }
    }

    /**
     * Prepares the recorder's output file and passes its path to presenter.showMessage; a null
     * path is only logged. The recorder itself starts in showItemDetail, the view callback that
     * receives the feed to record into.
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

        final String mentionName = String.format("@%s",
            (item.getActor() != null && binder.isInbox() && item.getActor().isAvailable())
                ? SessionManager.getInstance().getMessageCache().getCurrentUser().getName()
                : StatusMessages.getDisplayName(item).trim());

        int insertPos = messageInput.getSelectionStart();
        Editable editable = messageInput.getText();
        editable.insert(insertPos, insertPos > 0
            ? String.format(" %s ", mentionName) : String.format("%s ", mentionName));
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
     * With saved state, the restored import fragment is removed and a new one added, so its
     * listener is the current parent. On first creation a new one is added; otherwise the existing
     * one is found again and its listener reset. The parent fragment must implement
     * FileImportListener.
     */
    private void setupActionFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            int containerId = IdRes.action_fragment_container;
            importFragment = (FileImportOptionsFragment) FragmentUtil
                .findFragmentById(childFragmentManager, containerId);
            if (importFragment != null) {
                FragmentUtil.removeFragmentById(getChildFragmentManager(), containerId);
            }
            Bundle args = new Bundle();
            args.putString(REQUEST_FROM, CHAT);
            importFragment = FileImportOptionsFragment.newInstance(
                (FileImportOptionsFragment.FileImportListener) getParentFragment(),
                getBinderId(), false, args);
            FragmentUtil.addFragmentWithBundle(getChildFragmentManager(), importFragment,
                null, containerId);
        } else if (importFragment == null) {
            Bundle args = new Bundle();
            args.putString(REQUEST_FROM, CHAT);
            importFragment = FileImportOptionsFragment.newInstance(
                (FileImportOptionsFragment.FileImportListener) getParentFragment(),
                getBinderId(), false, args);
            FragmentUtil.addFragmentWithBundle(getChildFragmentManager(), importFragment,
                null, IdRes.action_fragment_container);
        } else {
            importFragment = (FileImportOptionsFragment) FragmentUtil
                .findFragmentById(getChildFragmentManager(), IdRes.action_fragment_container);
            if (importFragment != null) {
                importFragment.setListener((FileImportOptionsFragment.FileImportListener) getParentFragment());
            }
        }

    }

    /**
     * Type 200 counts when any page is still uploading; type 260 when its comment has media with a
     * duration above 0.
     */
    private boolean hasPendingUpload(Feed item) {
        if (item == null) {
            return false;
        }
        int feedType = item.getType();
        if (feedType == 200) {
            List<Page> pages = item.fetchPages();
            if (pages != null) {
                for (Page page : pages) {
                    if (page != null && page.isUploading()) {
                        return true;
                    }
                }
            }
        } else if (feedType == 260) {
            MessageEntity comment = item.getBoardComment();
            if (comment.isHasMedia() && comment.getMediaDuration() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The draft key is "C_" plus the binder id, for example "C_abc". The draft is used once: the
     * key is removed after reading, whether or not text was restored.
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
     * Only a Page or BinderItem entity on an item with a room is opened. Playback is stopped before
     * leaving the screen.
     */
    private void openPageAction(Feed item, PageMode pageMode, BinderEntity binderEntity) {
        if (item == null || pageMode == null || binderEntity == null) {
            return;
        }
        if (!(binderEntity instanceof Page || binderEntity instanceof BinderItem)) {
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
     * Called from onDestroyView. Empty input or an active edit leaves the key untouched, and
     * restoreDraft has already removed any earlier value.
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
     * DocuSign transactions (type 75) go through DocuSignUtil first; the feed is then deleted if
     * its to-do still exists and is not deleted.
     */
    private void onTodoDeleteConfirmed(Feed feed, DialogInterface dialog, int which) {
        WorkflowTask todo = feed.getTodo();
        if (todo != null && !todo.isDeleted()) {
            BinderTransaction transaction = feed.getTransaction();
            if (transaction != null
                && transaction.getType() == 75) {
                DocuSignUtil.handleTransaction(null, transaction);
            }
            presenter.deleteFeed(feed, false);
        } else {
            Log.w(TAG, "MENU_ID_TODO_DELETE: click positive button, invalid to-do object!");
        }
    }

    /**
     * Checks the feed's current transaction and the captured one's deletability; a transaction
     * that cannot be deleted shows the error alert instead.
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
     * position counts from the end of the list: with 31 total rows, position 0 becomes 31 and
     * position 5 becomes 26. The scroll runs in ScrollOnLayoutListener on the next global layout,
     * which notifyDataSetChanged triggers.
     */
    private void scrollToPosition(int position) {
        if (position < 0) {
            return;
        }

        final int reversedPosition = getTotalItemCount() - position;
        listView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ScrollOnLayoutListener(this, reversedPosition));

        chatAdapter.notifyDataSetChanged();
    }

    /**
     * The feed's current signature file must still exist; the document captured when the menu
     * opened decides whether deletion is allowed.
     */
    private void onSignatureDeleteConfirmed(Feed feed, final SignDocument esignFile,
                                            DialogInterface dialog, int which) {
        SignDocument eSignObj = feed.getFeedSignatureFile();
        if (eSignObj != null && !eSignObj.isDeleted()) {
            if (!esignFile.isDeletable()) {
                BinderActionUtil.showErrorAlert(requireContext(),
                    StatusMessages.getActorLabel(feed));
            } else {
                presenter.deleteSignFile(feed);
            }
        } else {
            Log.d(TAG, "MENU_ID_SIGNATURE_FILE_DELETE: click positive button, "
                + "invalid e-sign object!");
        }
    }

    /**
     * Non-empty text overrides the input, and whitespace-only content is dropped. The chat
     * controller's presenter may rewrite the content first. isFile true means an edit, dispatched
     * by type: 260 updates recipients, 605 replies to all, anything else edits with a URL payload.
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
            content = chatController.getPresenter().transform(content);
        }
        if (presenter != null) {

            // Check if we are editing an existing message.
            if (isFile) {
                // Check the feed and the type to update it.
                int type = editingItem.getType();
                if (type == 260) {
                    presenter.updateRecipients(editingItem,
                        content, MentionUtils.extractMentions(content, mentionAdapter
                        .getItems(), binder));
                } else if (type == 605) {
                    presenter.replyToAll(editingItem,
                        content, MentionUtils.extractMentions(content, mentionAdapter
                        .getItems(), binder));
                } else {
                    String msgUrl = buildUrlPayload(content, editingItem.getBoardComment());
                    presenter.editMessage(editingItem,
                        content, MentionUtils.extractMentions(content, mentionAdapter
                        .getItems(), binder), true, msgUrl);
                    cachedLink = null;
                }
            } else {
                // A new post is sent by mode: 0 goes through showTags, 1 and 2 through createPost
                // with the URL payload, which consumes cachedLink.
                if (inputMode != 0) {
                    if (inputMode == 1 || inputMode == 2) {
                        String url = buildUrlPayload(content, null);
                        presenter.createPost(content, null, 0L, null,
                            MentionUtils.extractMentions(content, mentionAdapter
                                .getItems(), binder), url);
                        cachedLink = null;
                    }
                } else {
                    presenter.showTags(content, MentionUtils.extractMentions(content, mentionAdapter
                        .getItems(), binder));
                }
                setKeyboardVisible(false);
            }
        }
        // Cleanup runs even when no presenter was there to send: the input empties, mode 2
        // returns, and the throttle resets before the posted scroll to the last row.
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
                if (chatAdapter != null) {
                    listView.setSelection(chatAdapter.getCount() - 1);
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
     * The boolean restores the toolbar's selected state from saved state. The button starts
     * disabled until setPermissions enables it. presenter.canEditMessages selects the click: true
     * forwards to the controller's refresh listener; false runs the 2FA check, skipped when the
     * toolbar is already open, before toggling the toolbar.
     */
    private void setupSendButton(View view, boolean chatEnabled) {
        sendButton = view.findViewById(IdRes.btn_send);
        sendButton.setEnabled(false);
        setSendButtonActive(chatEnabled);
        sendButton.setVisibility(canSendMessage() ? View.VISIBLE : View.GONE);
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_sharing_tips)
            && canSendMessage()) {
            ((Boolean) SharedPrefsUtil.getValue(ApplicationDelegate.getContext(),
                "sharing_content_tips", Boolean.TRUE)).booleanValue();
        }
        View.OnClickListener listener;
        if (presenter.canEditMessages()) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatController != null && chatController.getOnRefresh() != null) {
                        chatController.getOnRefresh().onEvent(v, null);
                    }
                }
            };
        } else {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatController != null && chatController.getLoading() != null
                        && !sendButton.isSelected()) {
                        chatController.getLoading().onEvent(sendButton, new ResultCallback<Boolean>() {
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
     * The selected state doubles as the toolbar state, and the content description follows it.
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
     * Maps the option picked in the recurring-edit dialog to a save type: "This meet only" or no
     * adapter gives 10, secondary gives 20, "All meets" gives 30. An unknown label also falls back
     * to 10.
     */
    private int getChatType() {
        int chatType = 10;
        if (optionAdapter != null) {
            final String label = optionAdapter.getSelectedOption();
            if (!TextUtils.equals(label, getString(R.string.This_meet_only))) {
                if (TextUtils.equals(label, getString(StringRes.chat_input_option_secondary))) {
                    chatType = 20;
                } else if (TextUtils.equals(label, getString(R.string.All_meets))) {
                    chatType = 30;
                }
            }
        }
        return chatType;
    }

    /**
     * Only the reminder picker's tag is handled; it clears the transaction reminder by sending 0.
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
     * Opens a preview of a not-yet-started action step. The step position is 0 when the board's
     * last workflow is completed and the transaction's ordinal otherwise.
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
     * Proceeds only without a presenter or while presenter.isLoadingMore() is true. The banner is
     * hidden when the unread marker is on screen, the first row is visible, lastPosition is 0 or
     * less, or canSend is set; otherwise, for example with lastPosition 12, it shows the plural
     * for 12 and keeps 12 as its tag.
     */
    private void updateUnreadIndicator2() {
        if (presenter != null && !presenter.isLoadingMore()) {
            return;
        }
        if (listView != null
            && newMessagesLayout != null && chatAdapter != null) {
            int markerPosition = chatAdapter.indexOfMarker();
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
     * Needs a presenter that reports isAtBottom, the style's add-file setting (true without a
     * style) and chatEnabled.
     */
    private boolean canSendMessage() {
        boolean canShareFile = (chatStyle != null)
            ? chatStyle.isAddFileEnabledValue()
            : true;
        return (presenter != null && presenter.isAtBottom() && canShareFile && chatEnabled);
    }

    /**
     * All three inputs must allow voice: the message manager's recording permission, the style's
     * voice setting and the meet fallback config; the first two count as allowed when missing.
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
     * Profiles are not shown for missing, deleted, team or bot members, guests in meet channels or
     * agents in ACD binders, nor when the feature is off or the presenter reports the member
     * blocked. The request goes out as a local broadcast carrying a BinderMemberVO.
     */
    private void openMemberProfile(DecoratedFeed feedWrapper) {
        if (feedWrapper == null) {
            return;
        }
        final Feed item = feedWrapper.getFeed();
        final GroupMembership member = item.getActor();
        if (member == null || member.isBoardUserDeleted() || member.isTeam()
            || member.isBot()
            || (member.isGuest() && BoardMeetUtil.isMeetChannelType(binder))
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
     * Preview of a not-yet-started e-sign step; each signee is copied into a BinderSigneeVO so the
     * preview can list them.
     */
    private void openEsignDetails(WorkflowStep step, SignDocument eSignObj) {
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

    /**
     * true switches to the edit layout: voice mode off, the cancel view shown, and the send,
     * text-send and voice buttons hidden. false restores them, and the text row's side margin sits
     * on the right in the default style and on the left otherwise.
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
            textOrVoiceButton.setVisibility(View.INVISIBLE);
        } else {
            cancelView.setVisibility(View.GONE);
            sendButton.setVisibility((canSendMessage()) ? View.VISIBLE : View.INVISIBLE);
            if (bannerLayout != null) {
                bannerLayout.setVisibility(View.VISIBLE);
            }
            textOrVoiceButton.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                    contentLayout.getLayoutParams();
            if (getPageStyle() == ChatConfig.InputLayoutStyle.STYLE_DEFAULT) {
                lp.setMargins(0, 0, getResources().getDimensionPixelSize(DimenIds.input_side_margin), 0);
            } else {
                lp.setMargins(getResources().getDimensionPixelSize(DimenIds.input_side_margin), 0, 0, 0);
            }
            contentLayout.setLayoutParams(lp);
        }
    }

    private void onMessageSelected(WorkflowTask message, long pageId) {
        if (presenter != null) {
            presenter.onTimeUpdated(message, pageId);
        }
    }

    /**
     * Mentions are offered only outside preview mode. The send button is set up last, with the
     * toolbar state from the saved state or false.
     */
    private void setupControlBar(View root, Bundle savedState) {
        actionLayout = (LinearLayout) root.findViewById(IdRes.layout_input_bar);
        messageInput = (EmojiconAutoMentionedTextView) root.findViewById(IdRes.input_message);
        if (!presenter.isPreviewMode()) {
            messageInput.setAdapter(mentionAdapter);
        }
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoMentionListener() {
            @Override
            public void onQuery(CharSequence mention) {
                if (mentionAdapter != null) {
                    mentionAdapter.getFilter().filter(mention.toString());
                }
            }

            @Override
            public void onShow() {
                if (mentionAdapter != null) {
                    mentionAdapter.updateShowingObject();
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
                    if (SessionManager.getInstance().getMessageManager() != null) {
                        retryEnabled = SessionManager.getInstance().getMessageManager().canChat();
                    }

                    // retryButton is the text send button (its click calls sendMessage). It shows
                    // only outside an edit and while chat is allowed, when text is entered or
                    // voice notes are unavailable, in the classic style only if the other send
                    // button is hidden. In the default style with voice allowed, an empty input
                    // hides it and typing "h" shows it.
                    retryButton.setVisibility(
                            (editingItem == null && (isFilled || !canStartVoiceNote() && (getPageStyle() != ChatConfig.InputLayoutStyle.STYLE_CLASSIC) ||
                                    !canStartVoiceNote() && getPageStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC && !canSendMessage())) && retryEnabled ? View.VISIBLE : View.GONE);
                    retryButton.setEnabled(retryEnabled && !TextUtils.isEmpty(s));

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                            contentLayout.getLayoutParams();
                    // The side margin leaves room for the voice toggle only while the input is
                    // empty, no edit is active and voice notes are allowed.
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
                if (textOrVoiceButton != null && canStartVoiceNote()) {
                    textOrVoiceButton.setVisibility((isFilled) ? View.GONE : View.VISIBLE);
                }

                if (sendButton != null && canSendMessage()) {
                    sendButton.setVisibility((editingItem == null && !isFilled) ? View.VISIBLE : View.GONE);
                }

                // Example: with the last notice at 10,000 ms, a keystroke at 13,000 gives 9,000,
                // not above 10,000, so it is skipped; one at 14,500 gives 10,500 and notifies.
                if (System.currentTimeMillis() - REFRESH_MIN_TIME_INTERVAL > lastRefreshTime) {
                    lastRefreshTime = System.currentTimeMillis();
                    if (presenter != null) {
                        presenter.setBusy(true);
                    }
                }

                if (!hasMore && s.toString().contains("@")) {
                    if (presenter != null) {
                        hasMore = true;
                        presenter.dismissDialog();
                    }
                }

                if (actionButton != null) {
                    boolean isFilled2 = !TextUtils.isEmpty(s.toString().trim());
                    actionButton.setEnabled(isFilled2);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit removes the pending prefetch and posts a new one, so the link preview
                // is fetched only after typing pauses for one second.
                if (SessionManager.getInstance().getMessageCache().getSettings().isTypingIndicatorEnabled()) {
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
                return false;
            }
        });
        // Delete on an empty input in mode 0 drops back to mode 2.
        messageInput.setDelKeyEventListener(new EmojiconAutoMentionedTextView.DelKeyListener() {
            @Override
            public void onDelKey() {
                if (inputMode == 0 && TextUtils.isEmpty(messageInput.getText().toString())) {
                    resetPaging();
                }
            }
        });

        View rootView = root.getRootView();
        // A null root view also counts as having the anchor, so the drop-down anchor is then set
        // without the lookup.
        boolean hasAnchorView = rootView == null || rootView.findViewById(IdRes.input_dropdown_anchor) != null;
        if (!hasAnchorView) {
            Log.w(TAG, "setControlBar: id <input_dropdown_anchor> not existing");
        }
        Log.d(TAG, "setControlBar: anchorViewExists={}", hasAnchorView);
        if (hasAnchorView) {
            messageInput.setDropDownAnchor(IdRes.input_dropdown_anchor);
        }

        if (savedState != null) {
            setupSendButton(root, savedState.getBoolean("ToolbarState"));
        } else {
            setupSendButton(root, false);
        }
    }

    /**
     * Permission result for the open-in flow: the shared files are uploaded into the chosen
     * binder.
     */
    private void onBinderSelected(UserBinder binder, int position) {
        if (presenter != null) {
            presenter.uploadOpenInFiles(binder);
        }
    }

    /**
     * The emoji InputHelper is added only on a first creation; otherwise the one the fragment
     * manager restored is found again.
     */
    private void initActionFragment(Bundle savedState) {
        if (savedState == null && action == null) {
            action = InputHelper.newInstance();
            FragmentUtil.addFragmentWithBundle(
                    getChildFragmentManager(),
                    action,
                    null,
                    IdRes.emoji_container);
        } else {
            action = (InputHelper)FragmentUtil.findFragmentById(
                    getChildFragmentManager(),
                    IdRes.emoji_container);
        }
    }

    // centers closeButton over the middle of textOrVoiceButton
    private void alignOverlayToButton() {
        // Window coordinates match closeButton, which sits in the decor view rather than inside
        // this fragment's layout.
        textOrVoiceButton.getLocationInWindow(locationBuffer);
        // Centres closeButton on textOrVoiceButton. For example, the button at x=100 with width 40 has
        // its centre at 120; a close button 20 wide is then translated to x=110.
        int buttonX = locationBuffer[0] + textOrVoiceButton.getWidth() / 2;
        int buttonY = locationBuffer[1] + textOrVoiceButton.getHeight() / 2;
        float targetX = buttonX - closeButton.getWidth() / 2.0f;
        float targetY = buttonY - closeButton.getHeight() / 2.0f;
        closeButton.setTranslationX(targetX);
        closeButton.setTranslationY(targetY);
    }

    /**
     * In preview mode the adapter reloads its data before redrawing.
     */
    @Override
    public void showEmptyView() {
        if (chatAdapter != null) {
            if (presenter.isPreviewMode()) {
                chatAdapter.refresh();
            }
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only Feed entities can be located; anything else gets an empty binder id and fails the
     * binder check. When the feed is loaded, it is marked, scrolled to, and an
     * "action_open_binder_file" broadcast is sent. When it is not loaded and scroll is true, it is
     * kept in feedItem and history reloads at its sequence; refreshContent and setListItems then
     * retry.
     */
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
            position = chatAdapter.indexOfChatId(feed.getId());
        } else {
            binder = "";
        }
        if (!binder.equals(getUserBinder().getBoardId())) {
            Log.w("ChatFragment", "scrollToFeed: not this binder, skip!");
            return;
        }
        if (position != -1) {
            if (chatAdapter != null) {
                chatAdapter.setFeedInfo(binderEntity);
            }
            scrollToPosition(position);
            feedItem = null;

            Intent intent = new Intent("action_open_binder_file");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else if (scroll) {
            feedItem = (Feed) binderEntity;
            presenter.setSearchQuery(null, feedItem.getFeedSequence());
            presenter.reloadHistory();
        }
    }

    /**
     * Deselects the toolbar state and syncs the compose bar to it.
     */
    @Override
    public void hideLoading() {
        setSendButtonActive(false);
        updateComposeBar();
    }

    /**
     * When the recording feed arrives and a held or hands-free recording is still flagged,
     * preparation is posted again; the pending item is cleared either way. When the list is not up
     * to date the new feeds are inserted rather than appended.
     */
    @Override
    public void updateItems(List<Feed> items, boolean scrollToEnd) {
        Log.i("ChatFragment", "notifyItemsAdded {}", items);
        if (chatAdapter == null) {
            return;
        }
        if (items == null || items.isEmpty()) {
            return;
        }
        for (Feed item : items) {
            if (pendingItem != null && pendingItem.getFeed() == item) {
                if (timerHandler != null) {
                    timerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (hasPendingEdit || hasRecording) {
                                preStartRecording();
                            }
                        }
                    });
                }
                pendingItem = null;
            }
        }
        if (scrollToEnd) {
            if (presenter != null && !presenter.isUpToDate()) {
                chatAdapter.insertFeeds(items);
            } else {
                chatAdapter.addFeeds(items);
            }
            chatAdapter.notifyDataSetChanged();
        }
        List list = new ArrayList<>();
        for (Feed item : items) {
            list.add(item.getActor());
        }
        if (!list.isEmpty()) {
            if (presenter == null || !presenter.isPreviewMode()) {
                // arg1 is 1 here, so uiHandler only removes these actors: the authors of new
                // messages drop out of the reader bar, while updateUserTime sends 2 to add.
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
            sendButton.setVisibility(canSendMessage() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A toast appears only when a presenter exists and reports the error as not handled.
     */
    @Override
    public void showTitleMessage(int code, String message) {
        if (presenter != null && !presenter.handleError(code, message)) {
            UiUtils.showToast(ApplicationDelegate.getAppContext(),
                    ApplicationDelegate.getStringResource(StringRes.error_title_message));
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

        // Returning false leaves the back press to the host.
        return false;
    }

    @Override
    public void setRemainingTime(long timeLeft) {
        if (chatAdapter != null) {
            chatAdapter.updateNewMessageLine(timeLeft);
        }
    }

    /**
     * Requests the permission, then opens the pending feed, file or page.
     */
    public void showMoreOptions() {
        // The callback does not look at the result code; it opens whichever pending item is set.
        // Permission code 20160 is the one the request is made under.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        PermissionRequester.PermissionCallback callback = new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int code) {
                if (pendingFeed != null) {
                    DownloadHelper.openChatItem(getActivity(),
                            (Lifecycle) presenter,
                            pendingFeed.getFeed(),
                            new DownloadHelper.DownloadCallback() {
                                @Override
                                public void onBinderLink(String bid, Resource page) {
                                    if (presenter != null) {
                                        presenter.onFileReceived(bid, page);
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
                                public void onBinderLink(String bid, Resource page) {
                                    if (presenter != null) {
                                        presenter.onFileReceived(bid, page);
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
                                public void onBinderLink(String bid, Resource page) {
                                    if (presenter != null) {
                                        presenter.onFileReceived(bid, page);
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
        permissionHelper.requestForCode(activity, 20160, callback);
    }

    @Override
    public void checkAvailability(ResultListener<Void> l) {
        if (presenter != null) {
            presenter.onCallbackResult(l);
        }
    }

    @Override
    public void setRoutingStatus(long status) {
        if (presenter != null) {
            presenter.updateChatStatus(status);
        }
    }

    /**
     * The text embeds "#" followed by the hex of dragDirection; for example 0xFF0000 would give
     * "#ff0000".
     */
    @Override
    public void setCount(int total) {
        if (hintView != null) {
            hintView.setVisibility((total > 0) ? View.VISIBLE : View.GONE);
        }
        if (richTextView != null && total > 0) {
            if (total == 1) {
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
        // Runs only when presenter.isValidInput returns false; the ExportManager singleton is
        // released and pointed at this presenter and activity before the file opens.
        if (presenter != null && !presenter.isValidInput(bid, pid, title)) {
            ExportManager.getInstance().release();
            ExportManager.getInstance().setBinder((Lifecycle) presenter);
            ExportManager.getInstance().setActivity(getActivity());
            ChatFileUtils.openItem((Lifecycle) presenter, file, bid);
        }
    }

    /**
     * Finds the row on screen: the adapter index is shifted by one when there are headers. The
     * update happens only while the row's icon still carries this item, so a recycled row is left
     * alone.
     */
    @Override
    public void onProgress(DecoratedFeed chatMessage) {
        AudioItemHolder audioItemView = null;
        if (!(listView == null || chatAdapter == null || chatMessage.getFeed() == null)) {
            int pos = chatAdapter.indexOfChatId(chatMessage.getFeed().getId());
            if (listView.getHeaderViewsCount() > 0) {
                pos++;
            }
            if (pos >= listView.getFirstVisiblePosition() && pos <= listView.getLastVisiblePosition()) {
                View view = listView.getChildAt(pos - listView.getFirstVisiblePosition());
                Object object = view.getTag(IdRes.tag_view_holder);
                if (object != null) {
                    ChatListViewAdapter.ViewHolder holder = (ChatListViewAdapter.ViewHolder)object;
                    audioItemView = holder.detailsPanel;
                }
            }
        }
        if (audioItemView != null && audioItemView.iconView.getTag() == chatMessage && chatMessage.getFeed() != null) {
            audioItemView.updateProgress(chatMessage);
        }
    }

    // Stores the action items of this binder; a hidden action bar is shown again when new items appear.
    @Override
    public void onActionItemsChanged(List<String> items, boolean forceShow) {
        // Restricted binders keep no action state. The items are joined as "a,b," for storage.
        if (binder.isRestricted()) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            buffer.append((String) iterator.next() + ",");
        }
        Context context = getContext();
        String hiddenKey = "key_actions_binder_bar_is_hide" + binder.getBoardId();
        Boolean defaultHidden = Boolean.FALSE;
        // While the bar is hidden, a saved "a,b," splits into [a, b]. New items [a, b, c] contain
        // them all and differ, so the bar is unhidden and shows 3; [a, b] again clears the list in
        // place, so the count shown is 0. forceShow, or a first non-empty save, also unhides.
        if ((Boolean) SharedPrefsUtil.getValue(context, hiddenKey, defaultHidden)) {
            String saved = (String) SharedPrefsUtil.getValue(getContext(), "key_actions_binder_bar" + binder.getBoardId(), "");
            List savedItems = Arrays.asList(saved.split(","));
            SharedPrefsUtil.putValue(getContext(), "key_actions_binder_bar" + binder.getBoardId(), buffer);
            if (items.containsAll(savedItems) && !items.equals(savedItems) || forceShow
                    || !TextUtils.isEmpty(buffer) && TextUtils.isEmpty(saved)) {
                SharedPrefsUtil.putValue(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), defaultHidden);
            } else {
                items.clear();
            }
        } else {
            SharedPrefsUtil.putValue(getContext(), "key_actions_binder_bar" + binder.getBoardId(), buffer);
        }
        if (actionBanner != null) {
            actionBanner.setActionItemsNum(items.size());
        }
    }

    /**
     * Only flows whose base object is a UserBinder navigate, and only through the chat
     * controller's navigator.
     */
    public void openTaskBinder(Feed feed, int position) {
        if (feed == null) {
            return;
        }
        Task task = feed.getFlow();
        if (task == null) {
            return;
        }
        BinderEntity entity = task.getBaseObject();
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
        // The alerts manager is created on first use and anchored to anchorView. A selected backup
        // user is invited unless the user cap is reached for a.size() members.
        if (pingUserAlertsManager == null) {
            pingUserAlertsManager = new PingUserAlertsManager(getActivity(), anchorView);
        }
        pingUserAlertsManager.checkIfNeedShowAlert(binder, set, a, new PingUserAlertsManager.OnBackupUserClickListener() {
            @Override
            public void onBackupUserSelected(UserProfile userProfile) {
                if (!UserCapUtil.isLimitReached(getContext(), a.size())) {
                    membersViewModel.inviteBackupUser(userProfile.getUserId());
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
        // The relation-pending view shows only when enabled and the presenter allows it. The list
        // header is used when the presenter reports no empty view, and emptyView otherwise.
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
                // headerAdded2 keeps the same header from being added to the list twice.
                if (!headerAdded2) {
                    listView.addHeaderView(headerView2);
                    headerAdded2 = true;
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
                    headerAdded2 = false;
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
            // Turning relation-pending off also resets the shared unread counter to 0.
            binderViewModel.getUnreadCount().setValue(0);
        }
    }

    @Override
    public void showNotice(int code, String message) {
        if (presenter != null && !presenter.handleError(code, message)) {
            UiUtils.showToast(ApplicationDelegate.getAppContext(),
                    ApplicationDelegate.getStringResource(StringRes.error_notice));
        }
    }

    @Override
    public void updateParticipantRow(ApiClient.ItemRecord item) {
        if (chatAdapter != null) {
            chatAdapter.onUserEntered(item);
        }
    }

    @Override
    public View onCreateCustomView(AlertDialogFragment dialog) {
        // Only the recurring-meet dialog gets custom content: two options with the first
        // preselected. Picking one clicks the positive button and dismisses, so getChatType reads
        // the choice in the confirm branch.
        if ("edit_recurring_meet_confirm_dlg".equals(dialog.getTag())) {
            View contentView = LayoutInflater.from(requireContext()).inflate(R.layout.mxb_include_recurring_meet_edit_list, null);
            //create select list
            ArrayList<String> optionArray = new ArrayList<>();
            optionArray.add(getString(R.string.This_meet_only));
            optionArray.add(getString(R.string.All_meets));
            RecyclerView listView = (RecyclerView) contentView.findViewById(R.id.recurring_meet_list);
            listView.setLayoutManager(new LinearLayoutManager(requireContext()));
            optionAdapter = new OptionAdapter();
            optionAdapter.setOptions(optionArray);
            optionAdapter.setSelectedIndex(0);
            optionAdapter.setOnOptionSelectedListener(() -> {
                dialog.onClick(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            });
            listView.setAdapter(optionAdapter);
            return contentView;
        }
        return null;
    }

    @Override
    public void onPostCreated(Feed feed, String commentId, String body, String highlightId) {
        // Runs only when presenter.isValidInput returns false; the feed's resource becomes the
        // export target before the share dialog opens, with meet feeds passing false as its first
        // flag.
        if (presenter != null && !presenter.isValidInput(commentId, body, highlightId)) {
            ExportManager.getInstance().release();
            ExportManager.getInstance().setBinder((Lifecycle) presenter);
            ExportManager.getInstance().setActivity(getHostActivity());
            ExportManager.getInstance().setTarget(feed.getResource());
            ExportManager.getInstance().showShareDialog(!(feed.isMeetFeed()), false, commentId, 2);
        }
    }

    /**
     * Opens the resend-invitation screen for this chat, as the members screen does; its result
     * comes back to onActivityResult under request code 141 and updates the invitation status.
     */
    @Override
    public void attachView(View anchor) {
        Bundle bundle = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        UiUtils.startStackActivityForResultFromFragmentSimple(getActivity(), this, 141,
                MXStackActivity.class, ResendInviteFragment.class.getName(), bundle);
    }

    @Override
    public void onPrimaryClick(View view) {
        // While the presenter reports an edit in progress, the click does nothing.
        if (presenter != null && presenter.isEditing()) {
            Log.i(TAG, "onSendInvitation: notify callback");
            return;
        }
        if (attachmentHelper != null) {
            attachmentHelper.setComplete();
        }
        if (presenter != null) {
            presenter.showPopup(view);
        }
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        // Matches the dialog tag. Most branches rebuild a bare Feed carrying only objectId and
        // itemId from the dialog arguments and pass that to the presenter; tags with no branch do
        // nothing beyond the superclass call.
        super.onPositiveButtonClick(dialog);
        String tag = dialog.getTag();
        if ("delete_pages_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deletePageReply(feed);
            }
        } else if ("delete_esign_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteEsignAttachment(feed);
            }
        } else if ("delete_action_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteActionAttachment(feed);
            }
        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteTodoAttachment(feed);
            }
        } else if ("delete_todo_dlg".equals(tag) || "delete_chat_message_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteFeed(feed, false);
                // stop the audio player if it is playing the deleted message
                if (attachmentMenu != null && attachmentMenu.isPlaying(DecoratedFeed.wrap(feed))) {
                    stopPlaybackAndHide();
                }
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteChatReply(feed);
            }
        } else if ("delete_page_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deletePageReply(feed);
            }
        } else if ("delete_todo_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteTodoReply(feed);
            }
        } else if ("delete_pure_todo_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deletePureTodo(feed);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.cancelUploading(feed);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            if (presenter != null) {
                BinderFeedVO vo = Parcels.unwrap(dialog.getArguments().getParcelable("BinderFeedVO"));
                presenter.deletePageReply(vo.toBinderFeed());
            }
        } else if ("delete_sign_file_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            if (presenter != null) {
                presenter.deleteSignFile(feed);
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            GroupMembership member = new GroupMembership();
            member.setObjectId(objectId);
            member.setItemId(itemId);
            // A direct call broadcast goes out only without limited access, with calls enabled and
            // no call already running; otherwise the presenter handles the call.
            if (!MyProfileInteractorImpl.getInstance().getConfig().isLimitedAccess()
                    && SessionManager.getInstance().getMessageManager().isCallEnabled()
                    && !ApplicationDelegate.getInstance().isInCall()) {
                Intent intent = new Intent("com.belrazo.action.ACTION_CALL_NOW");
                Bundle bundle = new Bundle();
                ArrayList<EntityVO> list = new ArrayList<>();
                EntityVO vo = new BinderMemberVO();
                vo.setObjectId(member.getObjectId());
                vo.setItemId(member.getId());
                list.add(vo);
                bundle.putParcelable("invitees", Parcels.wrap(list));
                bundle.putBoolean("is_show_call_topic", true);
                bundle.putString("arg_default_meet_topic", BinderUtils.getDefaultMeetTopic(binder));
                UserBinderVO userBinderVO = new UserBinderVO();
                userBinderVO.copyFrom(binder);
                bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else if (presenter != null) {
                presenter.callMember(member);
            }
        } else if ("delete_transaction_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            BinderTransaction transaction = feed.getTransaction();
            if (transaction != null && !transaction.isCompleted() && transaction.getCreator().isMyself()) {
                presenter.dismissItem(feed);
            }
        } else if ("edit_external_meet_confirm_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            editMeet(feed, 10);
        } else if ("edit_recurring_meet_confirm_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            editMeet(feed, getChatType());
        }
    }

    /**
     * A to-do is editable when it is not completed, binder options are available, and the
     * limited-access account is not restricted by editor type 10.
     */
    protected boolean canEditTodo2(WorkflowTask todo) {
        if (todo == null) {
            return false;
        }

        Log.d(TAG, "canEditTodo() binderTodo={}, isCompleted={}", todo, todo.isCompleted());

        boolean limitedAccess = MyProfileInteractorImpl.getInstance().getConfig().isLimitedAccess()
                && todo.getEditableEditorType() == 10;

        return !todo.isCompleted() &&
                canShowBinderOptions() &&
                !limitedAccess;
    }

    protected boolean canEditTodoRemind2(WorkflowTask todo) {
        if (todo == null) {
            return false;
        }

        Log.d(TAG, "canEditTodoRemind() binderTodo={}, isCompleted={}", todo, todo.isCompleted());

        return !todo.isCompleted() && canShowBinderOptions();
    }

    @Override
    public void showSpinner() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    // true when the list is empty or its last visible row is the footer
    @Override
    public boolean isScrolling() {
        // The footer is the list's last row, so seeing it as the last child means the bottom is on
        // screen; an empty list counts as the bottom.
        boolean atBottom = true;
        if (listView != null && chatAdapter != null) {
            int last = listView.getChildCount();
            if (last <= 0) {
                return true;
            }
            View lastChild = listView.getChildAt(last - 1);
            if (lastChild != footerView) {
                atBottom = false;
            }
        }
        return atBottom;
    }

    /**
     * An empty page only stops the refresh spinner. Older pages go on top: with 40 rows and 20
     * inserted the count becomes 60, and selecting 60 − 40 = 20 keeps the same row in view. A
     * pending scroll to the top jumps to the unread marker once it is loaded, or loads another
     * page.
     */
    @Override
    public void setMessages(List<Feed> messages, boolean isNext, boolean keepCurrentPos) {
        if (messages == null || messages.isEmpty()) {
            refreshLayout.setRefreshing(false);
            return;
        }

        if (chatAdapter != null) {
            if (isNext) {
                int visible = listView.getCount();
                chatAdapter.insertFeeds(messages);
                chatAdapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
                if (needsScrollToTop) {
                    int mark = chatAdapter.indexOfMarker();
                    if (mark != -1) {
                        needsScrollToTop = false;
                        listView.post(() -> listView.setSelectionFromTop(mark, 50));
                    } else {
                        presenter.loadMoreFeeds(true, null, false);
                    }
                } else {
                    // keep the current scroll position
                    listView.setSelection(listView.getCount() - visible);
                }
            } else {
                // Newer pages are appended; unless keepCurrentPos is set, the list first scrolls
                // by −1 px.
                if (!keepCurrentPos) {
                    listView.scrollListBy(-1);
                }
                chatAdapter.addFeeds(messages);
                chatAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemAction(ChatListViewAdapter.ActionType type, DecoratedFeed item, View view, Object data) {
        // Each row action maps to one handler. The keyboard is hidden afterwards, except in the
        // branches that return early, such as handing off to a join or call listener.
        switch (type) {
            case AVATAR_LONG:
                showItemAction(item, view);
                break;
            case AVATAR:
                openMemberProfile(item);
                break;
            case EMAIL_RESOURCE:
                openResource(item.getFeed(), (Integer) data);
                break;
            case EMAIL_RESOURCE_SHARE:
                shareResourceByEmail(item.getFeed(), (Integer) data);
                break;
            case TODO:
                dispatchItemClick(data);
                break;
            case CONTAINER_LONG:
                checkTwoFactorBeforeMenu(item, view);
                break;
            case BEGINNING_ADD_MEMBERS:
                if (actionHandler != null) {
                    Bundle extras = super.getArguments();
                    UserBinderVO vo = Parcels.unwrap(extras.getParcelable("UserBinderVO"));
                    actionHandler.onSelect(vo.toUserBinder().getBoard());
                }
                break;
            case BEGINNING_EMAIL_TO_BINDER:
                if (presenter != null) {
                    presenter.hideKeyboard();
                }
                break;
            case BEGINNING_EDIT:
                showDescriptionEditor((String) data);
                break;
            case CANCEL_UPLOADING:
                if (item == null) {
                    break;
                }
                showCancelUploadDialog(item.getFeed());
                break;
            case JOIN_MEET: {
                if (item == null) {
                    Log.e(TAG, "JOIN_MEET, feed is null");
                    break;
                }
                Feed binderFeed = item.getFeed();
                if (binderFeed == null) {
                    Log.e(TAG, "JOIN_MEET, originalFeed is null");
                    break;
                }
                UserBinder meet = binderFeed.getMeet();
                if (chatController != null && chatController.getJoinMeetListener() != null) {
                    chatController.getJoinMeetListener().onEvent(null, new MeetSessionInfo(meet));
                    return;
                }
                new MeetJoiner(getContext(), meet).join();
                break;
            }
            case PLAY_MEET_RECORDING: {
                String recordingUrl = item.getFeed().getSessionRecordingUrl();
                if (recordingUrl != null) {
                    UiUtils.playVideo(ApplicationDelegate.getContext(), recordingUrl);
                } else {
                    Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
                }
                break;
            }
            case MXBUTTON: {
                if (item == null) {
                    break;
                }
                // The button's tags carry the id, value, tooltip and callback id.
                // "bot_account_link" shares the item and "bot_postback" sends a reply with the
                // server URL.
                String title = String.valueOf(view.getTag(R.id.key_title));
                Log.e(TAG, "MxButton:" + title + " -- " + view.getTag(R.id.key_value));
                String mxId = (String) view.getTag(R.id.key_title);
                String mxIdValue = (String) view.getTag(R.id.key_value);
                String tooltip = (String) view.getTag(R.id.key_tooltip);
                String callbackId = (String) view.getTag(R.id.key_callback_id);
                if ("bot_account_link".equals(mxId)) {
                    if (presenter != null) {
                        presenter.shareItem(item.getFeed());
                    }
                } else if ("bot_postback".equals(mxId)) {
                    if (presenter != null) {
                        presenter.sendReply(item.getFeed(), tooltip, mxIdValue, callbackId, ApplicationDelegate.getInstance().getServerUrl());
                    }
                } else {
                    "callback".equals(mxId);
                }
                break;
            }
            case SIGN:
                showItemMenu(item, false);
                break;
            case FLOW:
                showItemMenu(item, false);
                break;
            case FLOW_SHOW_KEYBOARD:
                showItemMenu(item, true);
                break;
            case ESIGN_ATTACHMENT:
                openFeedPage(item.getFeed(), PageMode.NORMAL_PAGE);
                break;
            case TRANSACTION_ATTACHMENT:
                handleFileMessage(item.getFeed(), PageMode.NORMAL_PAGE);
                break;
            case TODO_ATTACHMENT:
                handleNoteMessage(item.getFeed(), PageMode.NORMAL_PAGE);
                break;
            case FLOW_BASE_OBJECT_PAGE:
                openPageItem(item.getFeed(), PageMode.NORMAL_PAGE);
                break;
            case AUDIO:
                showAttachmentMenu(item);
                break;
            case VIDEO:
                Feed feed = item.getFeed();
                openMessageAttachment(feed);
                break;
            case NOTE:
                showRecordingPage(item.getFeed());
                break;
            case PAGE:
                openMessagePage(item.getFeed(), PageMode.NORMAL_PAGE);
                break;
            case EDIT_PAGE:
                openMessagePage(item.getFeed(), PageMode.EDIT_PAGE);
                break;
            case SHOW_CONTACT_DETAILS: {
                BinderFile contactFile = item.getFeed().getFile();
                if (contactFile != null) {
                    Bundle bundle = new Bundle();
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.copyFrom(contactFile);
                    bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
                    UiUtils.startStackActivityWithFragmentName(getContext(), MXStackActivity.class, ContactCardFragment.class.getName(), bundle);
                }
                break;
            }
            case SAVE_CONTACT:
                VCardExporter.saveToContacts(getHostActivity(), (VCard) view.getTag(R.id.key_value));
                break;
            case INITIATE_AUDIO_CALL: {
                // Calls from an ended room are ignored. The handlers are tried in order: the
                // controller's call listener, the client's call-button listener, its meet-now
                // listener, and finally the missed-call dialog when calls are enabled.
                if (item.getFeed().getRoom().isEnded()) {
                    return;
                }

                GroupMembership groupMembership = item.getFeed().getMeet().getItem();
                if (chatController != null && chatController.getCallListener() != null) {
                    chatController.getCallListener().onEvent(view, new UserItem(groupMembership));
                } else {
                    ClientDelegate.CallButtonListener callButtonHandler = ((MepClientDelegate) MepClient.getClientDelegate()).getCallButtonListener();
                    if (callButtonHandler != null) {
                        Log.d(TAG, "notify call button listener from missed call feed");
                        callButtonHandler.onAction(new MEPChat(new Chat(binder)), null);
                        return;
                    }

                    ClientDelegate.MeetNowListener callNowHandler = ((MepClientDelegate) MepClient.getClientDelegate()).getMeetNowListener();
                    if (callNowHandler != null) {
                        Log.d(TAG, "notify tap meet now listener from missed call feed");
                        callNowHandler.onAction(new MEPChat(new Chat(binder)), null);
                        return;
                    }

                    if (SessionManager.getInstance().getMessageManager().isCallEnabled()) {
                        showMissedCallDialog(groupMembership);
                    }
                }
                break;
            }
            case WORKFLOW_STEP: {
                WorkflowStep step = item.getFeed().getWorkflowStep();
                BinderEntity baseObject = step.getBaseObject();

                if (step.isDeleted()) {
                    break;
                }

                // Steps not yet started (status 0), or with a mock base object, open a preview:
                // type 60 as a to-do, type 50 as an e-sign and action steps as a transaction. A
                // started to-do step goes to the delegate and any other step to the flow.
                if (step.getStatus() == 0 || baseObject.isMock()) {
                    Log.d(TAG, "open mock object by feed baseObject = {}", baseObject);
                    if (step.getType() == 60) {
                        openTodoDetails(step, (WorkflowTask) baseObject);
                    } else if (step.getType() == 50) {
                        openEsignDetails(step, (SignDocument) baseObject);
                    } else if (BinderActionUtil.isActionStep(step)) {
                        openTransactionDetails(step, (BinderTransaction) baseObject);
                    } else {
                        break;
                    }
                } else if (step.getType() == 60) {
                    dispatchItemClick(baseObject);
                } else {
                    showItemMenu(item, false);
                }
                break;
            }
            default:
        }
        UiUtils.hideKeyboardForView(getHostActivity(), messageInput);
    }

    /**
     * Returns the compose bar to mode 2 and its hint.
     */
    public void resetPaging() {
        inputMode = 2;
        updateInputHint();
    }

    @Override
    public void setDividerVisible(boolean isVisible) {
        // The bar and header show only for inbox binders; the text then depends on limited access.
        if (bottomBar != null) {
            bottomBar.setVisibility(binder.isInbox() && isVisible ? View.VISIBLE : View.GONE);
            setHeaderVisible(binder.isInbox() && isVisible);
        }

        if (isVisible) {
            boolean limitedAccess = MyProfileInteractorImpl.getInstance().getConfig().isLimitedAccess();

            if (titleText != null) {
                titleText.setText(limitedAccess ? ApplicationDelegate.getStringResource(R.string.Get_notified_when_someone_mentions_you_HEBREW) : ApplicationDelegate.getFormattedString(R.string.Ready_to_chat_placeholder, SessionManager.getInstance().getCurrentUser().getName()));
            }

            if (subtitleText != null) {
                subtitleText.setText(ApplicationDelegate.getStringResource(limitedAccess ? R.string.No_chat_is_currently_open : R.string.Type_message_placeholder));
            }
        }
    }

    @Override
    public void onFocusInput(View v) {
        if (messageInput != null) {
            InputHelper.focusInput(messageInput);
        }
    }

    @Override
    public void setHeaderText(String url) {
        // A malformed URL is logged and openUrl receives null.
        if (!TextUtils.isEmpty(url)) {
            URL myUrl = null;
            try {
                myUrl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UiUtils.openUrl(getHostActivity(), myUrl);
        }
    }

    /**
     * The shared text is used once and removed from the arguments. Otherwise a target binder, if
     * present, is removed too and uploads after permission 20150.
     */
    public void checkOpenIn() {
        if (isDetached()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        String shareText = getArguments().getString("extra_open_in_share_text", "");
        if (!TextUtils.isEmpty(shareText)) {
            messageInput.setText(shareText);
            getArguments().remove("extra_open_in_share_text");
        } else {
            UserBinder userBinder = null;
            UserBinderVO vo = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("extra_open_in_binder"));
            if (vo != null) {
                userBinder = vo.toUserBinder();
                getArguments().remove("extra_open_in_binder");
            }
            if (userBinder != null) {
                Log.d("ChatFragment", "checkOpenIn: request storage permissions");
                final UserBinder targetBinder = userBinder;
                permissionHelper.requestPermission(activity, 20150,
                        result -> onBinderSelected(targetBinder, result));
            }
        }
    }

    /**
     * The presenter holds the to-do while the user picks a target binder (action 115) for it.
     */
    public void forwardItem(WorkflowTask item) {
        if (item != null) {
            ChatPresenter presenter = this.presenter;
            if (presenter != null) {
                presenter.setPendingTodo(item);
                Bundle bundle = new Bundle();
                bundle.putInt("page_choice_mode", 1);
                bundle.putBoolean("show_create_binder", FeatureToggles.getInstance().isEnabled(FeatureFlags.CREATE_BINDER));
                bundle.putBoolean("show_flow_conversation", false);
                bundle.putBoolean("show_current_binder", false);
                bundle.putInt("action_id", 115);
                UiUtils.startStackActivityWithName(getActivity(), Navigator.getActivityClass(8),
                        SelectBinderFragment.class.getName(), bundle, "forward_binder_fragment");
            }
        }
    }

    @Override
    public void onComplete2(DecoratedFeed item) {
        Log.i("ChatFragment", "onPlayCompleted: feed={}");
        updateItemIfSame(item);
    }

    /**
     * An earlier editor with the same tag is removed first, and the transaction goes on the back
     * stack; onActivityCreated reconnects the listener after recreation.
     */
    public void showDescriptionEditor(String description) {
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        Fragment fragment = getParentFragmentManager().findFragmentByTag("descriptionEditor");
        if (fragment != null) {
            transaction.remove(fragment);
        }
        transaction.addToBackStack(null);
        DescriptionDialog editor = DescriptionDialog.newInstance(description);
        editor.setListener(presenter);
        editor.show(transaction, "descriptionEditor");
    }

    /**
     * The toolbar button's selected state is the toolbar's shown state (saved as "ToolbarState"),
     * and the toolbar layout follows it.
     */
    private void showToolbar(boolean show) {
        Button button = sendButton;
        if (button != null) {
            button.setSelected(show);
        }
        LinearLayout layout = actionsLayout;
        if (layout != null) {
            layout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void toggleToolbar() {
        Button button = sendButton;
        if (button != null) {
            showToolbar(!button.isSelected());
        }
    }

    @Override
    public void onSecondaryClick(View view) {
        ActionStatusController helperView = attachmentHelper;
        if (helperView != null) {
            helperView.setComplete();
        }
        ChatPresenter presenter = this.presenter;
        if (presenter != null) {
            presenter.showAnchorMenu(view);
        }
    }

    @Override
    public void onMoreActionsClick(View view) {
        ChatController controller = chatController;
        if (controller != null && controller.getUserBinder() != null) {
            UserBinderVO vo = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            // The view carries this fragment as its tag when handed to the listener with the
            // current binder.
            view.setTag(this);
            chatController.getUserBinder().onEvent(view, vo.toUserBinder());
        }
    }

    @Override
    public Context getContext() {
        // Returns the themed wrapper once onCreateView has made it, so themed lookups match the
        // inflated views.
        ContextThemeWrapper themeContext = this.themeContext;
        if (themeContext != null) {
            return themeContext;
        }
        return super.getContext();
    }

    /**
     * The adapter index is shifted by the header count: index 3 with one header is position 4, and
     * with the first visible position at 2 that is child 2. Only a bar whose tag still holds this
     * feed is updated.
     */
    public void updateAudioProgress(Feed feed) {
        ProgressBar progressBar;
        if (listView != null) {
            ChatFeedAdapter adapter = this.chatAdapter;
            if (adapter != null) {
                int position = adapter.indexOfChatId(feed.getId());
                position += listView.getHeaderViewsCount();
                if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
                    ListView view = listView;
                    ApiHelper.AudioHolder holder = (ApiHelper.AudioHolder) view
                            .getChildAt(position - view.getFirstVisiblePosition()).getTag(Ids.tag_audio_holder);
                    if (holder != null) {
                        progressBar = holder.progressBar;
                    } else {
                        progressBar = null;
                    }
                } else {
                    progressBar = null;
                }
            } else {
                progressBar = null;
            }
        } else {
            progressBar = null;
        }
        // Only touch the bar while it still belongs to this feed
        if (progressBar != null && ((DecoratedFeed) progressBar.getTag()).getFeed() == feed) {
            progressBar.setProgress((int) feed.getProgress());
        }
    }

    @Override
    public void onJumpToSequence(long sequence) {
        ChatPresenter presenter = this.presenter;
        if (presenter != null) {
            presenter.setSearchQuery(null, sequence);
            presenter.reloadHistory();
        }
    }

    /**
     * Sends the "message" argument from the first creation once, if the current user may send.
     */
    @Override
    public void closeScreen() {
        Log.d("ChatFragment", "sendInitMessage: ");
        if (!TextUtils.isEmpty(initMessage) && SessionManager.getInstance().getCurrentUser().isSendEnabled()) {
            Log.d("ChatFragment", "refreshSendChatUI: send init message");
            sendMessage(initMessage, false);
            initMessage = null;
        }
    }

    @Override
    public void scrollToTop() {
        View view = loadingView;
        if (view != null) {
            // 8 is View.GONE; hiding the footer's progress ends the loading indicator.
            view.setVisibility(8);
        }
    }

    @Override
    public void refreshContent() {
        // Stops the spinner, updates the banner after the list settles (1 s), and retries the
        // scroll to a pending feed.
        refreshLayout.setRefreshing(false);
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ChatFragment.this.onRefreshSettled();
            }
        }, 1000L);
        updateFolder(feedItem, false);
    }

    /**
     * Once the list has settled after a refresh, the new-messages banner is brought in line with
     * what is now on screen.
     */
    private void onRefreshSettled() {
        updateUnreadIndicator2();
    }

    @Override
    public void openUrl(String url, String name, BinderFile file) {
        DownloadHelper.downloadFile(getActivity(), Uri.parse(url.toString()), name);
        PostActivityUtil.logFileDownloaded(file);
    }

    @Override
    public void setPermissions(boolean canWrite, boolean inactive, boolean isPending, boolean hideAction) {
        Log.d("ChatFragment", "refreshSendChatUI: canWrite={}, inactive={}, isPending={}", Boolean.valueOf(canWrite),
                Boolean.valueOf(inactive), Boolean.valueOf(isPending));
        // Bare numbers are View constants (0 visible, 8 gone) and Gravity values (17 centre, 16
        // vertical centre). A completed workflow with status 40 or 30 shows a centred notice and
        // hides the input. The active state shows the input only when writing is allowed and the
        // account can upload or send; the inactive and pending states show a notice instead.
        boolean isWorkflow = binder.isWorkflowChat();
        int hiddenVisibility = 8;
        // Status 40 and 30 lock the conversation with a centered notice
        if (isWorkflow && binder.isCompleted() && (binder.getStatus() == 40L || binder.getStatus() == 30L)) {
            View view = statusPanel;
            if (view != null) {
                view.setVisibility(0);
            }
            TextView text = statusText;
            if (text != null) {
                text.setGravity(17);
                long status = binder.getStatus();
                statusText.setText(status == 40L ? ApplicationDelegate.getString(Strings.conversation_ended)
                        : ApplicationDelegate.getString(Strings.conversation_closed));
            }
            Button button = this.statusButton;
            if (button != null) {
                button.setVisibility(8);
            }
            View panel = this.inputPanel;
            if (panel != null) {
                panel.setVisibility(8);
            }
        } else if (!inactive && !isPending) {
            View view = statusPanel;
            if (view != null) {
                view.setVisibility(8);
            }
            if (this.inputPanel != null) {
                app.model.Member account = SessionManager.getInstance().getCurrentUser();
                boolean showInput = canWrite && (account.canUploadFiles() || account.isSendEnabled());
                this.inputPanel.setVisibility(showInput ? 0 : 8);
            }
        } else {
            View view = statusPanel;
            if (view != null) {
                view.setVisibility(0);
            }
            if (inactive) {
                TextView text = statusText;
                if (text != null) {
                    text.setGravity(17);
                    statusText.setText(ApplicationDelegate.getString(Strings.conversation_inactive));
                }
                Button button = this.statusButton;
                if (button != null) {
                    button.setVisibility(8);
                }
            } else {
                TextView text = statusText;
                if (text != null) {
                    text.setGravity(16);
                    statusText.setText(ApplicationDelegate.getString(
                            binder.isOwner() ? Strings.pending_approval_owner : Strings.pending_approval));
                }
                Button button = this.statusButton;
                if (button != null) {
                    button.setVisibility(hideAction ? 8 : 0);
                }
            }
            View panel = this.inputPanel;
            if (panel != null) {
                panel.setVisibility(8);
            }
        }
        // The toolbar stays open only while writing is allowed. The send button, disabled since
        // setupSendButton, is enabled here, an edit ends once writing is lost, and
        // setInputVisible(false) recomputes the input row.
        LinearLayout layout = actionsLayout;
        boolean toolbarShown;
        if (layout != null) {
            toolbarShown = layout.getVisibility() == 0;
            if (toolbarShown) {
                actionsLayout.setVisibility(canWrite ? 0 : hiddenVisibility);
            }
        } else {
            toolbarShown = false;
        }
        Button button = sendButton;
        if (button != null) {
            button.setEnabled(true);
            showToolbar(toolbarShown);
        }
        if (!canWrite) {
            clearSelection();
        }
        setInputVisible(false);
    }

    @Override
    public void confirmRemove(BinderEntity entity) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(Strings.confirm_title).setMessage(Strings.confirm_message);
        builder.setNegativeButton(Strings.cancel, null).setPositiveButton(Strings.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        ChatFragment.this.presenter.remove(entity);
                    }
                }).show();
    }

    @Override
    public void setHeaderInfo(Board binderObject) {
        // Adds a header on each call. It expects chatStyle to be set, and a background colour of 0
        // falls back to the branding colour.
        if (presenter.isDescriptionEnabled()) {
            View view = descriptionHeaderView = LayoutInflater.from(requireContext())
                    .inflate(Layouts.chat_description_header, null);
            listView.addHeaderView(view);
            descriptionContainer = descriptionHeaderView.findViewById(Ids.description_container);
            descriptionCard = (MaterialCardView) descriptionHeaderView.findViewById(Ids.description_card);
            richTextView = (FlexibleRichTextView) descriptionHeaderView.findViewById(Ids.description_text);
            descriptionCard.setCardBackgroundColor(chatStyle.getDescriptionBackgroundColor() == 0
                    ? OrgBranding.getInstance().getBrandingColor2() : chatStyle.getDescriptionBackgroundColor());
            if (chatStyle.getDescriptionTextColor() != 0) {
                richTextView.setTextColor(chatStyle.getDescriptionTextColor());
            }
            richTextView.setText(binderObject.getDescription());
        }
    }

    @Override
    public void updateHeader(Board binderObject, boolean changed) {
        // The indicator follows hasDescription. Without a description the method returns before
        // the routing panel update; without the description feature, the plain header is added
        // when no header exists yet.
        if (binderObject != null) {
            View view = descriptionIndicator;
            if (view != null) {
                view.setVisibility(binderObject.hasDescription() ? 0 : 8);
            }
            // Without a description, the routing panel below is skipped too.
            if (!binderObject.hasDescription()) {
                return;
            }
            if (!presenter.isDescriptionEnabled()) {
                ListView list = listView;
                if (list != null && list.getHeaderViewsCount() < 1) {
                    if (headerView == null) {
                        headerView = LayoutInflater.from(requireContext()).inflate(Layouts.chat_list_header, null);
                    }
                    listView.addHeaderView(headerView);
                }
            } else {
                View container = descriptionContainer;
                if (container != null && container.getVisibility() != 0) {
                    descriptionContainer.setVisibility(0);
                }
            }
        }
        ChatRoutingStatusPanel panel = acdBanner;
        if (panel != null) {
            panel.updateRoutingStatus(binderObject, changed);
        }
    }

    @Override
    public void notifyItemsUpdated(List<Feed> items) {
        Log.i("ChatFragment", "notifyItemsUpdated {}", items);
        if (this.chatAdapter == null) {
            return;
        }
        // A delete closes the confirmation still open for that item. Live audio feeds (type 10)
        // only move their progress bar; any other change resets the feed types and redraws once.
        boolean needsRefresh = false;
        for (Feed feed : items) {
            if (dialogFragment != null && dialogFragment.isAdded()) {
                Bundle arguments = dialogFragment.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                // Close the dialog of an item that was just deleted
                if (feed.isDeleted() && feed.getObjectId().equals(objectId) && feed.getId().equals(itemId)) {
                    dialogFragment.dismiss();
                    dialogFragment = null;
                }
            }
            // Audio feeds only move their progress bar, without redrawing the list
            if (!feed.isDeleted() && feed.getType() == 10) {
                updateAudioProgress(feed);
                continue;
            }
            needsRefresh = true;
        }
        if (needsRefresh) {
            this.chatAdapter.resetFeedType(items);
            ChatFeedAdapter adapter = this.chatAdapter;
            adapter.updateShowingObject();
            this.chatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Fragment fragment = getParentFragmentManager().findFragmentByTag("descriptionEditor");
        if (fragment instanceof DescriptionDialog) {
            ((DescriptionDialog) fragment).setListener(presenter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request 141 with RESULT_OK (−1) is handled: "isSuccess" sets progress to 200 or 0
        // before the refresh.
        if (requestCode == 141 && resultCode == -1) {
            ActionStatusController helperView = attachmentHelper;
            if (helperView != null) {
                helperView.setProgress(intent.getBooleanExtra("isSuccess", false) ? 200 : 0);
                attachmentHelper.refresh();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The cancel view ends the edit. The IdRes.HD branch submits it: empty text is ignored,
        // unchanged text just cancels, and otherwise sendMessage takes its edit path, after which
        // the compose bar is restored and the keyboard hidden.
        int id = view.getId();
        if (id == IdRes.Fz) {
            clearSelection();
        } else if (id == IdRes.HD) {
            AutoCompleteTextView input = messageInput;
            String text;
            if (input != null) {
                text = input.getText().toString();
            } else {
                text = "";
            }
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }
            // An edit that leaves the text unchanged is just cancelled
            if (messageInput != null && TextUtils.equals(text, draftText)) {
                clearSelection();
                return;
            }
            sendMessage(null, true);
            setInputAreaVisible(false);
            setInputVisible(false);
            editingItem = null;
            draftText = null;
            ((InputMethodManager) getActivity().getSystemService("input_method"))
                    .hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
        } else if (id == Ids.btn_attach) {
            // The attach button opens the add-file toolbar as the send button's add-file click does.
            toggleToolbar();
            updateComposeBar();
        } else if (id == Ids.btn_voice) {
            // The voice toggle id flips the voice mode.
            setRecordingMode(!isRecordingNow);
        } else if (id == Ids.btn_more) {
            onMoreActionsClick(view);
        } else if (id == Ids.input_message) {
            // Tapping the input closes the emoji panel and the toolbar so the keyboard has room.
            if (emojiPanel != null) {
                CheckableImageButton button = emojiToggle;
                if (button != null && button.isChecked()) {
                    emojiToggle.setChecked(false);
                    emojiPanel.setVisibility(8);
                }
            }
            if (sendButton.isSelected()) {
                actionsLayout.setVisibility(8);
            }
            showToolbar(false);
        } else if (id == Ids.btn_jump) {
            onJumpClicked();
        } else if (id == Ids.btn_close_banner) {
            RelativeLayout layout = bannerLayout;
            if (layout != null) {
                layout.setVisibility(8);
            }
            // Closing the banner stops the presenter's refreshing and records it as hidden for
            // this board.
            presenter.setRefreshing(false);
            setBannerShown(false);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        Log.d("ChatFragment", "onCreate()");
        super.onCreate(bundle);
        MemberProfileView.currentKey = "";
        // The "UserBinderVO" argument is required. The presenter and the activity-scoped feed
        // model exist before any view, and the unread count starts at 0.
        UserBinderVO vo = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        presenter = new ChatPresenterImpl();
        UserBinder userBinder = binder = vo.toUserBinder();
        presenter.bindModel(userBinder);
        Board binderObject = new Board();
        binderObject.setObjectId(binder.getBinderId());
        ChatViewModelFactory factory = new ChatViewModelFactory(ChatFeedViewModel.getInstance(binderObject));
        binderViewModel = new ViewModelProvider(requireActivity(), factory).get(ChatFeedViewModel.class);
        binderViewModel.retain();
        binderViewModel.getUnreadCount().setValue(0);
        dataLoaded = false;
        // A recreation keeps the saved mode; only a first creation takes the "message" argument to
        // send later.
        if (bundle != null) {
            inputMode = bundle.getInt("chat_option", 2);
        } else {
            inputMode = 2;
            initMessage = super.getArguments().getString("message");
            Log.d("ChatFragment", "onCreate: mInitMessage={}", initMessage);
        }
        mentionAdapter = new MentionAdapter<>(getActivity(), new ArrayList<>());
        mentionAdapter.setSource(binder);
        ChatController controller = (ChatController) KeyValueCache.getInstance()
                .get(getBinderId(), "ChatController");
        chatController = controller;
        if (controller != null) {
            chatStyle = controller.getHandler();
        }
        // A feed or a sequence in the arguments sets the search position; otherwise the binder's
        // last position feeds the new-messages banner.
        if (super.getArguments().containsKey("BinderFeedVO")) {
            Feed feed = feedItem = ((BinderFeedVO) Parcels.unwrap(super.getArguments().getParcelable("BinderFeedVO")))
                    .toBinderFeed();
            presenter.setSearchQuery(null, feed.getFeedSequence());
        } else if (super.getArguments().containsKey("sequence_type")
                && super.getArguments().containsKey("entity_sequence")) {
            String sequenceType = super.getArguments().getString("sequence_type");
            long sequence = super.getArguments().getLong("entity_sequence");
            presenter.setSearchQuery(sequenceType, sequence);
        } else {
            lastPosition = getUserBinder().getLastPosition();
        }
        // Registered for binder replacement events; onDestroy unregisters.
        EventBus.getDefault().register(this);
        membersViewModel = new ViewModelProvider(this,
                AppViewModelFactory.obtainInstance(ApplicationDelegate.getInstance().getApplicationInstance()))
                .get(BinderViewModel.class);
        membersViewModel.switchBinder(binder.getBinderId());
        Log.d("ChatFragment", "onCreate() done");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // The controller is looked up again when onCreate found none.
        if (chatController == null) {
            ChatController controller = (ChatController) KeyValueCache.getInstance()
                    .get(getBinderId(), "ChatController");
            chatController = controller;
            if (controller != null) {
                chatStyle = controller.getHandler();
            }
        }
        // The theme wrapper is set before inflation, so the layout and the footer use the branded
        // theme; the footer is added in onViewCreated.
        themeContext = new ContextThemeWrapper(super.getContext(),
                OrgBranding.getInstance().getThemeRes(super.getContext()));
        LayoutInflater themedInflater = inflater.cloneInContext(themeContext);
        contentView = themedInflater.inflate(Layouts.fragment_chat, group, false);
        footerView = themedInflater.inflate(Layouts.chat_list_footer, null);
        loadingView = footerView.findViewById(Ids.footer_progress);
        return contentView;
    }

    @Override
    public void onDestroy() {
        // Drops the adapter's listener, stops playback and releases it, and releases the player,
        // so no callbacks reach a destroyed fragment.
        ChatFeedAdapter adapter = this.chatAdapter;
        if (adapter != null) {
            adapter.clearActionListener();
            this.chatAdapter.stopPlayback();
            this.chatAdapter.release();
            this.chatAdapter = null;
        }
        feedItem = null;
        MediaCache.getInstance().clear();
        AudioMessagePlayer audioPlayer = attachmentMenu;
        if (audioPlayer != null) {
            audioPlayer.release();
            attachmentMenu = null;
        }
        // Same lock uiHandler uses while it changes readTimestamps.
        synchronized (this) {
            Handler handler = uiHandler;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            Map<GroupMembership, Long> map = readTimestamps;
            if (map != null) {
                map.clear();
            }
        }
        dialogFragment = null;
        EventBus.getDefault().unregister(this);
        ChatRoutingStatusPanel panel = acdBanner;
        if (panel != null) {
            panel.clearTimer();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The presenter learns whether unread messages remain.
        ChatPresenter presenter = this.presenter;
        if (presenter != null) {
            UserBinder userBinder = binder;
            if (userBinder != null) {
                presenter.onViewDestroyed(userBinder.getUnreadCount() > 0L);
            }
        }
        ApplicationDelegate.getInstance().getStatusObservable().removeOnPropertyChangedCallback(officeStatusListener);
        ChatRoutingStatusPanel panel = acdBanner;
        if (panel != null) {
            panel.unregister();
        }
        // closeButton lives in the decor view, which outlives this view, so it is removed here.
        if (closeButton != null && closeButton.getParent() != null) {
            ((ViewGroup) closeButton.getParent()).removeView(closeButton);
        }
        super.onDestroyView();
        Handler handler = timerHandler;
        if (handler != null) {
            handler.removeMessages(2);
        }
        // The draft is saved after the view is gone, so restoreDraft restores it on the next fresh
        // view.
        saveDraft();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // When the input gains focus, the list jumps to its last row after layout.
        if (view.getId() == Ids.input_message && hasFocus) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (ChatFragment.this.chatAdapter != null) {
                        ChatFragment.this.listView.setSelection(ChatFragment.this.chatAdapter.getCount() - 1);
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen stops playback and stops any running recording, which uploads it, and
        // cancels the timer tick.
        super.onPause();
        ChatPresenter presenter = this.presenter;
        if (presenter != null) {
            presenter.setActive(false);
        }
        AudioMessagePlayer audioPlayer = attachmentMenu;
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stopPlaying();
        }
        if (recording) {
            stopRecording();
            Handler handler = timerHandler;
            if (handler != null) {
                handler.removeMessages(0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The binder is reloaded before the presenter becomes active.
        refreshState();
        ChatPresenter presenter = this.presenter;
        if (presenter != null) {
            presenter.setActive(true);
        }
        Log.d("ChatFragment", "onResume()");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // "ToolbarState" is restored in setupControlBar and "chat_option" in onCreate.
        Button button = sendButton;
        if (button != null) {
            bundle.putBoolean("ToolbarState", button.isSelected());
        }
        bundle.putInt("chat_option", inputMode);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observers are tied to this fragment's lifecycle; those of an earlier start are
        // removed first. A failed request hides the progress and shows a generic error.
        membersViewModel.getInviteStatus().removeObservers(this);
        membersViewModel.getAllMembers().removeObservers(this);
        membersViewModel.getInviteStatus().observe(this, new Observer<LoadResult<Boolean>>() {
            @Override
            public void onChanged(LoadResult<Boolean> result) {
                LoadResult.LoadState status = result.getState();
                if (status == LoadResult.LoadState.REQUESTING) {
                    ChatFragment.this.showProgress();
                } else if (status == LoadResult.LoadState.COMPLETED) {
                    ChatFragment.this.hideProgress();
                } else if (status == LoadResult.LoadState.FAILED) {
                    ChatFragment.this.hideProgress();
                    AndroidUtils.showError(ChatFragment.this.getActivity(), null);
                }
            }
        });
        membersViewModel.getAllMembers().observe(this, new Observer<List<GroupMembership>>() {
            @Override
            public void onChanged(List<GroupMembership> members) {
                if (ChatFragment.this.memberProfileView != null) {
                    GroupMembership user = ChatFragment.this.memberProfileView.getUser();
                    // Close the profile of a user who is among the changed members
                    if (user != null && members.contains(user)) {
                        ChatFragment.this.memberProfileView.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // autoScroll marks a drag beyond TOUCH_SLOP (20 px): from (100, 100) a move to (115, 125)
        // has dy 25, which is above 20. showChatItemMenu ignores a long press after that; down and
        // up reset it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            autoScroll = false;
            startX = event.getX();
            startY = event.getY();
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE && !autoScroll) {
            final float corX = Math.abs(event.getX() - startX);
            final float corY = Math.abs(event.getY() - startY);
            if ((corX > TOUCH_SLOP || corY > TOUCH_SLOP)) {
                autoScroll = true;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            autoScroll = false;
        }

        return v.onTouchEvent(event);
    }

    /**
     * Looks up and wires every chat view. Several steps depend on order: the stub layout must be
     * chosen before inflate(), fields such as footerView, loadingView, messageInput,
     * textOrVoiceButton and hintView must already be set when they are used, and the presenter
     * attaches last, after the views it drives exist.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        accentColor = ThemeUtils.getColor(getContext(), ColorRes.m, 0);
        backgroundLayout = (LinearLayout) view.findViewById(IdRes.ii);

        if (chatStyle != null && chatStyle.getChatBackgroundColor() != 0) {
            backgroundLayout.setBackgroundColor(chatStyle.getChatBackgroundColor());
        }

        ViewStub emptyViewStub = (ViewStub) view.findViewById(IdRes.j5);
        // The classic style inflates a different layout into the stub, and most compose views are
        // found in the inflated root.
        int layout = LayoutRes.E4;
        if (getPageStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC) {
            layout = LayoutRes.F4;
        }
        emptyViewStub.setLayoutResource(layout);
        View rootView = emptyViewStub.inflate();
        bottomContainer = view.findViewById(IdRes.Lj);
        bottomTitleText = (TextView) view.findViewById(IdRes.nB);
        actionButton = (Button) view.findViewById(IdRes.tg);
        actionButton.setOnClickListener(this);
        bannerLayout = (RelativeLayout) rootView.findViewById(IdRes.Ck);
        contentLayout = (LinearLayout) rootView.findViewById(IdRes.ak);
        emptyStateView = rootView.findViewById(IdRes.hi);
        emptyStateView.setVisibility(View.GONE);
        cancelView = rootView.findViewById(IdRes.Bi);
        cancelView.setVisibility(View.GONE);
        rootView.findViewById(IdRes.Fz).setOnClickListener(this);
        sendButton = (Button) rootView.findViewById(IdRes.HD);
        sendButton.setOnClickListener(this);
        listView = (ListView) view.findViewById(IdRes.al);
        listView.setOnTouchListener(this);
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // release the image held by Glide for the recycled row
                ChatListViewAdapter.ViewHolder holder = (ChatListViewAdapter.ViewHolder) view.getTag();
                if (holder != null && holder.editIcon != null) {
                    Glide.with(ApplicationDelegate.getContext())
                            .clear(holder.editIcon);
                }
            }
        });
        // The footer is added before setAdapter; older ListView versions require header and footer
        // views to be added before the adapter is set.
        listView.addFooterView(footerView);
        loadingView.setVisibility(View.GONE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                boolean visible;
                int firstVisibleItem = listView.getFirstVisiblePosition();
                int lastVisibleItem = listView.getLastVisiblePosition();
                // A finger scroll clears input focus, collapses the toggled panel, shows the date
                // preview and closes the emoji panel.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    clearInputFocus();

                    if (panelToggleButton != null && panelToggleButton.isSelected()) {
                        panelToggleButton.performClick();
                    }

                    previewText.setVisibility(View.VISIBLE);
                    if (emojiToggle != null && emojiToggle.isChecked()) {
                        emojiToggle.performClick();
                    }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // hide the "new messages" prompt once the marker is in the visible range
                    int index = chatAdapter.indexOfMarker();
                    visible = listView != null && index >= firstVisibleItem && index <= lastVisibleItem;
                    if (newMessagesLayout != null && visible) {
                        newMessagesLayout.setVisibility(View.GONE);
                        canSend = true;
                    }

                    previewText.setVisibility(View.GONE);
                    // The footer sits at position getTotalItemCount(), so this matches when the
                    // footer is visible: with 30 feeds and one header it is position 31. Read-only
                    // mode ends and the selection bar hides.
                    if (lastVisibleItem == getTotalItemCount()) {
                        if (presenter != null) {
                            presenter.setReadOnly(false);
                        }
                        setTabVisible(false, 0);
                    }
                }
                DecoratedFeed item = chatAdapter.getItem(firstVisibleItem);
                if (item != null) {
                    previewText.setText(DateTimeUtils.formatDateTime(item.getFeed().getCreatedTime()));
                }
            }
        });
        listView.setDivider(null);

        // The presenter must also be a ChatItemFormatter, since it is cast without a check.
        chatAdapter = new ChatFeedAdapter(getContext(), (ChatItemFormatter) presenter);
        chatAdapter.setActionListener(this);

        listView.setAdapter(chatAdapter);

        actionsLayout = (LinearLayout) view.findViewById(IdRes.gi);
        emojiPanel = (LinearLayout) view.findViewById(IdRes.Gi);
        emojiToggle = (CheckableImageButton) rootView.findViewById(IdRes.zf);
        // The feature flag is overridden by the chat style when one exists.
        boolean isEmojiEnable = FeatureToggles.getInstance().isEnabled(FeatureFlags.B);
        if (chatStyle != null) {
            isEmojiEnable = chatStyle.isEmojiEnabled();
        }
        if (isEmojiEnable) {
            emojiToggle.setVisibility(View.VISIBLE);
        }
        emojiToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateEmojiPanel();
            }
        });
        // Order matters: the import fragment and emoji helper first, then the control bar, which
        // uses the mention adapter from onCreate and the presenter.
        setupActionFragment(savedInstanceState);
        initActionFragment(savedInstanceState);
        setupControlBar(rootView, savedInstanceState);
        recording = false;
        pendingItem = null;
        if (AndroidUtils.isNotTablet(getHostActivity())) {
            progressBar = (ProgressBar) view.findViewById(IdRes.hp);
        }

        final CheckBox checkBox = (CheckBox) view.findViewById(IdRes.lu);
        checkBox.setVisibility(View.GONE);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    showChatMode();
                } else {
                    showNoneMode();
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(IdRes.ls);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe refresh sends message 2, putting the presenter into read-only mode.
                timerHandler.sendEmptyMessage(2);
            }
        });
        refreshLayout.setColorSchemeColors(accentColor);

        retryButton = (Button) rootView.findViewById(IdRes.h4);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(null, false);
            }
        });
        // Without voice notes the text send button follows chat permission (in the classic style
        // only when the other send button is hidden), and the side margin is removed.
        if (!canStartVoiceNote()) {
            boolean canSend = true;
            if (SessionManager.getInstance().getMessageManager() != null) {
                canSend = SessionManager.getInstance().getMessageManager()
                        .canChat();
            }
            if (getPageStyle() != ChatConfig.InputLayoutStyle.STYLE_CLASSIC
                    || (getPageStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC
                    && !canSendMessage())) {
                retryButton.setVisibility(canSend ? View.VISIBLE : View.GONE);
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
        }

        bindTextOrVoiceButton(rootView, true);

        updateInputHint();
        if (savedInstanceState == null) {
            restoreDraft();
        }

        newMessagesLayout = (LinearLayout) view.findViewById(IdRes.iG);
        anchorView = view.findViewById(IdRes.Iu);
        GradientDrawable drawable = (GradientDrawable) newMessagesLayout.getBackground();
        drawable.setColor(FeatureToggles.getInstance().isEnabled(FeatureFlags.l) ? accentColor :
                ApplicationDelegate.getColor(ColorValues.z));
        hintText = (TextView) view.findViewById(IdRes.hG);
        newMessagesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The jump leaves room for the visible bottom panels plus 16 dp: a 40 px hint and
                // a 56 px banner at 3× density give 40 + 56 + 48 = 144 px.
                final int paddingBottom = UiUtils.dpToPx(getHostActivity(), 16.0F);
                int bottomHeight = 0;
                if (hintView.isShown()) {
                    bottomHeight += hintView.getHeight();
                }
                if (emptyView.isShown()) {
                    bottomHeight += emptyView.getHeight();
                }
                if (actionBanner.isShown()) {
                    bottomHeight += actionBanner.getHeight();
                }
                if (bottomBar.isShown()) {
                    bottomHeight += bottomBar.getHeight();
                }
                if (routingPanelView.isShown()) {
                    bottomHeight += routingPanelView.getHeight();
                }
                if (chatAdapter != null) {
                    final int position = chatAdapter.indexOfMarker();
                    if (position != -1) {
                        final int offsetPx = bottomHeight + paddingBottom;
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelectionFromTop(position + listView.getHeaderViewsCount(), offsetPx);
                            }
                        });
                    } else {
                        // With no marker loaded, the jump goes to the top if lastPosition is below
                        // the loaded row count, and otherwise loads more; setMessages finishes the
                        // jump.
                        needsScrollToTop = true;
                        if (lastPosition - getTotalItemCount() < 0) {
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelectionFromTop(0, 50);
                                }
                            });
                        } else {
                            if (presenter != null) {
                                presenter.loadMoreFeeds(true, null, false);
                            }
                        }
                    }
                }
                newMessagesLayout.setVisibility(View.GONE);
                canSend = true;
            }
        });
        selectionBar = (LinearLayout) view.findViewById(IdRes.Gn);
        GradientDrawable bgDrawable = (GradientDrawable) selectionBar.getBackground();
        bgDrawable.setColor(FeatureToggles.getInstance().isEnabled(FeatureFlags.l) ? accentColor :
                ApplicationDelegate.getColor(ColorValues.z));
        errorText = (TextView) view.findViewById(IdRes.Fn);
        selectionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the search sets canceled, so setListItems scrolls to the end
                // afterwards.
                canceled = true;
                if (presenter != null) {
                    presenter.setSearchQuery(null, null);
                    presenter.clearSelection();
                }

                setTabVisible(false, 0);
            }
        });
        listView.setPadding(0, 0, 0, 48);
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int padding = 0;
                int width = right - left;
                // wide layouts get a 10% horizontal padding on both sides
                if (width > UiUtils.dpToPx(getHostActivity(), 600.0F)) {
                    padding = width * 10 / 100;
                }
                // setPadding triggers another layout, so an equal padding returns here and ends
                // the cycle. At density 2 the limit is 1200 px, and a 1600 px list gets 160 px on
                // each side.
                if (horizontalPadding == padding) {
                    return;
                }
                listView.setPadding(padding, listView.getPaddingTop(), padding, listView.getPaddingBottom());
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (chatAdapter != null) {
                            chatAdapter.notifyDataSetChanged();
                        }
                    }
                });
                horizontalPadding = padding;
            }
        });
        searchBar = (LinearLayout) view.findViewById(IdRes.TF);
        statusText = (TextView) view.findViewById(IdRes.UF);
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 1: update the members shown in the status bar, 2: hide the bar and clear them
                switch (msg.what) {
                    case 1:
                        List<GroupMembership> readUserList = (ArrayList<GroupMembership>) msg.obj;
                        long timestamp = System.currentTimeMillis();
                        Bundle bundle = msg.getData();
                        if (bundle != null && bundle.containsKey("chat_feed_timestamp")) {
                            timestamp = bundle.getLong("chat_feed_timestamp", System.currentTimeMillis());
                        }

                        // Only arg1 2 adds members; other values just remove matching entries.
                        int what = msg.arg1;
                        boolean addFlag = false;
                        if (what == 2) {
                            addFlag = true;
                        }
                        for (GroupMembership member : readUserList) {
                            if (member == null || member.isSelf()) {
                                continue;
                            }
                            synchronized (ChatFragment.this) {
                                if (addFlag) {
                                    removeMessages(2);
                                }

                                // Removing from keySet while iterating would make the next step
                                // throw ConcurrentModificationException, so the loop stops after
                                // one removal.
                                for (GroupMembership user : readTimestamps.keySet()) {
                                    if (member.equals(user) || (System.currentTimeMillis() - readTimestamps.get(user)) > 7000) {
                                        readTimestamps.remove(user);
                                        break; // Only delete one in a loop.
                                    }
                                }

                                if (addFlag) {
                                    readTimestamps.put(member, timestamp);
                                }
                            }
                        }

                        String text = "";
                        int readerCount = readTimestamps.keySet().size();
                        Object user1[] = readTimestamps.keySet().toArray();
                        String usernames = "";

                        // One reader shows one name; two or more show the first two names, and the
                        // count picks one of three format strings.
                        if (readerCount == 1) {
                            String name = ActorNameUtils.getUserFallbackName((GroupMembership) user1[0]);
                            if (!TextUtils.isEmpty(name)) {
                                usernames += name;
                            }
                        } else if (readerCount >= 2) {
                            for (int i = 0; i < 2; i++) {
                                GroupMembership user = (GroupMembership) user1[i];
                                if (i != 0) {
                                    usernames += ", ";
                                }

                                String name = ActorNameUtils.getUserFallbackName(user);
                                if (!TextUtils.isEmpty(name)) {
                                    usernames += name;
                                }
                            }
                        }

                        // With nobody left to show, message 2 hides the bar at once.
                        if (readerCount == 0 || TextUtils.isEmpty(usernames)) {
                            removeMessages(2);
                            sendEmptyMessage(2);
                            return;
                        }

                        switch (readerCount) {
                            case 1:
                                text = ApplicationDelegate.getFormattedString(StringRes.qy, usernames);
                                break;
                            case 2:
                                text = ApplicationDelegate.getFormattedString(StringRes.Vv, usernames);
                                break;
                            default:
                                text = ApplicationDelegate.getFormattedString(StringRes.Rv, usernames);
                                break;
                        }

                        if (statusText != null) {
                            statusText.setText(text);
                        }

                        if (searchBar != null) {
                            searchBar.setVisibility(View.VISIBLE);
                        }

                        // The bar hides 7 s after the last addition, matching the 7000 ms expiry
                        // above.
                        if (addFlag) {
                            sendEmptyMessageDelayed(2, 7000);
                        }

                        break;

                    case 2:
                        if (searchBar != null) {
                            searchBar.setVisibility(View.GONE);
                        }

                        if (readTimestamps != null) {
                            synchronized (ChatFragment.this) {
                                readTimestamps.clear();
                            }

                        }
                        break;

                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        bottomBar = (LinearLayout) view.findViewById(IdRes.Xi);
        bottomBarTitle = (TextView) view.findViewById(IdRes.qB);
        bottomBarMessage = (TextView) view.findViewById(IdRes.pB);
        ImageView bottomBarIcon = (ImageView) view.findViewById(IdRes.Of);
        bottomBarIcon.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(getContext())) {
            bottomBarIcon.setColorFilter(Color.WHITE);
        } else {
            bottomBarIcon.setColorFilter(null);
        }
        hintView = view.findViewById(IdRes.vp);
        hintView.setOnClickListener(this);
        actionBanner = (MXActionBanner) view.findViewById(IdRes.O);
        actionBanner.setOnClickListener(this);
        // Closing the banner stores it as hidden for this board.
        actionBanner.setCloseListener(v -> hideActionsBar(v));
        archiveBanner = (MXBinderArchiveBanner) view.findViewById(IdRes.J1);
        archiveBanner.setVisibility(binder != null && BinderUtils.isArchived(binder) ? View.VISIBLE : View.GONE);
        archiveBanner.setAutoArchived(binder != null && binder.isAutoArchive());

        richTextView = (FlexibleRichTextView) view.findViewById(IdRes.VC);
        richTextView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onViewClick(View itemView) {
            }

            @Override
            public void onImageClick(ImageView imageView) {
            }

            @Override
            public void onTextClick(View v) {

                openChatDetail();
            }

            @Override
            public boolean onViewLongClick(View v) {
                return false;
            }

            @Override
            public void onContentItemClick(ContentItem linkItem) {

            }
        });

        infoIcon = (ImageView) view.findViewById(IdRes.L2);
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.m)) {
            infoIcon.setVisibility(View.VISIBLE);
            infoIcon.setOnClickListener(this);
        } else {
            infoIcon.setVisibility(View.INVISIBLE);
        }

        titleText = (TextView) rootView.findViewById(IdRes.zF);
        subtitleText = (TextView) rootView.findViewById(IdRes.oD);
        avatarLayout = (RelativeLayout) rootView.findViewById(IdRes.Bk);
        avatarView = (ImageView) rootView.findViewById(IdRes.Hg);
        previewText = (TextView) view.findViewById(IdRes.hA);
        previewText.setVisibility(View.GONE);
        dimView = rootView.findViewById(IdRes.kd);
        holdToTalkButton = (Button) rootView.findViewById(IdRes.v3);

        recordingPopup = TimerDialog.create(requireContext());

        if (holdToTalkButton != null) {
            // The hold-to-talk button works with press and release: a press with permission shows
            // the timer popup and prepares a recording; a release restores the look and stops the
            // recording, or discards it when released above the button (y < 0). Returning false
            // keeps the button's normal touch handling.
            holdToTalkButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN && !recording) {
                        if (checkRecordAudioPermission()) {
                            recordingPopup.show();
                            holdToTalkButton.setText(StringRes.zn);
                            holdToTalkButton.setBackgroundResource(DrawableResources.P);
                            holdToTalkButton.setTextColor(getResources().getColor(ColorValues.e));
                            isRecordingNow = true;
                            preStartRecording();
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        recordingPopup.dismiss();
                        holdToTalkButton.setText(StringRes.Fb);
                        holdToTalkButton.setBackgroundResource(DrawableResources.O);
                        holdToTalkButton.setTextColor(getResources().getColor(ColorValues.d));

                        if (recording) {
                            isRecordingNow = false;
                            // releasing above the button discards the recording
                            float distance = event.getY();
                            if (distance < 0f) {
                                discardRecording();
                            } else {
                                stopRecording();
                            }
                        }
                    }

                    return false;
                }
            });
        }

        boolean enableSend = true;
        boolean enableMeet = true;
        if (SessionManager.getInstance().getMessageManager() != null) {
            enableSend = SessionManager.getInstance().getMessageManager()
                    .canChat();
            enableMeet = SessionManager.getInstance().getMessageManager()
                    .canMeet() && MeetFeatureConfig
                    .isMeetSessionAllowed();
        }
        // The text send button starts enabled only with chat allowed and restored text; the voice
        // toggle needs meet permission.
        retryButton.setEnabled(enableSend && !TextUtils.isEmpty(messageInput
                .getText().toString()));
        textOrVoiceButton.setEnabled(enableMeet);

        emptyView = view.findViewById(IdRes.Aj);
        attachmentHelper = new ActionStatusController();
        routingPanelView = view.findViewById(IdRes.z);
        // ACD binders get a routing banner and listen for office status changes.
        if (binder != null && binder.isAcd()) {
            Log.d("ChatFragment", "onViewCreated: initializing ACD banner...");

            acdBanner = new ChatRoutingStatusPanel();
            acdBanner.setTimeoutReached(true);
            acdBanner.bind(getHostActivity(), routingPanelView, this);

            ApplicationDelegate.getInstance().getStatusObservable().addOnPropertyChangedCallback(officeStatusListener);
        }
        // The presenter attaches only after every view it updates exists.
        if (presenter != null) {
            attachmentHelper.bind(getHostActivity(), binderViewModel, emptyView, presenter.getUnreadCount(), this);
            presenter.attachView(this);
        }

        if (actionHandler != null && !actionHandler.canProceed()) {
            Log.d("ChatFragment", "onViewCreated: fitsSystemWindows is false");
            WindowInsetsUtils.applyWindowInsets(this, emptyStateView, getView(), null, 0, false, null);
        }
    }

    @Override
    public void setTabVisible(boolean visible, int count) {
        if (selectionBar != null) {
            selectionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (errorText != null) {
            if (visible) {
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

        // Hosts are ignored, and so is everyone while the presenter reports isAvailable. Otherwise
        // the member is sent with arg1 2 and its timestamp, which adds it to the bar.
        if (member == null || member.isHost()) {
            return;
        }
        ChatPresenter p = presenter;
        if (p != null && p.isAvailable()) {
            return;
        }

        List<GroupMembership> users = new ArrayList<>();
        users.add(member);

        Message msg = uiHandler.obtainMessage(1, 2, 0, users);

        Bundle data = new Bundle();
        data.putLong("chat_feed_timestamp", timestamp);
        msg.setData(data);

        uiHandler.sendMessage(msg);
    }

    @Override
    public void setMessageSelected(UserBinder message, boolean selected) {
        UiUtils.showShortToastRes(ApplicationDelegate.getContext(), StringRes.messageSelectedToast);
        // On deselection the controller's subject listener is used first, then the delegate when
        // its feature flag is on.
        if (!selected) {
            if (chatController != null && chatController.getChatSubject() != null) {
                chatController.getChatSubject().onAction(new Chat(message));
            } else if (actionHandler != null && FeatureToggles.getInstance().isEnabled(FeatureFlags.delegateActionFeature)) {
                actionHandler.onResult(message);
            }
        }
    }


    @Override
    public void setProgressValue(int value) {
        hideProgress();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        // Code 3000 offers a refresh of the members; any other code shows a retry dialog.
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

    @Override
    public void setListItems(List<Feed> items) {
        refreshLayout.setRefreshing(false);
        if (chatAdapter != null) {
            chatAdapter.updateNextItem();
            UserBinder binder = getUserBinder();
            if (binder != null) {
                // The unread anchor is the first unread time, or the last access time. With
                // neither, lastPosition becomes 0 and the banner stays hidden.
                long lastTimestamp = binder.getFirstUnreadFeedTimestamp();
                if (lastTimestamp <= 0) {
                    lastTimestamp = binder.getAccessedTime();
                }
                if (lastTimestamp <= 0) {
                    lastPosition = 0;
                }

                chatAdapter.setFeedList(items, lastTimestamp);
            }
            chatAdapter.notifyDataSetChanged();
        }
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator2();
            }
        }, 1000);

        // A pending feed is scrolled to; otherwise a cancelled search scrolls to the end. Open-in
        // content is checked last.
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

        // Starts recording into the feed: playback stops, orientation locks, the timer starts from
        // 0, and the default style blinks the avatar.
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
            if (isDefaultStyle()) {
                startBlink();
            }
        }
    }

    @Override
    public void removeItemView(Feed item) {
        // The feed is kept for a later updateFolder.
        feedItem = item;
    }

    @Override
    public void hideDialogs() {
        if (listView != null && chatAdapter != null) {
            // Smoothly scrolls to the last row, which is getTotalItemCount() − 1 before the
            // footer.
            listView.smoothScrollToPosition(getTotalItemCount() - 1);
        }
    }

    @Override
    public void setMessageRead(UserBinder itemView, boolean success) {
        if (null != attachmentHelper) {
            attachmentHelper.setProgress(success ? 200 : 0);
            attachmentHelper.refresh();
        }
    }

    @Override
    public void setUsers(List<GroupMembership> users) {
        MentionUtils.setMembers(mentionAdapter, users);
    }

    @Override
    public void setGroups(List<Bot> groups) {
        MentionUtils.setBots(mentionAdapter, groups);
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

    @Override
    public void showItems(List<Feed> items) {
        Log.i("ChatFragment", "notifyItemsDeleted {}", items);
        if (chatAdapter == null) {
            return;
        }

        if (items == null || items.isEmpty()) {
            return;
        }

        for (Feed item : items) {
            if (attachmentMenu != null && attachmentMenu.isPlayingIn(DecoratedFeed.wrap(item))) {
                stopPlaybackAndHide();
            }
            chatAdapter.removeFeed(item);
        }

        chatAdapter.notifyDataSetChanged();
    }

    @Override
    public void showStatus(String status) {

    }

    @Override
    public void setLoading(boolean cancelable) {
        int msgId = cancelable ? StringRes.cancelableLoadingNotice
                : StringRes.loadingNotice;

        SnackbarUtils.showStringResAtBottom(contentView, msgId, 0);
    }

    @Subscribe
    public void processEvents(UserBinderEvent event) {
        // Binder replacement arrives on EventBus and rebuilds the presenter through setUserBinder.
        setUserBinder(event.binder);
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

    private void joinMeet(Feed feed) {
        UserBinder meet = feed.getMeet();
        // A join listener supplied through the chat controller replaces the built-in joiner.
        if (chatController != null && chatController.getJoinMeetListener() != null) {
            chatController.getJoinMeetListener().onEvent(null, new MeetSessionInfo(meet));
            return;
        }
        new MeetJoiner(getContext(), meet).join();
    }

    private void openChatDetail() {
        UiUtils.startStackActivityWithFragmentClass(getContext(), Navigator.getActivityClass(8), ConversationSettingsFragment.class, super.getArguments());
    }

    private boolean isFailedStatus(DecoratedFeed item) {
        // Returns true for feed types 200, 201 and 606, the only types for which
        // checkTwoFactorBeforeMenu runs the 2FA check.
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

    /**
     * Starts a reply to the given row: the row's feed is kept as the one replied to, the reply
     * bar and the input are shown, and with showKeyboard the input takes focus with the keyboard.
     */
    private void startReply(DecoratedFeed item, boolean showKeyboard) {
        replyingFeed = item.getFeed();
        if (replyLayout != null) {
            replyLayout.setVisibility(View.VISIBLE);
        }
        setInputVisible(true);
        if (showKeyboard && messageInput != null) {
            messageInput.requestFocus();
            UiUtils.showKeyboard(messageInput.getContext(), messageInput);
        }
    }

    /** The action for a meet nobody has started yet is editing it; action is the save type. */
    private void showMeetAction(Feed feed, int action) {
        editMeet(feed, action);
    }

    /** Opens the feed's flow details, without the keyboard. */
    private void showFeedDetails(Feed feed) {
        Navigator.navigateToFlow(getHostActivity(), feed, false);
    }

    /** Opens the meet edit screen for the feed's meet, saving with the given recurring save type. */
    private void editMeet(Feed feed, int recurringSaveType) {
        UserBinder meet = feed.getMeet();
        if (meet != null) {
            Navigator.navigateToMeetEdit(getHostActivity(), meet, recurringSaveType);
        }
    }

    /** Jumps to the newest message: position 0 counted from the end of the list. */
    private void onJumpClicked() {
        scrollToPosition(0);
    }

    /**
     * Stores whether the actions banner of this board is shown, under the same per-board key as
     * hideActionsBar, so a closed banner stays closed.
     */
    private void setBannerShown(boolean shown) {
        SharedPrefsUtil.putValue(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), !shown);
    }

    /** On resume the binder view is refreshed from the presenter, as it may have changed meanwhile. */
    private void refreshState() {
        ChatPresenter presenter = this.presenter;
        if (presenter != null) {
            presenter.refreshBinderObject();
        }
    }

    /**
     * Same per-board key as setBannerShown; onActivityCreated and onActionItemsChanged read it
     * back.
     */
    private void hideActionsBar(View view) {
        SharedPrefsUtil.putValue(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), true);
    }

    /**
     * Returns true so the popup treats the click as handled.
     */
    private boolean onMenuItemClicked(DecoratedFeed item, MenuItem menu) {
        handleMenuItem(menu, item);
        return true;
    }

}
